/*
 * Trims a URL to its scheme and host, with a main that prints sample results.
 */
package nxd;

public class UrlHost {
    // Cuts the URL at the first '/' after the scheme separator, keeping scheme and host
    public static String hostOf(String url) {

        int i1 = url.indexOf("//")+2;
        System.out.println(i1);
        int i2 = url.indexOf("/", i1);
        if (i2 > -1) {
            return url.substring(0,i2);
        } else {
            return url;
        }

    }

    public static void main (String[] args) throws Exception {
        System.out.println(hostOf("www.google.com"));
        System.out.println(hostOf("http://www.google.com"));
        System.out.println(hostOf("http://www.google.com/"));
        System.out.println(hostOf("http://www.google.com/fsdf"));
        System.out.println(hostOf("http://www.google.com/fsdf/ddd.php"));
        System.out.println(hostOf("http://"));
    }
}
