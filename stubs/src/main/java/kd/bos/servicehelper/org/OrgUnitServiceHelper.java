// Stand-in for the host platform: organisation services.
package kd.bos.servicehelper.org;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The root org of this stand-in is the fixed id 100000 (also RequestContext's default org). */
    public static long getRootOrgId() {
        return 100000L;
    }
}
