// Stand-in for the host platform: the context of the current request (user, org, trace id).
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    private final long currUserId = 1L;
    private final String userName = "admin";
    private final long orgId = 100000L;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTraceId() {
        return "local-trace";
    }
}
