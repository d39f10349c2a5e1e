/*
 * Stand-in for the platform's message queue factory: one in-memory queue per queue name, keeping every
 * message published to it in order so that it can be read back.
 */
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    private final Map<String, List<Object>> queues = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(this, queue);
    }

    /** The messages published to the queue so far, oldest first. */
    public List<Object> getMessages(String queue) {
        List<Object> messages = queues.get(queue);
        if (messages == null) {
            return new ArrayList<>();
        }
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    /** Empties every queue. */
    public void clear() {
        queues.clear();
    }

    void put(String queue, Object message) {
        List<Object> messages = queues.computeIfAbsent(queue, k -> new ArrayList<>());
        synchronized (messages) {
            messages.add(message);
        }
    }
}
