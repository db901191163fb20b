/*
 * Checks that receive turns every kind of queued payload into the matching JMS message, once on
 * the default path and once with the system property oracle.jms.useJdbcAQ set to true, and that
 * misused factories and unknown generic types fail with the expected codes. The property is
 * process-wide, so each test that sets it clears it in a finally block before later tests run.
 * Payloads builds the STRUCTs, one enqueues a single payload on a new queue and receives it, and
 * check compares a message body with the matching entry of BODIES.
 */
package oracle.jms;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.junit.Test;

import oracle.jdbc.QueueDatabase.Props;
import oracle.sql.ANYDATA;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/** Receive on the default and the JDBC AQ path, every payload type, and their errors. */
public class ReceiveTest extends JmsTestBase
{
  private static final String JDBC_AQ = "oracle.jms.useJdbcAQ";

  /** A user object type's Java form; `by` tells which factory made it. */
  static class Point implements ORAData, CustomDatum
  {
    final String by;
    final Object[] attrs;

    Point(String by, Datum d)
    {
      this.by = by;
      attrs = ((STRUCT) d).getAttributes();
    }
  }

  static final ORADataFactory OD = (d, t) -> new Point("od", d);
  static final CustomDatumFactory CD = (d, t) -> new Point("cd", d);

  /**
   * Indexed by the type code shared with Payloads.gen and check: 0 text, 1 bytes, 2 a stream of
   * "s" then 7, 3 a map with k = 7, 4 an object.
   */
  static final Object[] BODIES = {"text", new byte[] {1, 2, 3}, Arrays.asList("s", 7),
    new HashMap<String, Object>(Collections.singletonMap("k", 7)), "obj"};

  @Test
  public void testReceiveText() throws Exception
  {
    receiveText();
  }

  @Test
  public void testJdbcAQReceive() throws Exception
  {
    // The same checks as testReceiveText with the JDBC AQ path on; the finally block clears the
    // property even if an assertion fails.
    System.setProperty(JDBC_AQ, "true");
    try
    {
      receiveText();
    }
    finally
    {
      System.clearProperty(JDBC_AQ);
    }
  }

  /** receive(), receive(timeout), receiveNoWait() give the three messages with their header; then null. */
  private void receiveText() throws Exception
  {
    AQjmsConsumer r = queue("Q1", "SYS.AQ$_JMS_TEXT_MESSAGE");
    long t0 = System.currentTimeMillis();
    byte[][] ids = new byte[3][];
    for (int i = 0; i < 3; i++)
    {
      Props p = new Props();
      p.correlation = "c" + i;
      // AQ priorities 1, 2, 3 must come back as JMS priorities 8, 7, 6, as asserted below.
      p.priority = i + 1;
      ids[i] = db.enqueue("SCOTT.Q1", Payloads.text("t" + i, null), p);
    }
    // One message for each receive form, in enqueue order.
    Message[] got = {r.receive(), r.receive(1000), r.receiveNoWait()};
    for (int i = 0; i < 3; i++)
    {
      TextMessage m = (TextMessage) got[i];
      assertEquals("t" + i, m.getText());
      // The expected id is "ID:" plus the id bytes read as an unsigned number in 32 upper-case hex
      // digits, zero-padded on the left, so a single byte 0x0A would give 31 zeros then "A".
      assertEquals("ID:" + String.format("%032X", new BigInteger(1, ids[i])), m.getJMSMessageID());
      assertEquals("c" + i, m.getJMSCorrelationID());
      assertEquals(8 - i, m.getJMSPriority());
      assertEquals("Q1", ((Queue) m.getJMSDestination()).getQueueName());
      // The timestamp must fall between the test's start and now, so it is a clock time taken
      // during the test.
      assertTrue(m.getJMSTimestamp() >= t0 && m.getJMSTimestamp() <= System.currentTimeMillis());
    }
    assertEquals(0, db.depth("SCOTT.Q1"));
    assertNull(r.receiveNoWait());
    long t1 = System.currentTimeMillis();
    // A timed receive on an empty queue returns null only after about its full timeout: between
    // 900 and 2500 ms for 1000.
    assertNull(r.receive(1000));
    long waited = System.currentTimeMillis() - t1;
    assertTrue("waited " + waited, waited >= 900 && waited < 2500);
  }

