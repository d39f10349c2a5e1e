/*
 * Stand-in for the platform's message publisher. publishInDbTranscation puts the message on its
 * in-memory queue; it holds it until the thread's current transaction commits (dropped on
 * rollback), or publishes at once outside a transaction.
 */
package kd.bos.mq;

import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;

public class MessagePublisher implements AutoCloseable {
    private final MQFactory factory;
    private final String queue;
    private boolean closed;

    MessagePublisher(MQFactory factory, String queue) {
        this.factory = factory;
        this.queue = queue;
    }

    public void publishInDbTranscation(DBRoute route, Object message) {
        if (closed) {
            throw new KDException("publisher of queue " + queue + " is closed");
        }
        TXHandle current = TX.current();
        if (current == null) {
            factory.put(queue, message);
        } else {
            current.afterCommit(() -> factory.put(queue, message));
        }
    }

    @Override
    public void close() {
        closed = true;
    }
}
