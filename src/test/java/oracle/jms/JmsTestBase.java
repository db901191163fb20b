/*
 * Gives each test its own queue database and a started connection with an AUTO_ACKNOWLEDGE
 * session, opened before and closed after every test, plus a helper that creates a queue with a
 * receiver on it.
 */
package oracle.jms;

import javax.jms.Session;

import org.junit.After;
import org.junit.Before;

import oracle.jdbc.QueueDatabase;

/** A fresh stand-in database per test, with a started connection and an AUTO_ACKNOWLEDGE session. */
public abstract class JmsTestBase
{
  private static int s_count;

  protected String url;
  protected QueueDatabase db;
  protected AQjmsConnection conn;
  protected AQjmsSession sess;

  @Before
  public void open() throws Exception
  {
    // The static counter makes each test's database name unique, and the URL carries that same
    // name so the connection reaches db.
    String name = "T" + getClass().getSimpleName() + (++s_count);
    url = "jdbc:oracle:thin:@" + name;
    db = QueueDatabase.get(name);
    conn = new AQjmsConnection(url, "scott", "tiger");
    sess = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
    conn.start();
  }

  @After
  public void close() throws Exception
  {
    conn.close();
  }

  /** Creates SCOTT.<name> with this payload type and a receiver on it. */
  protected AQjmsConsumer queue(String name, String payloadType) throws Exception
  {
    // Passes false, as the tests do for plain queues; testTopics passes true when it creates a
    // topic.
    db.createQueue("SCOTT." + name, payloadType, false);
    return (AQjmsConsumer) sess.createReceiver(sess.getQueue("scott", name));
  }
}
