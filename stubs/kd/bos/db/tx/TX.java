/*
 * Stand-in for the platform's transaction manager: transactions are JDBC connections on the embedded
 * H2 database, kept on a per-thread stack. requiresNew always opens its own connection; required
 * joins the thread's current transaction or opens one when there is none.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;
import kd.bos.exception.KDException;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        try {
            Connection connection = DB.openConnection();
            connection.setAutoCommit(false);
            TXHandle handle = new TXHandle(connection, null);
            STACK.get().push(handle);
            return handle;
        } catch (SQLException e) {
            throw new KDException(e);
        }
    }

    public static TXHandle required() {
        TXHandle current = current();
        if (current == null) {
            return requiresNew();
        }
        TXHandle joined = new TXHandle(current.connection, current.owner == null ? current : current.owner);
        STACK.get().push(joined);
        return joined;
    }

    public static TXHandle required(String name) {
        return required();
    }

    /** The innermost transaction of this thread, or null outside any transaction. */
    public static TXHandle current() {
        return STACK.get().peek();
    }

    static void pop(TXHandle handle) {
        STACK.get().remove(handle);
    }
}
