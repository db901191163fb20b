package oracle.jms;

/** A durable topic subscriber of this provider. */
public interface AQjmsTopicSubscriber extends javax.jms.TopicSubscriber
{
}