  /** Every payload type, on the default path and then on the JDBC AQ path. */
  @Test
  @SuppressWarnings("unchecked")
  public void testPayloadTypes() throws Exception
  {
    String[] types = {"TEXT", "BYTES", "STREAM", "MAP", "OBJECT"};
    Map<String, Object> props = new HashMap<>();
    props.put("b", true);
    props.put("i", 5);
    props.put("l", 6L);
    props.put("d", 1.5);
    props.put("s", "x");
    // JMS_OracleDeliveryMode 1 must surface as the NON_PERSISTENT delivery mode, checked on the
    // first message from queue P.
    props.put("JMS_OracleDeliveryMode", 1);
    STRUCT[] typed = {Payloads.text("text", props), Payloads.bytes((byte[]) BODIES[1]),
      Payloads.stream((List<Object>) BODIES[2]), Payloads.map((Map<String, Object>) BODIES[3]),
      Payloads.object("obj", false)};
    try
    {
      for (int pass = 0; pass < 2; pass++)
      {
        // Pass 0 sets the property to "false" and pass 1 to "true"; every queue name carries the
        // pass number so each pass uses new queues.
        System.setProperty(JDBC_AQ, String.valueOf(pass == 1));
        for (int i = 0; i < 5; i++)
          check(one(types[i] + pass, "SYS.AQ$_JMS_" + types[i] + "_MESSAGE", typed[i], null), i);

        // typed user properties and the delivery mode from the first text message
        AQjmsConsumer t = queue("P" + pass, "SYS.AQ$_JMS_TEXT_MESSAGE");
        db.enqueue("SCOTT.P" + pass, typed[0]);
        db.enqueue("SCOTT.P" + pass,
                   Payloads.text("h", Collections.singletonMap("JMS_OracleHeaderOnly", "T")));
        Message m = t.receiveNoWait();
        assertTrue(m.getBooleanProperty("b"));
        assertEquals(5, m.getIntProperty("i"));
        assertEquals(6L, m.getLongProperty("l"));
        assertEquals(1.5, m.getDoubleProperty("d"), 0);
        assertEquals("x", m.getStringProperty("s"));
        assertEquals(javax.jms.DeliveryMode.NON_PERSISTENT, m.getJMSDeliveryMode());
        // a header-only message comes back as a plain message
        m = t.receiveNoWait();
        assertEquals(AQjmsMessage.class, m.getClass());
        assertEquals("T", m.getStringProperty("JMS_OracleHeaderOnly"));

        AQjmsConsumer g = queue("G" + pass, "SYS.AQ$_JMS_MESSAGE");
        // One generic message of each type 0 to 4, which must come back as the same bodies the
        // typed queues gave.
        for (int i = 0; i < 5; i++)
          db.enqueue("SCOTT.G" + pass, Payloads.gen(i, BODIES[i]));
        for (int i = 0; i < 5; i++)
          check(g.receiveNoWait(), i);

        // An ANYDATA queue unwraps the map payload into a MapMessage, the same as the typed map
        // queue.
        check(one("A" + pass, "SYS.ANYDATA", new ANYDATA(typed[3]), null), 3);

        // The same POINT payload through each factory: the by field shows which factory built it,
        // and both keep attributes 3 and 4.
        Point od = (Point) ((AQjmsAdtMessage) one("U" + pass, "SCOTT.POINT", point(), OD)).getAdtPayload();
        Point cd = (Point) ((AQjmsAdtMessage) one("V" + pass, "SCOTT.POINT", point(), CD)).getAdtPayload();
        assertEquals("od", od.by);
        assertEquals("cd", cd.by);
        assertArrayEquals(new Object[] {3, 4}, od.attrs);
        assertArrayEquals(new Object[] {3, 4}, cd.attrs);
      }
    }
    finally
    {
      System.clearProperty(JDBC_AQ);
    }
  }

  /** 136: a factory for a JMS payload queue; 137: a user-type queue without one. */
  @Test
  public void testFactoryErrors() throws Exception
  {
    db.createQueue("SCOTT.T", "SYS.AQ$_JMS_TEXT_MESSAGE", false);
    db.createQueue("SCOTT.U", "SCOTT.POINT", false);
    Queue t = sess.getQueue("scott", "t"), u = sess.getQueue("scott", "u");
    assertEquals("136",
                 assertThrows(JMSException.class, () -> sess.createReceiver(t, null, CD)).getErrorCode());
    assertEquals("137", assertThrows(JMSException.class, () -> sess.createReceiver(u)).getErrorCode());
  }

  /** An unknown generic message type is error 108 (linked to the receive's 120) on both paths. */
  @Test
  public void testUnknownGenericType() throws Exception
  {
    try
    {
      for (int pass = 0; pass < 2; pass++)
      {
        System.setProperty(JDBC_AQ, String.valueOf(pass == 1));
        AQjmsConsumer g = queue("G" + pass, "SYS.AQ$_JMS_MESSAGE");
        // Type 7 is outside 0 to 4, so gen serializes "x" as the body.
        db.enqueue("SCOTT.G" + pass, Payloads.gen(7, "x"));
        JMSException e = assertThrows(JMSException.class, g::receiveNoWait);
        assertEquals("120", e.getErrorCode());
        assertEquals("108", ((JMSException) e.getLinkedException()).getErrorCode());
      }
    }
    finally
    {
      System.clearProperty(JDBC_AQ);
    }
  }

  private static STRUCT point()
  {
    return new STRUCT("SCOTT.POINT", new Object[] {3, 4});
  }

  /** Creates queue SCOTT.name of this type, enqueues the payload and receives it (no wait). */
  private Message one(String name, String type, Datum payload, Object factory) throws Exception
  {
    // factory is null for the JMS payload queues and is handed to createReceiver with a null
    // selector.
    db.createQueue("SCOTT." + name, type, false);
    db.enqueue("SCOTT." + name, payload);
    return sess.createReceiver(sess.getQueue("scott", name), null, factory).receiveNoWait();
  }

  /** The body of BODIES[type] (0 text, 1 bytes, 2 stream, 3 map, 4 object) in m. */
  private static void check(Message m, int type) throws Exception
  {
    switch (type)
    {
      case 0: assertEquals(BODIES[0], ((TextMessage) m).getText()); break;
      case 1:
        // The buffer is one byte longer than the body, so a return of 3 also shows the body holds
        // no further bytes.
        byte[] b = new byte[4];
        assertEquals(3, ((BytesMessage) m).readBytes(b));
        assertArrayEquals((byte[]) BODIES[1], Arrays.copyOf(b, 3));
        break;
      case 2:
        assertEquals("s", ((StreamMessage) m).readString());
        assertEquals(7, ((StreamMessage) m).readInt());
        break;
      case 3: assertEquals(7, ((MapMessage) m).getInt("k")); break;
      // Any type other than 0 to 3 is read as the object body.
      default: assertEquals(BODIES[4], ((ObjectMessage) m).getObject());
    }
  }
}
