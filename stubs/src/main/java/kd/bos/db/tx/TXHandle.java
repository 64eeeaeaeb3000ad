// Stand-in for the host platform: an open transaction; closing it commits unless it was marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import host.Store;

public class TXHandle implements AutoCloseable {
    private static int depth;
    private static boolean rollbackOnly;

    private TXHandle() {
    }

    static synchronized TXHandle begin() {
        try {
            if (depth++ == 0) {
                Store.connection().setAutoCommit(false);
                rollbackOnly = false;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return new TXHandle();
    }

    public void markRollback() {
        synchronized (TXHandle.class) {
            rollbackOnly = true;
        }
    }

    @Override
    public void close() {
        synchronized (TXHandle.class) {
            if (--depth > 0) {
                return;
            }
            try {
                Connection c = Store.connection();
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
