/*
 * Stand-in for the platform's transaction handle. A handle that owns its JDBC connection commits or
 * rolls it back; a handle that joined the thread's current transaction only marks it for rollback.
 * Work registered with afterCommit runs once the owning transaction has committed.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {
    final Connection connection;
    final TXHandle owner;
    private boolean rollback;
    private boolean committed;
    private final List<Runnable> afterCommit = new ArrayList<>();

    TXHandle(Connection connection, TXHandle owner) {
        this.connection = connection;
        this.owner = owner;
    }

    public Connection getConnection() {
        return connection;
    }

    public void afterCommit(Runnable work) {
        (owner == null ? this : owner).afterCommit.add(work);
    }

    public void commit() {
        if (owner != null) {
            return;
        }
        if (rollback) {
            throw new KDException("transaction is marked for rollback");
        }
        try {
            connection.commit();
        } catch (SQLException e) {
            throw new KDException(e);
        }
        committed = true;
        afterCommit.forEach(Runnable::run);
    }

    public void markRollback() {
        if (owner != null) {
            owner.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        TX.pop(this);
        if (owner != null) {
            return;
        }
        try {
            if (!committed) {
                connection.rollback();
            }
            connection.close();
        } catch (SQLException e) {
            throw new KDException(e);
        }
    }
}
