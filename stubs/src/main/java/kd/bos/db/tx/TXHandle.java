// Stand-in for the host platform: an open transaction; closing it commits unless it was marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import host.Store;

public class TXHandle implements AutoCloseable {
    private static int depth;
    /** Null for the outermost handle; a nested one rolls back to (or releases) its savepoint. */
    private final Savepoint savepoint;
    private boolean rollbackOnly;

    private TXHandle(Savepoint savepoint) {
        this.savepoint = savepoint;
    }

    static synchronized TXHandle begin() {
        try {
            Connection c = Store.connection();
            if (depth++ == 0) {
                c.setAutoCommit(false);
                return new TXHandle(null);
            }
            // Unlike the platform's requiresNew, which starts a transaction of its own, a nested
            // handle in this stub only sets a savepoint, so its work still commits or rolls back
            // with the outermost handle.
            return new TXHandle(c.setSavepoint());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void markRollback() {
        synchronized (TXHandle.class) {
            rollbackOnly = true;
        }
    }

    @Override
    public void close() {
        synchronized (TXHandle.class) {
            depth--;
            try {
                Connection c = Store.connection();
                if (savepoint != null) {
                    if (rollbackOnly) {
                        c.rollback(savepoint);
                    } else {
                        c.releaseSavepoint(savepoint);
                    }
                    return;
                }
                if (rollbackOnly) {
                    c.rollback();
                } else {
                    c.commit();
                }
                c.setAutoCommit(true);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
