/*
 * Validates and converts network identifiers (IPv4 and IPv6 strings, domain names, URLs, e-mail
 * addresses) and performs blocking network operations: TCP port probes, A-record lookups, local
 * address discovery, HTTP GETs, file downloads and NTP time queries. Every member is static, and
 * the only shared state is the IPv4 pattern compiled once when the class loads. Port probes go
 * through SocketUtils. Several methods try the system resolver first and then fall back to
 * dnsLookup, which queries the configured DNS server directly. Failures are caught and returned as
 * null, false, 0 or an empty string rather than thrown.
 */
package nxd.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import nxd.AppConfig;

public class NetworkUtils
{
	private static final String IPV4_REGEX = "^[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}$";
	private static Pattern IPV4_PATTERN = null;
	
	/**
	 * If compilation throws, the pattern stays null and the error is only printed.
	 */
	static
	{
		try
		{
			IPV4_PATTERN = Pattern.compile(IPV4_REGEX,Pattern.CASE_INSENSITIVE);
		}
		catch(PatternSyntaxException pse)
		{
			System.out.println(pse.toString());
		}
	}
	
	public static boolean isIpv4(String value)
	{
		if ( Validator.isValid(value) && IPV4_PATTERN.matcher(value).matches() )
			return true;
		else
			return false;
	}
	
	public static boolean isIpv6(String value)
	{
		// Rejects zone-qualified forms such as "fe80::1%eth0" and any text without a colon; the
		// parse below decides the rest, and any exception it throws means false.
		if ( !Validator.isIpv6Format(value) || value.indexOf('%')>-1 || value.indexOf(':')==-1)
			return false;
		else
		{
			try
			{
				Inet6Address.getByName(value);
				return true;
			}
			catch(Exception e)
			{
				return false;
			}
		} 
	}
	
	public static boolean isDomain(String value)
	{
		// Accepts letters, digits, '_', '-' and '.', with at most one '*' and only as the first
		// character: "*.example.com" passes, while "a*.b", "a..b", ".a" and anything over 255
		// characters fail.
		return !Validator.isValid(value)
				|| value.length() > 255	|| value.indexOf('*',1)>-1 || value.contains("..") || value.startsWith(".") || !value.matches("\\*?[\\w\\d\\-\\.]+")
				? false : true;
	}

	
	/**
	 * Returns <b>true</b> unless the value is a host, host:port or scheme://host/path.
	 */
	public static boolean isInvalidUrl(String url)
	{
		if ( !Validator.isValid(url) )
			return true;
		String host = url.trim().replaceFirst("^[a-zA-Z][a-zA-Z0-9+.\\-]*://","").replaceFirst("/.*$","");
		if ( host.matches("[^:]+:\\d{1,5}") )
			host = host.substring(0,host.indexOf(':'));
		// Outer brackets are removed only for the IPv6 check, so "[::1]" counts as an address.
		return !(isDomain(host) || isIpv4(host) || isIpv6(host.replaceAll("^\\[|\\]$","")));
	}

