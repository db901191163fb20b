/*
 * Exercises consumer options on queues of JMS text payloads: message selectors, browsing under the
 * two navigation modes, receiveNoData, signed receives, buffered versus persistent messages, bulk
 * receive over every JMS payload type, and receive-side transformations. Each test builds its
 * queues in the per-test database from JmsTestBase, enqueues through put or db.enqueue, then reads
 * back through an AQjmsConsumer. It checks both the returned message and db.depth, which shows
 * whether a call removed a message or only looked at it. The put, receiver, text and body helpers
 * are shared by the tests; assertCode handles errors that arrive wrapped in a linked exception.
 */
package oracle.jms;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.junit.Test;

import oracle.jdbc.QueueDatabase.Props;
import oracle.jdbc.util.RepConversion;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/** Selectors, browse and navigation, receiveNoData, signatures, buffered, bulk, transformation. */
public class ConsumerOptionsTest extends JmsTestBase
{
  private static final String TEXT = "SYS.AQ$_JMS_TEXT_MESSAGE";

  /**
   * Enqueues one text message with the given correlation, AQ priority, buffered flag and
   * signature, and returns its message id; a non-null color is set both in Props.properties and as
   * a user property in the payload header, while a null color leaves both empty.
   */
  private byte[] put(String q, String text, String corr, int prio, boolean buffered, STRUCT sig, String color)
  {
    Props p = new Props();
    p.correlation = corr;
    p.priority = prio;
    p.buffered = buffered;
    p.signature = sig;
    if (color != null)
      p.properties.put("color", color);
    return db.enqueue("SCOTT." + q, Payloads.text(text, color == null ? null
      : Collections.<String, Object>singletonMap("color", color)), p);
  }

  /**
   * A plain persistent message: no correlation, AQ priority 1, no signature and no color.
   */
  private byte[] put(String q, String text)
  {
    return put(q, text, null, 1, false, null, null);
  }

  /**
   * Returns null for a null message so callers can assert that a receive found nothing; any other
   * message must be a TextMessage or the cast throws.
   */
  private static String text(Message m) throws JMSException
  {
    return m == null ? null : ((TextMessage) m).getText();
  }

  private AQjmsConsumer receiver(String q, String selector) throws JMSException
  {
    return (AQjmsConsumer) sess.createReceiver(sess.getQueue("scott", q), selector);
  }

  /** The error code of e or of an exception it links to. */
  private static void assertCode(String code, JMSException e)
  {
    // Walks e and then each linked exception, stopping at the first link that is null or not a
    // JMSException, and passes as soon as one carries the code; a receive error whose linked cause
    // has code 127 still passes for "127".
    for (Exception x = e; x != null; x = x instanceof JMSException ? ((JMSException) x).getLinkedException() : null)
      if (x instanceof JMSException && code.equals(((JMSException) x).getErrorCode()))
        return;
    fail("expected error " + code + ", got " + e);
  }

  @Test
  public void testSelectors() throws Exception
  {
    db.createQueue("SCOTT.Q", TEXT, false);
    put("Q", "m1", "a", 1, false, null, "red");
    put("Q", "m2", "b", 5, false, null, "red");
    byte[] id3 = put("Q", "m3", "c", 1, false, null, "blue");
    put("Q", "m4", "d", 1, false, null, "red");

    // The correlation selector matches only m2, so the second receive finds nothing even though
    // m1, m3 and m4 remain.
    AQjmsConsumer byCorr = receiver("Q", "JMSCorrelationID = 'b'");
    assertEquals("JMSCorrelationID = 'b'", byCorr.getMessageSelector());
    Message m = byCorr.receiveNoWait();
    assertEquals("m2", text(m));
    assertEquals("b", m.getJMSCorrelationID());
    assertNull(byCorr.receiveNoWait());

    // The selector id is "ID:" followed by the text form of the returned id bytes, the same form
    // getJMSMessageID gives back.
    String hex = RepConversion.bArray2String(id3);
    m = receiver("Q", "JMSMessageID = 'ID:" + hex + "'").receiveNoWait();
    assertEquals("m3", text(m));
    assertEquals("ID:" + hex, m.getJMSMessageID());

    // AQ priority 1 comes back as JMS priority 8 (ReceiveTest asserts AQ priority p as 9 - p), so
    // with m2 and m3 already taken this selector matches the red m1 and m4, in enqueue order.
    AQjmsConsumer byRule = receiver("Q", "JMSPriority >= 8 AND color = 'red'");
    assertEquals("m1", text(byRule.receiveNoWait()));
    m = byRule.receiveNoWait();
    assertEquals("m4", text(m));
    assertEquals("red", m.getStringProperty("color"));
    assertNull(byRule.receiveNoWait());
    // Depth 0 shows that each selector receive removed the message it returned.
    assertEquals(0, db.depth("SCOTT.Q"));
  }

