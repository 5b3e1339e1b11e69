package nxd.lib;

/**
 * Plain text checks used by NetworkUtils.
 */
public class Validator
{
	// Not null and not only white space.
	public static boolean isValid(String value)
	{
		return value != null && !value.trim().isEmpty();
	}

	// Non-empty and only hex digits, ':', '.' and '%'.
	public static boolean isIpv6Format(String value)
	{
		return isValid(value) && value.matches("[0-9a-fA-F:.%]+");
	}
}
