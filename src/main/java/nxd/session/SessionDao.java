package nxd.session;

/**
 * Login sessions and the engine questions about users.
 */
public class SessionDao {
}
