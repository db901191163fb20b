/*
 * Runs consumers and sessions end to end against the base class's db, conn and sess. Each test
 * seeds queues with payloads, receives through the JMS API, and checks the bodies returned. It
 * also checks queue depth, which shows whether a message was acknowledged or committed. fails runs
 * a call and asserts that it throws a JMSException with a given error code.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.junit.Test;

import oracle.sql.STRUCT;

/** Listeners, topics, acknowledgement and transactions, close and temporary destinations, XML bodies. */
public class SessionJobsTest extends JmsTestBase
{
  private static final String TEXT = "SYS.AQ$_JMS_TEXT_MESSAGE";

  /**
   * Lets fails take method references and lambdas that throw checked exceptions; void calls return
   * null.
   */
  interface Call
  {
    Object run() throws Exception;
  }

  /**
   * Enqueues one text payload per argument into SCOTT.<q>, in argument order.
   */
  private void put(String q, String... texts)
  {
    for (String t : texts)
      db.enqueue("SCOTT." + q, Payloads.text(t, null));
  }

  private int depth()
  {
    return db.depth("SCOTT.Q1");
  }

  /**
   * Null passes through, so a missing message asserts as null instead of throwing.
   */
  private static String text(Object m) throws JMSException
  {
    return m == null ? null : ((TextMessage) m).getText();
  }

  /**
   * Returns the exception so callers can also check its class; a different code fails at
   * assertEquals, and a normal return reaches fail.
   */
  private static JMSException fails(String code, Call c) throws Exception
  {
    try
    {
      c.run();
    }
    catch (JMSException e)
    {
      assertEquals(code, e.getErrorCode());
      return e;
    }
    fail("no error " + code);
    return null;
  }

  private static MessageConsumer receiver(AQjmsSession s) throws JMSException
  {
    return s.createReceiver(s.getQueue("scott", "q1"));
  }

  @Test
  public void testListener() throws Exception
  {
    AQjmsConsumer r = queue("Q1", TEXT);
    BlockingQueue<Object[]> got = new LinkedBlockingQueue<>();
    MessageListener l = m -> got.add(new Object[] {m, Thread.currentThread()});
    // A listener set while the connection is stopped must get nothing, which the 300 ms poll below
    // checks, until start.
    conn.stop();
    r.setMessageListener(l);
    assertSame(l, r.getMessageListener());
    put("Q1", "a", "b");
    assertNull(got.poll(300, TimeUnit.MILLISECONDS));
    conn.start();
    for (String t : new String[] {"a", "b"})
    {
      Object[] g = got.poll(3, TimeUnit.SECONDS);
      assertEquals(t, text(g[0]));
      // Delivery runs on the consumer's own worker thread, not the test thread.
      assertSame(r.getListenerWorkerThread(), g[1]);
    }
    // Polls every 20 ms for up to 3 s until both messages leave the queue after the listener
    // returns.
    for (long end = System.currentTimeMillis() + 3000; depth() > 0; Thread.sleep(20))
      assertTrue("AUTO listener never acknowledged", System.currentTimeMillis() < end);
    Thread w = r.getListenerWorkerThread();
    // Clearing the listener must end the worker within 2 s; plain receiveNoWait then works on the
    // same consumer.
    r.setMessageListener(null);
    w.join(2000);
    assertFalse(w.isAlive());
    assertNull(r.getMessageListener());
    put("Q1", "c");
    assertEquals("c", text(r.receiveNoWait()));

    // A listener that throws gets the message again at once, redelivered; none is lost.
    AtomicInteger calls = new AtomicInteger();
    r.setMessageListener(m -> {
      got.add(new Object[] {m});
      if (calls.incrementAndGet() == 1)
        throw new RuntimeException("x1 refused");
    });
    put("Q1", "x1", "x2");
    // Only the first call throws, so x1 arrives twice, with redelivered true only on the second,
    // then x2 once.
    String[] seen = {"x1", "x1", "x2"};
    for (int i = 0; i < 3; i++)
    {
      Message m = (Message) got.poll(3, TimeUnit.SECONDS)[0];
      assertEquals(seen[i], text(m));
      assertEquals(i == 1, m.getJMSRedelivered());
    }
    for (long end = System.currentTimeMillis() + 3000; depth() > 0; Thread.sleep(20))
      assertTrue("x2 never acknowledged", System.currentTimeMillis() < end);
    w = r.getListenerWorkerThread();
    r.setMessageListener(null);
    w.join(2000);

    // A null listener on a consumer that never had one leaves no worker running.
    AQjmsConsumer n = (AQjmsConsumer) receiver(sess);
    n.setMessageListener(null);
    Thread nw = n.getListenerWorkerThread();
    nw.join(2000);
    assertFalse(nw.isAlive());

    // Through a scheduler and a thread proxy, on a CLIENT_ACKNOWLEDGE session.
    AQjmsSession cs = conn.createSession(false, Session.CLIENT_ACKNOWLEDGE);
    AQjmsConsumer c = (AQjmsConsumer) receiver(cs);
    AtomicInteger dispatched = new AtomicInteger();
    Thread[] proxy = {null};
    // The second argument wraps each dispatch, counting it and then running it; the third starts
    // the worker on a thread the test records in proxy[0].
    c.setMessageListener(l, d -> { dispatched.incrementAndGet(); d.run(); },
                         run -> (proxy[0] = new Thread(run, "proxy")).start());
    put("Q1", "d");
    Object[] g = got.poll(3, TimeUnit.SECONDS);
    assertEquals("d", text(g[0]));
    assertSame(proxy[0], g[1]);
    assertSame(proxy[0], c.getListenerWorkerThread());
    assertEquals(1, dispatched.get());
    // Under CLIENT_ACKNOWLEDGE the message stays after the listener runs and leaves only on
    // acknowledge.
    assertEquals(1, depth());
    ((Message) g[0]).acknowledge();
    assertEquals(0, depth());
  }

