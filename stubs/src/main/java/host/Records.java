// Stand-in for the host platform: what a person would see (notifications, logs, messages), printed by the runner.
package host;

import java.util.ArrayList;
import java.util.List;

public final class Records {
    private static final List<String> LINES = new ArrayList<>();

    private Records() {
    }

    public static synchronized void add(String line) {
        LINES.add(line);
    }

    /** The lines recorded since the last call, then forgets them. */
    public static synchronized List<String> drain() {
        List<String> out = new ArrayList<>(LINES);
        LINES.clear();
        return out;
    }
}
