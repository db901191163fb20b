/*
 * Gives each session its own database connection with auto-commit off, so every dequeue its
 * consumers make stays in one database transaction until commit, a client acknowledge or a
 * rollback ends it. The session looks up destinations in the queues table, creates temporary
 * queues, and builds consumers, which it tracks for rollback and close. Consumers prepare their
 * dequeue statements through it, and the newest statement is recorded so another thread can cancel
 * a blocked receive. Close shuts the consumers first, then rolls back and closes the connection.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

import oracle.jdbc.OracleCallableStatement;

/**
 * A JMS session: its own database connection (auto-commit off), whose transaction holds the
 * session's dequeues until commit, acknowledge or rollback.
 */
public class AQjmsSession
{
  /**
   * Both call strings are built once per class. The dequeue call gets 31 markers and the array
   * dequeue call 15, matching the binds the consumers make.
   */
  private static final String DEQ_SQL = callSql("jms_dequeue", 31);
  private static final String ARRAY_DEQ_SQL = callSql("jms_array_dequeue", 15);
  /**
   * Shared by all sessions and incremented under the class lock, so temporary names created in one
   * JVM get distinct counters.
   */
  private static int tempCount;

  final AQjmsConnection jms_conn;
  final long oci_aq_cntxt = 0;
  boolean wlsXaTopicNextDisabled;

  private final Connection dbConn;
  private final int ackMode;
  private final List<AQjmsConsumer> consumers = new Vector<AQjmsConsumer>();
  /**
   * The last statement handed out for a dequeue. It is volatile because cancelBlockingReceive
   * reads it from another thread while a receive is blocked.
   */
  private volatile OracleCallableStatement curStmt;
  private volatile boolean closed;
  /**
   * Read and written only inside the synchronized diffSubName.
   */
  private String lastSubName;

  AQjmsSession(AQjmsConnection conn, boolean transacted, int ackMode) throws JMSException
  {
    jms_conn = conn;
    // A transacted session ignores the requested mode and reports SESSION_TRANSACTED.
    this.ackMode = transacted ? Session.SESSION_TRANSACTED : ackMode;
    Connection c = null;
    try
    {
      c = conn.openDBConnection();
      // Turning auto-commit off keeps dequeued messages uncommitted until commit, acknowledge or
      // rollback.
      c.setAutoCommit(false);
    }
    catch (SQLException e)
    {
      AQjmsError.throwEx(112, e);
    }
    dbConn = c;
  }

  private static String callSql(String proc, int marks)
  {
    // For proc "p" and 3 marks this builds "{call p(?,?,?)}"; 0 marks gives "{call p()}".
    StringBuilder b = new StringBuilder("{call ").append(proc).append('(');
    for (int i = 0; i < marks; i++)
      b.append(i == 0 ? "?" : ",?");
    return b.append(")}").toString();
  }

  private void check() throws JMSException
  {
    if (closed)
      AQjmsError.throwIllegalStateEx(131, "Session");
  }

  // ---- destinations

  public Queue getQueue(String owner, String name) throws JMSException
  {
    return lookup(owner, name, false);
  }

  public Topic getTopic(String owner, String name) throws JMSException
  {
    return lookup(owner, name, true);
  }