  @Test
  public void testBrowseAndNavigation() throws Exception
  {
    AQjmsConsumer r = queue("Q", TEXT);
    put("Q", "a");
    put("Q", "b");
    put("Q", "c");
    // 2 is the default mode; under it each browse moves on to the next message, whichever wait or
    // flag is passed.
    assertEquals(2, r.getNavigationMode());
    assertEquals("a", text(r.browse(1000, false)));
    assertEquals("b", text(r.browseNoWait(false)));
    assertEquals("c", text(r.browse(1000, true)));
    assertNull(r.browseNoWait(true));
    // Browsing never removes: all three messages are still queued.
    assertEquals(3, db.depth("SCOTT.Q"));

    // In mode 1 every browse starts again at the first message, so two browses in a row both see
    // "a".
    r.setNavigationMode(1);
    assertEquals(1, r.getNavigationMode());
    assertEquals("a", text(r.browseNoWait(false)));
    assertEquals("a", text(r.browseNoWait(false)));

    // A new consumer's first receive starts from the first message, whatever the cursor says.
    AQjmsConsumer r2 = receiver("Q", null);
    assertEquals("a", text(r2.receiveNoWait()));
    assertEquals("b", text(r2.receiveNoWait()));
    // Two receives leave one of the three messages queued.
    assertEquals(1, db.depth("SCOTT.Q"));
  }

  @Test
  public void testInvalidNavigationMode() throws Exception
  {
    AQjmsConsumer r = queue("Q", TEXT);
    try
    {
      // An unknown mode is refused with error 128, and the assertion after the catch shows the
      // mode stays at the default 2.
      r.setNavigationMode(4);
      fail();
    }
    catch (JMSException e)
    {
      assertEquals("128", e.getErrorCode());
    }
    assertEquals(2, r.getNavigationMode());
  }

  @Test
  public void testReceiveNoData() throws Exception
  {
    AQjmsConsumer r = queue("Q", TEXT);
    put("Q", "a");
    put("Q", "b");
    // receiveNoData removes the first message "a" without returning it, so the next receive gets
    // "b".
    r.receiveNoData(1000);
    assertEquals("b", text(r.receiveNoWait()));
    assertEquals(0, db.depth("SCOTT.Q"));

    put("Q", "c");
    // With the connection stopped, receiveNoData fails with error 113 and leaves "c" in the queue.
    conn.stop();
    try
    {
      r.receiveNoData(0);
      fail();
    }
    catch (JMSException e)
    {
      assertEquals("113", e.getErrorCode());
    }
    assertEquals(1, db.depth("SCOTT.Q"));
  }