  @Test
  public void testTopics() throws Exception
  {
    conn.setClientID("C1");
    db.createQueue("SCOTT.T1", TEXT, true);
    Topic t = sess.getTopic("scott", "t1");
    assertFalse(t instanceof TemporaryTopic);
    AQjmsConsumer d = (AQjmsConsumer) sess.createDurableSubscriber(t, "S1", null, true);
    db.addSubscriber("SCOTT.T1", "S2");
    AQjmsConsumer r = (AQjmsConsumer) sess.createTopicReceiver(t, "S2", null);
    put("T1", "a", "b");
    // Both subscribers get their own a and b, in order, then nothing.
    for (AQjmsConsumer c : new AQjmsConsumer[] {d, r})
    {
      assertEquals("a", text(c.receiveNoWait()));
      assertEquals("b", text(c.receiveNoWait()));
      assertNull(c.receiveNoWait());
    }
    assertSame(t, d.getTopic());
    assertTrue(d.getNoLocal());
    // Error 107 marks calls that do not fit the consumer kind: getQueue on a subscriber, and
    // getTopic or getNoLocal on a receiver.
    fails("107", d::getQueue);
    AQjmsConsumer q = queue("Q1", TEXT);
    assertEquals("Q1", ((AQjmsDestination) q.getQueue()).getQueueName());
    assertFalse(q.getQueue() instanceof TemporaryQueue);
    fails("107", q::getTopic);
    fails("107", q::getNoLocal);
    fails("116", () -> sess.createTopicReceiver(t, null, null));
    // S1 is active for C1 until its subscriber closes.
    fails("234", () -> sess.createDurableSubscriber(t, "S1"));
    d.close();
    // Resubscribing after close succeeds, so 234 came from the open subscriber.
    sess.createDurableSubscriber(t, "S1").close();
  }

