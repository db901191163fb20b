package oracle.jms;

/** A receiver for a named subscriber of a topic. */
public interface AQjmsTopicReceiver extends javax.jms.MessageConsumer
{
}
