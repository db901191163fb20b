/*
 * Runs the DICOM checks and then a JMS round trip. It reads a UID and prints its facts, and parses
 * a locator path and prints its dictionary ids. It then sets up a queue holding one text message,
 * receives that message through a session and consumer, and closes the connection.
 */
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import oracle.jdbc.QueueDatabase;
import oracle.jms.AQjmsConnection;
import oracle.jms.AQjmsConsumer;
import oracle.jms.AQjmsSession;
import oracle.jms.Payloads;
import oracle.ord.dicom.dt.DicomDtUI;
import oracle.ord.dicom.obj.DicomLocatorPath;

/** The short example: a UID check, a locator path parse, and a text message through a queue. */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    DicomDtUI uid = new DicomDtUI();
    uid.read("1.2.840.10008.1.2.4.50");
    System.out.println("transfer syntax: " + uid.isTransferSyntaxUID() + ", compressed: " + uid.isCompressed()
        + ", \"1.02\" valid: " + DicomDtUI.isValidUID("1.02"));
    System.out.println("daIds of 0040a730[1].0040A160: " + new DicomLocatorPath("0040a730[1].0040A160").getDaIds());

    // The stand-in database plays the server's part: a queue and one text message in it.
    QueueDatabase db = QueueDatabase.get("EXAMPLE");
    db.createQueue("SCOTT.ORDERS", "SYS.AQ$_JMS_TEXT_MESSAGE", false);
    db.enqueue("SCOTT.ORDERS", Payloads.text("hello from the queue", null));

    AQjmsConnection conn = new AQjmsConnection("jdbc:oracle:thin:@EXAMPLE", "scott", "tiger");
    AQjmsSession sess = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue queue = sess.getQueue("scott", "orders");
    AQjmsConsumer receiver = (AQjmsConsumer) sess.createReceiver(queue);
    // JMS delivers nothing until the connection is started, so this must come before receive.
    conn.start();
    // Waits up to 1000 ms; under JMS rules a timeout returns null, and getText on it would throw
    // NullPointerException.
    TextMessage msg = (TextMessage) receiver.receive(1000);
    System.out.println("received " + msg.getJMSMessageID() + ": " + msg.getText());
    // Returns at once, with null when no message is waiting; the one enqueued message was taken
    // above.
    System.out.println("then: " + receiver.receiveNoWait());
    // Under JMS rules, closing the connection also closes its sessions and consumers.
    conn.close();
  }
}
