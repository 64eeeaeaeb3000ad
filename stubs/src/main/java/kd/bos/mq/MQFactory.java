// Stand-in for the host platform: the message-queue factory; queues are kept in memory and each message is recorded.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import host.Records;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private static final Map<String, List<Object>> QUEUES = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    /** The messages published so far to region/queue, oldest first. */
    public static List<Object> messages(String region, String queue) {
        return QUEUES.computeIfAbsent(region + "/" + queue, k -> new ArrayList<>());
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        String name = region + "/" + queue;
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                messages(region, queue).add(message);
                Records.add("mq " + name + ": " + JSON.toJSONString(message));
            }

            @Override
            public void close() {
            }
        };
    }
}
