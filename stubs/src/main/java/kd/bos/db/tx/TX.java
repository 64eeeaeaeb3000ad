// Stand-in for the host platform: transactions on the store (a nested one takes a savepoint; its rollback mark rolls back to it).
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return TXHandle.begin();
    }
}
