// Stand-in for the host platform: transactions on the store (a nested one joins the outer; a rollback mark rolls back the whole).
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return TXHandle.begin();
    }
}
