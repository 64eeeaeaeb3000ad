// Stand-in for the host platform: the site's address (system property host.url).
package kd.bos.url;

public final class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("host.url", "http://127.0.0.1:8080");
    }
}
