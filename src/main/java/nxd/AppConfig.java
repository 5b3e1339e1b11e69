/*
 * Holds application-wide settings as public static fields: identity strings and web addresses,
 * network ports, loopback addresses, signal host names, role codes, redirect hosts, list keys and
 * numeric options. Most fields are compile-time constants. The DNS server address is read from a
 * system property when the class initializes. The three report URLs are mutable statics.
 */
package nxd;

/**
 * 
 *	Central configuration class for the application
 *
 */
public class AppConfig {

	/**
	 * Resolved once, when the class initializes, from the dns.server system property; the literal
	 * is used only when that property is unset. Setting the property later at runtime leaves this
	 * field unchanged, so it must be given on the java command line with -D.
	 */
	public static final String DNS_SERVER_ADDRESS = System.getProperty("dns.server", "8.8.8.8");
	
	/**
	 * Static final fields initialized with literals are compile-time constants that javac copies
	 * into every class reading them, so changing one of these values requires rebuilding those
	 * classes too.
	 */
	public static final String APP_NAME = "NxFilter";	  
	public static final String APP_VERSION = "3.4.4";
	public static final String COMPANY_NAME = "Examplesoft";
	public static final String WEBSITE_URL = "http://www.filter.example";
	public static final String SUPPORT_EMAIL = "support@filter.example";
	public static final String TUTORIAL_URL = "http://www.filter.example/tutorial.html";
	public static final String SUPPORT_GROUP_URL = "https://groups.google.com/forum/?fromgroups=&hl=en#!forum/filter-support";
	public static final String HELP_URL = "http://www.filter.example/p2/?page_id=93";
	public static final String PRODUCT_CODE = "124356";
	/**
	 * Unlike the fields around them, these three report URLs are not final. Any code can reassign
	 * them at runtime, and readers see the current value rather than a copy inlined at compile
	 * time.
	 */
	public static String REPORT_URL = "http://www.filter.example/report/rpt240.php";
	public static String BLOCK_REPORT_URL = "http://www.filter.example/report/block240.php";
	public static String RECATEGORY_REPORT_URL = "http://www.filter.example/report/recat.php";
	
	public static final int DEFAULT_ENABLED = 1;
	public static final int TIMEOUT_MINUTES = 60;

	public static final int HTTP_PORT = 80;      
	public static final int HTTPS_PORT = 9443;  
	public static final int DNS_PORT = 53; 
	public static final int SIGNAL_PORT_1 = 19001;  
	public static final int SIGNAL_PORT_2 = 19002;  
	public static final int SIGNAL_PORT_3 = 19003;  
	public static final int SIGNAL_PORT_4 = 19004; 
	/**
	 * The fifth signal port breaks the 19001–19004 run: it is 19088, not SIGNAL_PORT_1 + 4
	 * (19005), so port numbers cannot be derived by offset.
	 */
	public static final int SIGNAL_PORT_5 = 19088;   
	
	public static final String LOCAL_ADDRESS_1 = "127.100.100.1"; 
	public static final String LOCAL_ADDRESS_2 = "127.100.100.100";	
	public static final String LOCAL_ADDRESS_3 = "127.100.100.101"; 
	
	/**
	 * Each of the eleven host names that follow ends with this suffix, so an endsWith test against
	 * it accepts every one of them. Because of the leading dot, the bare domain with no label in
	 * front does not match.
	 */
	public static final String SIGNAL_DOMAIN_SUFFIX = ".signal.filter.example";	
	public static final String NXF_SIGNAL_HOST = "nxf.signal.filter.example";
	public static final String PING_HOST = "ping.signal.filter.example";
	public static final String START_HOST = "start.signal.filter.example";
	public static final String STOP_HOST = "stop.signal.filter.example";
	public static final String SWITCH_HOST = "switch.signal.filter.example";
	public static final String IP_UPDATE_HOST = "ipupdate.signal.filter.example";
	public static final String APP_LOG_HOST = "applog.signal.filter.example";
	public static final String PROXY_LOG_HOST = "proxylog.signal.filter.example";
	public static final String LOGOUT_HOST = "logout.signal.filter.example";
	public static final String QUERY_HOST = "query.signal.filter.example";
	public static final String VERSION_HOST = "version.signal.filter.example";
	
