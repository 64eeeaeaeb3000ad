// Stand-in for the host platform: a message-queue publisher.
package kd.bos.mq;

public interface MessagePublisher {

    void publish(Object message);

    void close();
}