  @Test
  public void testSignatures() throws Exception
  {
    AQjmsConsumer r = queue("Q", TEXT);
    put("Q", "a", null, 1, false, Payloads.signature(new byte[] {1, 2}, "SHA1"), null);
    put("Q", "b", null, 1, false, Payloads.signature(new byte[] {3}, "MD5"), null);

    // receiveSignature returns "a" with the signature it was enqueued with, yet both messages stay
    // queued.
    Message m = r.receiveSignature(1000);
    assertEquals("a", text(m));
    AQjmsSignature s = ((AQjmsMessage) m).getSignature();
    assertArrayEquals(new byte[] {1, 2}, s.getSignature());
    assertEquals("SHA1", s.getAlgorithm());
    assertEquals(2, db.depth("SCOTT.Q"));

    // The signature passed in need not match: "b" is returned and removed with its own MD5
    // signature, and depth 1 shows "a" is still queued.
    m = r.receive(new AQjmsSignature(new byte[] {9}, "SHA1"));
    assertEquals("b", text(m));
    assertEquals("MD5", ((AQjmsMessage) m).getSignature().getAlgorithm());
    assertEquals(1, db.depth("SCOTT.Q"));
  }

  @Test
  public void testBufferedReceive() throws Exception
  {
    AQjmsConsumer r = queue("Q", TEXT);
    put("Q", "b1", null, 1, true, null, null);
    put("Q", "p1");
    put("Q", "b2", null, 1, true, null, null);
    put("Q", "p2");
    put("Q", "b3", null, 1, true, null, null);
    // Plain receives see only the persistent p1 and p2 and skip the three buffered messages.
    assertEquals("p1", text(r.receiveNoWait()));
    assertEquals("p2", text(r.receiveNoWait()));
    assertNull(r.receiveNoWait());

    // A second consumer reads the buffered messages in enqueue order through each bufferReceive
    // form, with or without wait and signature.
    AQjmsConsumer r2 = receiver("Q", null);
    assertEquals("b1", text(r2.bufferReceiveNoWait()));
    assertEquals("b2", text(r2.bufferReceive(1000)));
    assertEquals("b3", text(r2.bufferReceive(1000, new AQjmsSignature(new byte[] {1}, "SHA1"))));
    put("Q", "p3");
    // Once the buffered messages are used up, the blocking bufferReceive returns the persistent p3
    // just enqueued.
    assertEquals("p3", text(r2.bufferReceive()));
    assertEquals(0, db.depth("SCOTT.Q"));
  }

  @Test
  public void testBulkReceive() throws Exception
  {
    // Each row holds a queue payload type, a payload to copy, and the message class a receive must
    // produce; the generic AQ$_JMS_MESSAGE row uses type 3 and so comes back as a MapMessage.
    Object[][] cases = {
      {TEXT, Payloads.text("v", null), TextMessage.class},
      {"SYS.AQ$_JMS_BYTES_MESSAGE", Payloads.bytes("v".getBytes()), BytesMessage.class},
      {"SYS.AQ$_JMS_MAP_MESSAGE", Payloads.map(Collections.<String, Object>singletonMap("k", "v")), MapMessage.class},
      {"SYS.AQ$_JMS_STREAM_MESSAGE", Payloads.stream(Arrays.<Object>asList("v")), StreamMessage.class},
      {"SYS.AQ$_JMS_OBJECT_MESSAGE", Payloads.object("v", false), ObjectMessage.class},
      {"SYS.AQ$_JMS_MESSAGE", Payloads.gen(3, Collections.singletonMap("k", "v")), MapMessage.class}};
    for (int i = 0; i < cases.length; i++)
    {
      String q = "Q" + i;
      AQjmsConsumer r = queue(q, (String) cases[i][0]);
      STRUCT s = (STRUCT) cases[i][1];
      for (int n = 0; n < 3; n++)
      {
        // Works on a copy of the template's attributes and replaces the header at index 0 with one
        // carrying user property n, so the three messages differ only by n = 0, 1, 2.
        Object[] a = s.getAttributes().clone();
        a[0] = Payloads.header(Collections.<String, Object>singletonMap("n", n));
        db.enqueue("SCOTT." + q, new STRUCT(s.getSQLTypeName(), a));
      }
      // bulkReceive(2) caps the batch at two of the three queued messages; the following
      // bulkReceive(5, 1000) returns the remaining one first, so got holds n = 0, 1, 2 in enqueue
      // order.
      Message[] got = r.bulkReceive(2);
      assertEquals(2, got.length);
      got = new Message[] {got[0], got[1], r.bulkReceive(5, 1000)[0]};
      for (int n = 0; n < 3; n++)
      {
        String what = cases[i][0] + " #" + n;
        assertTrue(what, ((Class<?>) cases[i][2]).isInstance(got[n]));
        assertEquals(what, "v", body(got[n]));
        assertEquals(what, n, got[n].getIntProperty("n"));
        assertTrue(what, got[n].getJMSMessageID().startsWith("ID:"));
      }
      // With the queue empty, the no-wait bulk receive returns null, not an empty array.
      assertNull(r.bulkReceiveNoWait(5));
      assertEquals(0, db.depth("SCOTT." + q));
    }
  }