  @Test
  public void testAcknowledgeAndTransactions() throws Exception
  {
    db.createQueue("SCOTT.Q1", TEXT, false);
    put("Q1", "a", "b", "c");
    // Receiving with the default session and with DUPS_OK removes each message at once: depth goes
    // 3, 2, 1.
    assertEquals("a", text(receiver(sess).receiveNoWait()));
    assertEquals(2, depth());
    AQjmsSession dups = conn.createSession(false, Session.DUPS_OK_ACKNOWLEDGE);
    assertEquals("b", text(receiver(dups).receiveNoWait()));
    assertEquals(1, depth());

    // Transacted: c stays counted after receive, and rollback returns it flagged redelivered; only
    // commit removes it.
    AQjmsSession ts = conn.createSession(true, 0);
    MessageConsumer tr = receiver(ts);
    Message m = tr.receiveNoWait();
    assertEquals("c", text(m));
    assertFalse(m.getJMSRedelivered());
    assertEquals(1, depth());
    ts.rollback();
    m = tr.receiveNoWait();
    assertEquals("c", text(m));
    assertTrue(m.getJMSRedelivered());
    ts.commit();
    assertEquals(0, depth());

    put("Q1", "d", "e");
    AQjmsSession cs = conn.createSession(false, Session.CLIENT_ACKNOWLEDGE);
    MessageConsumer cr = receiver(cs);
    assertEquals("d", text(cr.receiveNoWait()));
    assertEquals("e", text(cr.receiveNoWait()));
    assertEquals(2, depth());
    // recover makes d next again; acknowledging it leaves depth 1.
    cs.recover();
    m = cr.receiveNoWait();
    assertEquals("d", text(m));
    m.acknowledge();
    assertEquals(1, depth());

    // a user-type message acknowledges its session too
    db.createQueue("SCOTT.U", "SCOTT.POINT", false);
    db.enqueue("SCOTT.U", new STRUCT("SCOTT.POINT", new Object[] {1}));
    db.enqueue("SCOTT.U", new STRUCT("SCOTT.POINT", new Object[] {2}));
    MessageConsumer ur = cs.createReceiver(cs.getQueue("scott", "u"), null, ReceiveTest.OD);
    ur.receiveNoWait();
    ur.receiveNoWait().acknowledge();
    cs.recover();
    assertEquals(0, db.depth("SCOTT.U"));
    assertNull(ur.receiveNoWait());
  }

  @Test
  public void testClose() throws Exception
  {
    AQjmsConsumer r = queue("Q1", TEXT);
    FutureTask<Message> f = new FutureTask<>(r::receive);
    Thread th = new Thread(f);
    th.start();
    for (int i = 0; th.getState() != Thread.State.TIMED_WAITING && i < 300; i++)
      Thread.sleep(10);
    long t0 = System.currentTimeMillis();
    r.close();
    assertNull(f.get(2, TimeUnit.SECONDS));
    assertTrue("the receive was not cancelled", System.currentTimeMillis() - t0 < 2000);
    // After close, both calls fail with 131 as javax.jms.IllegalStateException.
    assertTrue(fails("131", r::receiveNoWait) instanceof IllegalStateException);
    assertTrue(fails("131", () -> { r.setMessageListener(null); return null; })
               instanceof IllegalStateException);

    AQjmsConnection c2 = new AQjmsConnection(url, "scott", "tiger");
    AQjmsSession s2 = c2.createSession(false, Session.AUTO_ACKNOWLEDGE);
    AQjmsDestination.Temporary tq = sess.createTemporaryQueue(), tt = sess.createTemporaryTopic();
    assertTrue(tq instanceof TemporaryQueue && tt instanceof TemporaryTopic);
    // Another connection's session may not consume from this session's temporary destinations
    // (231).
    fails("231", () -> s2.createReceiver(tq));
    fails("231", () -> s2.createDurableSubscriber(tt, "S1"));
    c2.close();
    tt.delete();
    MessageConsumer c = sess.createReceiver(tq);
    // Deleting while a consumer is open fails with 232; once deleted, the name no longer resolves
    // (202).
    fails("232", () -> { tq.delete(); return null; });
    c.close();
    tq.delete();
    fails("202", () -> sess.getQueue("scott", tq.getQueueName()));
  }

  @Test
  public void testXmlReceive() throws Exception
  {
    AQjmsConsumer r = queue("Q1", "SYS.AQ$_JMS_OBJECT_MESSAGE");
    ArrayList<String> o = new ArrayList<>(Arrays.asList("x", "y"));
    db.enqueue("SCOTT.Q1", Payloads.object(o, true));
    r.setXmlReceive(true);
    assertEquals(o, ((ObjectMessage) r.receiveNoWait()).getObject());
  }
}