  private AQjmsDestination lookup(String owner, String name, boolean topic) throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsSession.lookup", "entry");
    check();
    String type = null;
    try
    {
      // Owner and name are compared in upper case, and the same upper-cased forms name the
      // returned destination, so "scott" and "SCOTT" find the same queue.
      type = AQjmsUtil.queryString(dbConn,
        "SELECT payload_type FROM queues WHERE owner = ? AND name = ?",
        owner.toUpperCase(), name.toUpperCase());
    }
    catch (SQLException e)
    {
      AQjmsError.throwEx(120, e);
    }
    // When no row is found, the missing queue is reported as an invalid destination rather than as
    // an SQL error.
    if (type == null)
      AQjmsError.throwInvalidDestEx(202);
    AQjmsOracleDebug.trace(4, "AQjmsSession.lookup", "exit");
    return new AQjmsDestination(owner.toUpperCase(), name.toUpperCase(), type, topic, jms_conn);
  }

  public AQjmsDestination.Temporary createTemporaryQueue() throws JMSException
  {
    return createTemp(false);
  }

  public AQjmsDestination.Temporary createTemporaryTopic() throws JMSException
  {
    return createTemp(true);
  }

  private AQjmsDestination.Temporary createTemp(boolean topic) throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsSession.createTemp", "entry");
    check();
    int n;
    synchronized (AQjmsSession.class)
    {
      // The counter together with the nanoTime hex keeps names apart; the third temporary
      // destination in this JVM ends in "_3".
      n = ++tempCount;
    }
    // Temporary destinations belong to the connection's user and always use the
    // SYS.AQ$_JMS_MESSAGE payload type. create_queue receives 1 for a topic and 0 for a queue.
    AQjmsDestination.Temporary d = new AQjmsDestination.Temporary(jms_conn.user.toUpperCase(),
      "JMS_TEMP_" + Long.toHexString(System.nanoTime()) + "_" + n, "SYS.AQ$_JMS_MESSAGE", topic,
      jms_conn);
    try
    {
      AQjmsUtil.call(dbConn, "{call create_queue(?, ?, ?)}", d.getCompleteName(), d.getAdtType(),
                     topic ? 1 : 0);
    }
    catch (SQLException e)
    {
      AQjmsError.throwEx(120, e);
    }
    AQjmsOracleDebug.trace(4, "AQjmsSession.createTemp", "exit");
    return d;
  }

  // ---- consumers

  private AQjmsSelector selector(String sel)
  {
    // A null or blank selector means no selector at all, so the consumer receives null instead of
    // an AQjmsSelector.
    return sel == null || sel.trim().length() == 0 ? null
      : new AQjmsSelector(sel, 10, 0, is82compatible(), getCompliant());
  }

  public AQjmsQueueReceiver createReceiver(Queue queue) throws JMSException
  {
    return createReceiver(queue, null, null);
  }

  public AQjmsQueueReceiver createReceiver(Queue queue, String selector) throws JMSException
  {
    return createReceiver(queue, selector, null);
  }

  /** factory: a CustomDatumFactory or ORADataFactory for a queue of a user object type. */
  public AQjmsQueueReceiver createReceiver(Queue queue, String selector, Object factory)
    throws JMSException
  {
    check();
    // Queue receivers pass 10 where topic consumers pass 20, and they carry no subscriber name.
    return new AQjmsConsumer(this, queue, 10, 3, null, factory, selector(selector), null);
  }

  public AQjmsTopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException
  {
    return createDurableSubscriber(topic, name, null, false, null);
  }

  public AQjmsTopicSubscriber createDurableSubscriber(Topic topic, String name, Object factory)
    throws JMSException
  {
    return createDurableSubscriber(topic, name, null, false, factory);
  }

  public AQjmsTopicSubscriber createDurableSubscriber(Topic topic, String name, String selector,
                                                      boolean noLocal) throws JMSException
  {
    return createDurableSubscriber(topic, name, selector, noLocal, null);
  }

  /** Adds the subscriber to the topic if missing and marks it active for the client id. */
  public AQjmsTopicSubscriber createDurableSubscriber(Topic topic, String name, String selector,
                                                      boolean noLocal, Object factory)
    throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsSession.createDurableSubscriber", "entry");
    check();
    String clientId = jms_conn.getClientIDForce();
    boolean track = clientId != null && name != null;
    // The client subscriber is marked active before any database call. Both failure paths below
    // deactivate it again, so a failed create leaves no active entry.
    if (track)
      AQjmsClientSubscriberMap.activateClientSubscriber(clientId, name);
    try
    {
      // The subscriber is added only for AQjmsDestination topics and only when a name is given.
      if (name != null && topic instanceof AQjmsDestination)
        AQjmsUtil.call(dbConn, "{call add_subscriber(?, ?)}",
                       ((AQjmsDestination) topic).getCompleteName(), name);
      AQjmsConsumer c = new AQjmsConsumer(this, topic, 20, 3, name, factory, selector(selector),
                                          null, noLocal);
      AQjmsOracleDebug.trace(4, "AQjmsSession.createDurableSubscriber", "exit");
      return c;
    }
    catch (SQLException e)
    {
      if (track)
        AQjmsClientSubscriberMap.deactivateClientSubscriber(clientId, name);
      AQjmsError.throwEx(120, e);
      return null;
    }
    catch (JMSException e)
    {
      if (track)
        AQjmsClientSubscriberMap.deactivateClientSubscriber(clientId, name);
      throw e;
    }
  }

  public AQjmsTopicReceiver createTopicReceiver(Topic topic, String name, String selector)
    throws JMSException
  {
    return createTopicReceiver(topic, name, selector, null);
  }

  /** A receiver for an existing subscriber of the topic. */
  public AQjmsTopicReceiver createTopicReceiver(Topic topic, String name, String selector,
                                                Object factory) throws JMSException
  {
    check();
    // Built like a durable subscriber but marked not durable. No subscriber is added and no client
    // mapping is made, so the name must already be subscribed to the topic.
    AQjmsConsumer c = new AQjmsConsumer(this, topic, 20, 3, name, factory, selector(selector), null);
    c.setDurable(false);
    return c;
  }

  void attach(AQjmsConsumer c) throws JMSException
  {
    check();
    // New consumers are refused once the session is closed.
    consumers.add(c);
  }

  void removeConsumer(AQjmsConsumer c)
  {
    consumers.remove(c);
  }

  // ---- transactions and acknowledgement

  public int getAcknowledgeMode()
  {
    return ackMode;
  }

  public void commit() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsSession.commit", "entry");
    check();
    commitNoCheck();
    AQjmsOracleDebug.trace(4, "AQjmsSession.commit", "exit");
  }

  /**
   * Commits without the closed check, which callers do themselves. A failed commit is reported as
   * JMS error 120.
   */
  void commitNoCheck() throws JMSException
  {
    try
    {
      dbConn.commit();
    }
    catch (SQLException e)
    {
      AQjmsError.throwEx(120, e);
    }
  }

  /** Called by Message.acknowledge(): commits the dequeues in CLIENT_ACKNOWLEDGE mode. */
  void acknowledge() throws JMSException
  {
    // In every other mode acknowledge returns at once, without checking closed or committing.
    if (ackMode == Session.CLIENT_ACKNOWLEDGE)
    {
      check();
      commitNoCheck();
    }
  }

  /** Rolls back the dequeues; the consumers start again from the first message. */
  public void rollback() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsSession.rollback", "entry");
    check();
    try
    {
      dbConn.rollback();
    }
    catch (SQLException e)
    {
      AQjmsError.throwEx(120, e);
    }
    // Iterates over a copy so a consumer may leave the list during restart. After the rollback,
    // each consumer begins again from the first message.
    for (AQjmsConsumer c : new ArrayList<AQjmsConsumer>(consumers))
      c.restart();
    AQjmsOracleDebug.trace(4, "AQjmsSession.rollback", "exit");
  }

  public void recover() throws JMSException
  {
    // Recover takes the same path as rollback: it undoes uncommitted dequeues and restarts every
    // consumer.
    rollback();
  }

  /** Closes the consumers, rolls back what is not committed and closes the database connection. */
  public void close() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsSession.close", "entry");
    // The closed check makes a second close return at once.
    if (closed)
      return;
    // Consumers are closed over a copy of the list, before the session is marked closed and
    // removed from its connection.
    for (AQjmsConsumer c : new ArrayList<AQjmsConsumer>(consumers))
      c.close();
    closed = true;
    jms_conn.removeSession(this);
    try
    {
      // Rolling back before closing undoes uncommitted dequeues explicitly rather than leaving
      // them to the driver's close.
      dbConn.rollback();
      dbConn.close();
    }
    catch (SQLException e)
    {
      AQjmsError.throwEx(120, e);
    }
    AQjmsOracleDebug.trace(4, "AQjmsSession.close", "exit");
  }

  // ---- what the consumer asks of its session

  AQjmsConnection getJmsConnection() throws JMSException
  {
    check();
    return jms_conn;
  }

  Connection getDBConnection()
  {
    return dbConn;
  }

  Map<String, Class<?>> getTypeMap() throws JMSException
  {
    try
    {
      return dbConn.getTypeMap();
    }
    catch (SQLException e)
    {
      AQjmsError.throwEx(120, e);
      return null;
    }
  }

  OracleCallableStatement getDequeueStmt() throws SQLException
  {
    // Each call prepares a new statement and records it as current so cancelBlockingReceive can
    // reach it. The caller releases it through destroyStmt.
    return curStmt = (OracleCallableStatement) dbConn.prepareCall(DEQ_SQL);
  }

  OracleCallableStatement getArrayDequeueStmt(String payloadType) throws SQLException
  {
    // payloadType is not used; every array dequeue uses the same call.
    return curStmt = (OracleCallableStatement) dbConn.prepareCall(ARRAY_DEQ_SQL);
  }

  void destroyStmt(OracleCallableStatement stmt)
  {
    if (stmt == null)
      return;
    // The current statement is cleared only when it is this one, so releasing an older statement
    // does not hide a newer receive from cancellation.
    if (curStmt == stmt)
      curStmt = null;
    try
    {
      stmt.close();
    }
    catch (SQLException e)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsSession.destroyStmt", e);
    }
  }

  /** Cancels the dequeue statement in progress (called from another thread on close). */
  void cancelBlockingReceive()
  {
    // The volatile field is read once, so a destroyStmt that sets it to null at the same moment
    // cannot cause a null dereference between the check and the cancel.
    OracleCallableStatement s = curStmt;
    if (s != null)
    {
      try
      {
        s.cancel();
      }
      catch (SQLException e)
      {
        AQjmsOracleDebug.traceEx(3, "AQjmsSession.cancelBlockingReceive", e);
      }
    }
  }

  /** True when a topic receive is for another subscriber than the last one. */
  synchronized boolean diffSubName(String name)
  {
    // The sequence A, A, B, null, null gives true, false, true, true, false, since the first call
    // compares against a null last name.
    boolean diff = name == null ? lastSubName != null : !name.equals(lastSubName);
    lastSubName = name;
    return diff;
  }

  public MessageListener getMessageListener()
  {
    return null;
  }

  String getDriver()
  {
    // Takes the third colon-separated part of the URL: "jdbc:oracle:thin:@h" gives "thin".
    return jms_conn.url.split(":")[2];
  }

  long getCloseCheckInterval()
  {
    return 5;
  }

  boolean getCompliant()
  {
    return true;
  }

  boolean is82compatible()
  {
    return true;
  }

  boolean is102compatible()
  {
    return true;
  }

  /**
   * These settings are fixed: no dequeue statement caching, no OCI context or handles, and never
   * in a global transaction. checkForGlobalTxn does nothing.
   */
  boolean isDeqStmtCachingEnabled()
  {
    return false;
  }

  boolean hasOciAQContext()
  {
    return false;
  }

  long[] getOCIHandles()
  {
    return null;
  }

  boolean isInGlobalTransaction()
  {
    return false;
  }

  void checkForGlobalTxn()
  {
  }
}