  /**
   * Reads back the value the test enqueued: text, map key "k", the first stream string, the
   * object, or for bytes the whole body as a String in the platform charset, the same charset
   * "v".getBytes() used to write it.
   */
  private static Object body(Message m) throws JMSException
  {
    if (m instanceof TextMessage)
      return ((TextMessage) m).getText();
    if (m instanceof MapMessage)
      return ((MapMessage) m).getString("k");
    if (m instanceof StreamMessage)
      return ((StreamMessage) m).readString();
    if (m instanceof ObjectMessage)
      return ((ObjectMessage) m).getObject();
    byte[] b = new byte[(int) ((BytesMessage) m).getBodyLength()];
    ((BytesMessage) m).readBytes(b);
    return new String(b);
  }

  @Test
  public void testBulkStoppedAndRefusedPayloads() throws Exception
  {
    AQjmsConsumer r = queue("Q", TEXT);
    put("Q", "a");
    conn.stop();
    // A stopped connection makes the no-wait bulk receive return null and leaves "a" queued; the
    // connection is started again for the receivers below.
    assertNull(r.bulkReceiveNoWait(5));
    assertEquals(1, db.depth("SCOTT.Q"));
    conn.start();

    db.createQueue("SCOTT.U", "SCOTT.POINT", false);
    // A factory returning null is enough here, since the test only checks that the bulk call
    // fails.
    ORADataFactory f = (d, t) -> null;
    // Bulk receive is refused for an ANYDATA queue and for a user-type queue with a factory; error
    // 127 may come directly or as a linked exception, so assertCode searches the chain.
    AQjmsConsumer[] refused = {queue("A", "SYS.ANYDATA"),
      (AQjmsConsumer) sess.createReceiver(sess.getQueue("scott", "U"), null, f)};
    for (AQjmsConsumer c : refused)
    {
      try
      {
        c.bulkReceiveNoWait(5);
        fail();
      }
      catch (JMSException e)
      {
        assertCode("127", e);
      }
    }
  }

  @Test
  public void testTransformation() throws Exception
  {
    // Takes attribute 2 of the text payload, the inline text field in the layout Payloads.text
    // builds, and wraps its characters as a bytes payload.
    db.registerTransformation("SCOTT.TEXT2BYTES", "SYS.AQ$_JMS_BYTES_MESSAGE",
      d -> Payloads.bytes(((String) ((STRUCT) d).getAttributes()[2]).getBytes()));
    AQjmsConsumer r = queue("Q", TEXT);
    put("Q", "hello");
    put("Q", "plain");
    // Set in lower case, the name still finds the transformation registered in upper case, and
    // getTransformation returns it as it was set.
    r.setTransformation("scott.text2bytes");
    assertEquals("scott.text2bytes", r.getTransformation());
    Message m = r.receiveNoWait();
    assertTrue(m instanceof BytesMessage);
    assertEquals("hello", body(m));
    // Clearing the transformation makes the next receive return the untransformed text message.
    r.setTransformation(null);
    assertEquals("plain", text(r.receiveNoWait()));
  }
}
