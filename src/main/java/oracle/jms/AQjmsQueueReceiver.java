package oracle.jms;

/** A queue receiver of this provider. */
public interface AQjmsQueueReceiver extends javax.jms.QueueReceiver
{
}
