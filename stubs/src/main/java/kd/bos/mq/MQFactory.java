// Stand-in for the host platform: the message-queue factory; each published message is recorded.
package kd.bos.mq;

import com.alibaba.fastjson.JSON;

import host.Records;

/**
 * Messages never reach a queue here; each is only recorded as JSON under region/queue.
 */
public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        String name = region + "/" + queue;
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                Records.add("mq " + name + ": " + JSON.toJSONString(message));
            }

            @Override
            public void close() {
            }
        };
    }
}
