// Stand-in for the host platform: the logger factory; errors are recorded in host.Records, info lines only with -Dhost.log=info.
package kd.bos.logging;

import host.Records;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new RecordsLog();
    }

    private static final class RecordsLog implements Log {

        @Override
        public void info(String msg) {
            if ("info".equals(System.getProperty("host.log"))) {
                Records.add("[info] " + msg);
            }
        }

        @Override
        public void info(String format, Object... args) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int argIndex = 0;
            int at = format.indexOf("{}");
            while (at >= 0 && args != null && argIndex < args.length) {
                sb.append(format, from, at).append(args[argIndex++]);
                from = at + 2;
                at = format.indexOf("{}", from);
            }
            sb.append(format.substring(from));
            info(sb.toString());
        }

        @Override
        public void error(String msg) {
            Records.add("[error] " + msg);
        }

        @Override
        public void error(Throwable t) {
            error(t.getMessage() == null ? String.valueOf(t) : t.getMessage());
        }

        @Override
        public void error(String msg, Throwable t) {
            // Only the message is recorded here, without the stack trace that a real logger writes
            // for the throwable.
            error(msg + " " + t.getMessage());
        }
    }
}
