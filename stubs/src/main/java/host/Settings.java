// Stand-in for the host platform: the host's settings (host.properties; a system property of the same name wins).
package host;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Settings {
    private static Properties properties;

    private Settings() {
    }

    public static synchronized String get(String key) {
        if (properties == null) {
            properties = new Properties();
            try (InputStream in = Settings.class.getClassLoader().getResourceAsStream("host.properties")) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        String value = System.getProperty(key, properties.getProperty(key));
        if (value != null && value.contains("${")) {
            int start = value.indexOf("${");
            int end = value.indexOf('}', start);
            value = value.substring(0, start) + get(value.substring(start + 2, end)) + value.substring(end + 1);
        }
        return value;
    }

    public static int port(String key) {
        return Integer.parseInt(get(key));
    }

    /** The URL with its scheme://host:port replaced when a route setting points that address elsewhere. */
    public static String route(String url) {
        int slash = url.indexOf('/', url.indexOf("://") + 3);
        String base = slash < 0 ? url : url.substring(0, slash);
        String target = get("route." + base);
        return target == null ? url : target + url.substring(base.length());
    }
}
