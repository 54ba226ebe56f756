// Stand-in for the host platform's URL service (kd.bos): the address the app is reached at (setting
// host.url, default http://localhost:8080/ierp).
package kd.bos.url;

public class UrlService {

    public static String getDomainContextUrl() {
        return System.getProperty("host.url", "http://localhost:8080/ierp");
    }
}