	public static final String DEFAULT_LOCAL_IP = "192.168.0.100";
	public static final String VERSION_FILE_URL = "http://www.filter.example/msg/nxf_ver.txt";
	public static final String MESSAGE_FILE_URL = "http://www.filter.example/msg/nxf_msg.txt";
	
	public static final int OPTION_1 = 1;
	public static final int OPTION_2 = 2;
	
	public static final int OPTION_4 = 8;
	/**
	 * Values repeat across names here: OPTION_5 and OPTION_2 are both 2, and OPTION_4 and
	 * OPTION_10 are both 8. A value alone therefore cannot tell which option it came from.
	 */
	public static final int OPTION_5 = 2;
	public static final int OPTION_6 = 4;
	public static final int OPTION_7 = 3;	
	public static final int OPTION_8 = 30;
	public static final int OPTION_9 = 100;
	public static final int OPTION_10 = 8;	
	public static final String SHA1_HASH = "d033e22ae348aeb5660fc2140aec35850c4da997";
	public static final int OPTION_11 = 1;
	public static final int OPTION_12 = 6;
	public static final int OPTION_13 = 17;
	public static final int OPTION_14 = 1000;

	public static final String SHALLA_LIST_URL = "http://www.shallalist.de/Downloads/shallalist.tar.gz";
	public static final String SHALLA_LIST_MD5_URL = "http://www.shallalist.de/Downloads/shallalist.tar.gz.md5";	
	public static final String JSP_DIRECTORY = "WEB-INF/jsp";	
	
	public static final String SECRET_KEY_ENCODED = "xGY1g5W4SaZBxGaAAmCx/W==";
	
	//roles
	public static final String ADMIN_USER = "admin";
	/**
	 * Role codes run 1 to 3 without gaps. ADMIN_USER above is a user-name string, separate from
	 * this numeric code.
	 */
	public static final int ROLE_ADMIN = 1;
	public static final int ROLE_USER = 2;
	public static final int ROLE_GUEST = 3;
	
	public static final int OPTION_15 = 6;
	public static final String ANON_USER = "anon-user";
	public static final String ANON_GROUP = "anon-grp";

	//hosts to redirect
	public static final String GOOGLE_SAFE_SEARCH_HOST = "forcesafesearch.google.com";
	public static final String YOUTUBE_RESTRICT_HOST = "restrict.youtube.com";
	public static final String BING_STRICT_HOST = "strict.bing.com";
	public static final String BLOCK_HOST = "block.filter.example";
	
	
	public final static int OPTION_16 = 1;
	public final static int OPTION_17 = 2;
	
	public final static int OPTION_18 = 1;
	public final static int OPTION_19 = 3;
	public final static int OPTION_20 = 4;
	public final static int OPTION_21 = 5;
	/**
	 * Category keys come in three variants and domain keys in two, each key naming its kind as a
	 * prefix.
	 */
	public final static String CATEGORY_SHALLA = "category_shalla";
	public final static String CATEGORY_BLACKLIST = "category_blacklist";
	public final static String CATEGORY_ZVELO = "category_zvelo";
	public final static String DOMAIN_SHALLA = "domain_shalla";
	public final static String DOMAIN_BLACKLIST = "domain_blacklist";
	
	public final static int OPTION_22 = 1;
	public final static int OPTION_23 = 2;
	public final static int OPTION_24 = 49;
	public final static int OPTION_25 = 2;
	
	
	public final static int OPTION_26 = 1;
	public final static int OPTION_27 = 90;
	
	public final static String WEBAPPS_DIRECTORY = "webapps";
	
	public static final int OPTION_28 = 4;	
	public static final int OPTION_29 = 10000;
	public static final int OPTION_30 = 1000;
	public static final int OPTION_31 = 6;
	public static final int OPTION_32 = 20;
	/**
	 * Folded at compile time to 5 × 60 × 1000 = 300,000, well inside the int range, so it stays a
	 * constant like the literals around it.
	 */
	public static final int OPTION_33 = 5 * 60 * 1000;
}