	public static boolean isEmail(String email)
	{
		// Apart from Validator.isValid, the only checks are a length of at least three and the
		// presence of '@'.
		return !Validator.isValid(email)
				|| email.length() < 3 || !email.contains("@")
				? false : true;
	}

	
	public static boolean isPrivateIp(String ip)
	{
		if (ip.startsWith("192.168.") || ip.startsWith("10."))
			return true;

		long lngIp = ipToLong(ip);

		return (lngIp >= ipToLong("172.16.0.0") && lngIp <= ipToLong("172.31.255.255"));
	}

	
	public static String reverseIp(String ip)
	{
		String[] parts = ip.split("\\.");
		
		if (parts.length != 4)
			return null;
		
		return String.format("%s.%s.%s.%s", parts[3], parts[2], parts[1], parts[0]);
	}
	
	
	public static long ipToLong(String ip)
	{
		// A wrong number of parts or a non-numeric octet yields 0.
		String[] octets = ip.split("\\.");
		
		if (octets.length != 4)
			return 0;
		
		long[] intIps = new long[4];
		for (int i = 0; i < octets.length; i++)
		{
			try
			{
				intIps[i] = Long.parseLong(octets[i]);
			}
			catch (Exception ignore)
			{
				return 0;
			}
		}

		return intIps[3] | intIps[2] << 8 | intIps[1] << 16 | intIps[0] << 24;
	}
	
	
	public static String longToIp(long longIp)
	{
		StringBuilder sb = new StringBuilder();
		
		for(int i=0; i<4; i++)
		{
			sb.insert(0,String.valueOf(longIp & 0xff));
			if(i < 3)
				sb.insert(0,'.');
			
			longIp = longIp >> 8;
		}
		
		return sb.toString();
	}
	
	
	public static String getHost(String url)
	{
		try
		{
			// Parsing goes through java.net.URL, so a value without a known scheme, such as
			// "example.com", fails and yields "".
			URL uri = new URL(url);
			return uri.getHost();
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	
	
	/**
	 * Removes the PATH part (i.e. '/blah') from a URL
	 */
	public static String stripPath(String url)
	{
		// Searches for the first '/' after "//"; with no "//", indexOf gives -1 and the search
		// starts at index 1, so "host/x" becomes "host".
		int i = url.indexOf("/",url.indexOf("//")+2);
		
		if (i>-1)
			return url.substring(0,i);
		else
			return url;
	}
	
	
	
	public static String getMacAddress()
	{
		String mac = null;
		try
		{
			// Picks the interface bound to the address the local host name resolves to and prints
			// its hardware address as upper-case hex pairs joined by '-', such as
			// "00-1A-2B-3C-4D-5E". Any failure, including a null interface or address, leaves the
			// result null.
			NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
			byte[] b = ni.getHardwareAddress();
			StringBuilder sb = new StringBuilder();
			for(int i=0; i<b.length; i++)
				sb.append(String.format("%02X%s", b[i], i<b.length-1 ? "-" : ""));
			
			mac = sb.toString();
		}
		catch(Exception e)
		{
		}
		
		return mac;
	}

	


	/**
	 * Returns <b>true</b> if host starts with a local address:<br><br>
	 * 0:0:0:0:0:0:0:1, 127.0.0.1 or localhost
	 */
	public static boolean isLocalhost(String host)
	{
		return host.startsWith("127.0.0.1") || host.startsWith("0:0:0:0:0:0:0:1") || host.startsWith("localhost");
	}

	public static boolean isPortOpen(String host,int port,int timeout)
	{
		// connect returns null on failure, and close swallows the exception a null socket raises,
		// so "open" simply means a connection was made.
		Socket socket = SocketUtils.connect(host,port,timeout);
		SocketUtils.close(socket);
		return (socket != null);
	}

	public static String dnsLookup(String host)
	{
		String address = null;

		try
		{
			/* query the host */
			Lookup lookup = new Lookup(host, Type.A);
			// Queries the server named in AppConfig instead of the system resolver, with a
			// six-second timeout.
			Resolver resolver = new SimpleResolver(AppConfig.DNS_SERVER_ADDRESS);
			resolver.setTimeout(6);
			lookup.setResolver(resolver);

			// When nothing is found, run returns null, the loop throws and the catch leaves the
			// result null. Only the first record is kept, which for an A record is the dotted
			// address.
			Record[] recs = lookup.run();

			/* get the IP address of the first result */
			for(Record rec : recs)
			{
				address = rec.rdataToString();
				break;
			}
		}
		catch(Exception e)
		{
			/* no dns */
			System.out.println("google_dns_lookup, "+e);
		}

		return address;
	}

	public static boolean isInternetReachable(int port)
	{
		/* try a host name first */
		if(NetworkUtils.isPortOpen("www.google.com",port,1000))
			return true;

		/* try direct DNS */
		String ip = NetworkUtils.dnsLookup("www.google.com");
		if(ip != null && NetworkUtils.isPortOpen(ip,port,1000))
			return true;
		else
			return false;
	}

	public static boolean isLocalPortOpen(int port)
	{
		return NetworkUtils.isPortOpen("127.0.0.1",port,100);
	}
	
	public static String getLocalAddress(String host)
	{
		Socket socket = null;
		String localIp = null;
		
		try
		{
			socket = new Socket();
			// Connecting to port 80 makes the operating system choose the outbound interface,
			// whose address is reported. The getLocalHost fallback is reached only if that address
			// is null; a failed connect goes straight to null.
			socket.connect(new InetSocketAddress(host,80),1000);
			localIp = socket.getLocalAddress().getHostAddress();
			if(localIp != null)
				return localIp;

			localIp = InetAddress.getLocalHost().getHostAddress();
			if(localIp != null)
				return localIp;
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
		finally
		{
			try
			{
				if(socket != null)
					socket.close();
			}
			catch(Exception e)
			{
			}
		}
		
		return null;
	}
	
	public static String getLocalIp()
	{
		String localIp = NetworkUtils.getLocalAddress("www.google.com");
		if(localIp == null)
		{
			/* try the address resolved via DNS */
			String ip = NetworkUtils.dnsLookup("www.google.com");
			if(ip != null)
				localIp = getLocalAddress(ip);
		}

		if(localIp == null)
			localIp = "127.0.0.1";
		
		return localIp;
	}	
	
	public static String httpGet(String address,int connectTimeoutInSeconds,int readTimeoutInSeconds,String encoding,int maxLines)
	{
		HttpURLConnection httpConn = null;
		URL uri = null;
		
		try
		{
			uri = new URL(address);
			
			httpConn = (HttpURLConnection)uri.openConnection();
			// Timeouts are given in seconds and converted to milliseconds; 0 means no limit, which
			// is what the one-argument overload passes.
			httpConn.setConnectTimeout(1000 * connectTimeoutInSeconds);
			httpConn.setReadTimeout(1000 * readTimeoutInSeconds);
			httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:40.0) Gecko/20100101 Firefox/40.0");
			if(uri.getUserInfo() != null)
				httpConn.setRequestProperty("Authorization", "Basic "+new String(new Base64().encode(uri.getUserInfo().getBytes())));
		}
		catch(Exception e)
		{
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		BufferedReader bReader = null;
		
		try
		{
			// A null encoding reads with the platform default charset.
			if(encoding != null)
				bReader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(),encoding));
			else
				bReader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
			
			String line = null;
			int lineCount = 0;
			
			while((line = bReader.readLine()) != null)
			{
				sb.append(line);
				sb.append("\n");
				
				// A maxLines of 0 reads everything. Otherwise reading stops after exactly maxLines
				// lines; with maxLines 2, the loop breaks once lineCount reaches 2.
				if(maxLines == 0 || (++lineCount < maxLines))
					continue;
				else
					break;
			}
		}
		catch(Exception e)
		{
			// getInputStream throws for HTTP status 400 and above, so error responses also yield
			// null.
			return null;
		}
		finally
		{
			try
			{
				if(bReader != null)
					bReader.close();
			}
			catch(Exception e)
			{
			}
		}
		
		// Every line was followed by "\n", and trimming removes the last one along with any
		// surrounding whitespace.
		return sb.toString().trim();
	}

	
	/**
	 * Returns the response content for the specified URL.
	 */
	public static String httpGet(String address,int connectTimeoutInSeconds,int readTimeoutInSeconds)
	{
		return NetworkUtils.httpGet(address,connectTimeoutInSeconds,readTimeoutInSeconds,null,0);
	}
	
	/**
	 * Returns the response content for the specified URL.
	 * @param timeoutInSeconds Sets both the connection and read timeout
	 */
	public static String httpGet(String address,int timeoutInSeconds)
	{
		return NetworkUtils.httpGet(address,timeoutInSeconds,timeoutInSeconds,null,0);
	}
	
	
	
	/**
	 * Returns the response content for the specified URL.
	 */
	public static String httpGet(String address)
	{
		return NetworkUtils.httpGet(address,0,0,null,0);
	}
	

	public static Date getNtpTime()
	{
		NTPUDPClient client = new NTPUDPClient();
		// We want to timeout if a response takes longer than 6 seconds
		client.setDefaultTimeout(6000);
		Date date = null;

		try
		{
			InetAddress inet = InetAddress.getByName("pool.ntp.org");
			TimeInfo ti = client.getTime(inet);
			// The server's transmit timestamp is used as the time, with no correction for
			// round-trip delay.
			long returnTime = ti.getMessage().getTransmitTimeStamp().getTime();
			date = new java.util.Date(returnTime);
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
		client.close();

		if(date != null)
			return date;

		/* try IP */
		try
		{
			// The second attempt resolves the pool through the configured DNS server for cases
			// where the system resolver fails.
			InetAddress inet = InetAddress.getByName(NetworkUtils.dnsLookup("pool.ntp.org"));
			TimeInfo ti = client.getTime(inet);
			long returnTime = ti.getMessage().getTransmitTimeStamp().getTime();
			date = new java.util.Date(returnTime);
		}
		catch(Exception e)
		{
			System.out.println(e);
		}
		client.close();

		return date;
	}

	public static String getDomain(String host)
	{
		return host.substring(host.indexOf('.')+1);
	}

	
	/**
	 * Removes the PATH part (i.e. '/blah') from a URL including the scheme
	 */
	public static String stripPathAfterScheme(String url)
	{
		int i = url.indexOf('/',8);
		
		if(i > -1)
			return url.substring(0,i);

		return url;
	}
	
	
	/**
	 * Returns <b>true</b> on success, <b>false</b> if the file could not be downloaded, or if the file size reaches maxBytes.<br><br>
	 * Set <i>maxBytes</i> to 0 to disable file size checking.
 	 */
	public static boolean downloadFile(String address,String fileName,int connectTimeoutInSeconds,int readTimeoutInSeconds,long maxBytes)
	{
		HttpURLConnection httpConn = null;
		URL uri = null;
		
		try
		{
			uri = new URL(address);
			
			httpConn = (HttpURLConnection)uri.openConnection();
			httpConn.setConnectTimeout(1000 * connectTimeoutInSeconds);
			httpConn.setReadTimeout(1000 * readTimeoutInSeconds);
			// Request setup is the same as in httpGet, including Basic auth from URL user info.
			httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:40.0) Gecko/20100101 Firefox/40.0");
			if(uri.getUserInfo() != null)
				httpConn.setRequestProperty("Authorization", "Basic "+new String(new Base64().encode(uri.getUserInfo().getBytes())));
		}
		catch(Exception e)
		{
			return false;
		}
		
		InputStream iStream = null;
		OutputStream oStream = null;
		
		try
		{
			iStream = httpConn.getInputStream();
			oStream = new FileOutputStream(new File(fileName));
			long bytesRead = 0;
			int byteCount = 0;
			byte[] buff = new byte[1024];
			
			while((byteCount = iStream.read(buff)) != -1)
			{
				oStream.write(buff,0,byteCount);
				bytesRead += byteCount;
				// The limit counts bytes written so far, and reads may return fewer than 1024
				// bytes. The download fails as soon as the total reaches maxBytes, so a body of
				// exactly maxBytes also returns false.
				if(maxBytes == 0 || bytesRead < maxBytes)
					continue;
				else
					return false;
			}
			
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
		finally
		{
			try
			{
				if(iStream != null)
					iStream.close();
			}
			catch(Exception e)
			{
			}
			
			try
			{
				if(oStream != null)
					oStream.close();
			}
			catch(Exception e)
			{
			}
		}
	}	
}
