// Stand-in for the database's thin JDBC driver: a small working replacement for this project's
// tests and example. It serves `jdbc:oracle:thin:@NAME` from the in-memory QueueDatabase NAME and
// answers only the statements the JMS session and consumer use.
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import oracle.jdbc.QueueDatabase.Got;
import oracle.jdbc.QueueDatabase.Props;
import oracle.jdbc.QueueDatabase.Req;
import oracle.jdbc.aq.AQAgent;
import oracle.jdbc.aq.AQDequeueOptions;
import oracle.jdbc.aq.AQMessage;
import oracle.jdbc.aq.AQMessageProperties;
import oracle.sql.ANYDATA;
import oracle.sql.ARRAY;
import oracle.sql.CustomDatumFactory;
import oracle.sql.Datum;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;
import oracle.sql.TIMESTAMP;

/** The JDBC driver of the stand-in queue database. */
public final class StandInDriver implements Driver
{
  private static final String PREFIX = "jdbc:oracle:thin:@";

  static
  {
    try
    {
      DriverManager.registerDriver(new StandInDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect(String url, Properties info)
  {
    // The user and password in info are ignored, and no network is used: whatever follows the '@'
    // names an in-memory QueueDatabase. The driver's thin connection would instead reach a server
    // and log in with them.
    return acceptsURL(url) ? (Connection) new Conn(QueueDatabase.get(url.substring(PREFIX.length()))).proxy : null;
  }

  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(PREFIX);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  /**
   * These are fixed version numbers, not those of any driver release.
   */
  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }

  /** A java.sql face for a handler: call() serves the methods it knows, the rest are unsupported. */
  abstract static class Face implements InvocationHandler
  {
    final Object proxy;

    Face(Class<?> face)
    {
      proxy = Proxy.newProxyInstance(StandInDriver.class.getClassLoader(), new Class<?>[] {face}, this);
    }

    public Object invoke(Object p, Method m, Object[] a) throws Throwable
    {
      switch (m.getName())
      {
        case "equals": return p == a[0];
        case "hashCode": return System.identityHashCode(p);
        case "toString": return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(p));
      }
      return call(m.getName(), a == null ? new Object[0] : a);
    }

    abstract Object call(String name, Object[] a) throws SQLException;

    static SQLException unsupported(String name)
    {
      return new SQLFeatureNotSupportedException(name);
    }
  }

  /** A connection: its type map, its transaction, its statements and the queue dequeue. */
  static final class Conn extends Face
  {
    final QueueDatabase db;
    final QueueDatabase.Tx tx = new QueueDatabase.Tx();
    final Map<String, Class<?>> typeMap = new HashMap<>();

    Conn(QueueDatabase db)
    {
      super(OracleConnection.class);
      this.db = db;
    }

    Object call(String n, Object[] a) throws SQLException
    {
      switch (n)
      {
        case "getTypeMap": return typeMap;
        case "setAutoCommit": tx.autoCommit = (Boolean) a[0]; return null;
        case "commit": db.end(tx, true); return null;
        // Close rolls back work left uncommitted, whereas the driver's own connection commits it
        // on close when auto-commit is off.
        case "rollback": case "close": db.end(tx, false); return null;
        case "prepareStatement": case "prepareCall":
          if (a.length == 1)
            return new Stmt(this, (String) a[0]).proxy;
          break;
        case "dequeue": return dequeue((String) a[0], (AQDequeueOptions) a[1]);
      }
      throw unsupported(n);
    }

    private AQMessage dequeue(String queue, AQDequeueOptions o) throws SQLException
    {
      Req r = new Req();
      r.queue = queue;
      r.consumer = o.getConsumerName();
      r.id = o.getDequeueMessageId();
      r.corr = o.getCorrelation();
      r.cond = o.getCondition();
      r.transformation = o.getTransformation();
      r.mode = o.getDequeueMode().ordinal() + 1;
      r.nav = o.getNavigation().ordinal() + 1;
      r.vis = o.getVisibility().ordinal() + 1;
      r.delivery = o.getDeliveryFilter().ordinal() + 1;
      r.wait = o.getWait();
      Got g = db.dequeue(tx, r, 1, null).get(0);
      Props p = g.m.p;
      AQAgent sender = p.senderName == null ? null : new AQAgent(p.senderName, p.senderAddress, p.senderProtocol);
      return new AQMessage(o.getRetrieveMessageId() ? g.m.id : null,
                           new AQMessageProperties(g.m.time, p.correlation, p.priority, p.delay, p.expiration,
                                                   g.attempts, p.exceptionQueue, sender, p.originalId),
                           bind(g.payload));
    }

    /** The value as read through this connection (an ANYDATA's inner value too). */
    Datum bind(Datum d)
    {
      if (d instanceof STRUCT)
        return new STRUCT(((STRUCT) d).getSQLTypeName(), ((STRUCT) d).getAttributes(), (Connection) proxy);
      if (d instanceof ANYDATA)
        return new ANYDATA(bind(((ANYDATA) d).accessDatum()));
      return d;
    }
  }

  /** A prepared or callable statement: the two look-ups, the two dequeues and the queue calls. */
  static final class Stmt extends Face
  {
    private static final String QUEUES = "selectpayload_typefromqueueswhereowner=?andname=?";
    private static final String TRANSFORMS = "selectto_typefromtransformationswherename=?";
    final Conn c;
    final String sql;
    /**
     * Parameter indexes are used directly as array slots, so any index past 31 fails with an
     * ArrayIndexOutOfBoundsException rather than the SQLException the driver gives for a bad
     * index.
     */
    final Object[] in = new Object[32], out = new Object[32];
    final String[] outType = new String[32];
    volatile boolean cancelled;

    Stmt(Conn c, String sql)
    {
      super(OracleCallableStatement.class);
      this.c = c;
      // Statements are matched by their text with all whitespace removed and lower-cased, so only
      // the exact queries and calls in run() are served. The driver instead sends any SQL to the
      // server.
      this.sql = sql.replaceAll("\\s", "").toLowerCase();
    }

    Object call(String n, Object[] a) throws SQLException
    {
      switch (n)
      {
        case "setString": case "setBytes": case "setLong": case "setObject": case "setORAData":
          in[(Integer) a[0]] = a[1];
          return null;
        case "setNull": in[(Integer) a[0]] = null; return null;
        case "registerOutParameter":
          if (a.length == 3)
            outType[(Integer) a[0]] = (String) a[2];
          return null;
        case "execute": run(); return false;
        case "executeQuery": return run();
        case "cancel": cancelled = true; c.db.wake(); return null;
        // Closing does nothing, and the statement stays usable, whereas a closed JDBC statement
        // throws SQLException on further use.
        case "close": return null;
        case "getInt": return out(a) == null ? 0 : ((Number) out(a)).intValue();
        case "getLong": return out(a) == null ? 0L : ((Number) out(a)).longValue();
        case "getString": case "getBytes": case "getObject": case "getARRAY": return out(a);
        case "getTIMESTAMP": return out(a) == null ? null : new TIMESTAMP((Timestamp) out(a));
        case "getORAData": case "getCustomDatum":
          Datum d = (Datum) out(a);
          int type = d instanceof ARRAY ? Types.ARRAY : Types.STRUCT;
          return d == null ? null : n.equals("getORAData") ? ((ORADataFactory) a[1]).create(d, type)
                                                        : ((CustomDatumFactory) a[1]).create(d, type);
      }
      throw unsupported(n);
    }

    private Object out(Object[] a)
    {
      return out[(Integer) a[0]];
    }

    private String s(int i)
    {
      return (String) in[i];
    }

    private int i(int i)
    {
      return ((Number) in[i]).intValue();
    }

    private static String call(String name, int marks)
    {
      return "{call" + name + "(" + String.join(",", Collections.nCopies(marks, "?")) + ")}";
    }

    private ResultSet run() throws SQLException
    {
      cancelled = false;
      QueueDatabase db = c.db;
      List<String> rows = new ArrayList<>();
      if (sql.equals(QUEUES) || sql.equals(TRANSFORMS))
      {
        String t = sql.equals(QUEUES) ? db.payloadType(s(1) + "." + s(2)) : db.toType(s(1));
        if (t != null)
          rows.add(t);
      }
      else if (sql.equals(call("jms_dequeue", 31)))
        single();
      else if (sql.equals(call("jms_array_dequeue", 15)))
        array();
      else if (sql.equals(call("add_subscriber", 2)))
        db.addSubscriber(s(1), s(2));
      else if (sql.equals(call("create_queue", 3)))
        db.createQueue(s(1), s(2), i(3) != 0);
      else if (sql.equals(call("drop_queue", 1)))
        db.dropQueue(s(1));
      else
        throw new SQLException("unsupported statement: " + sql);
      return (ResultSet) new Rows(rows).proxy;
    }

    private Req req(int queue, int consumer, int mode, int nav, int vis, int wait)
    {
      Req r = new Req();
      r.queue = s(queue);
      r.consumer = s(consumer);
      r.mode = i(mode);
      r.nav = i(nav);
      r.vis = i(vis);
      r.wait = i(wait);
      return r;
    }

    /** jms_dequeue: binds as AQjmsConsumer.dequeue binds them. */
    private void single() throws SQLException
    {
      Req r = req(1, 2, 5, 6, 7, 8);
      r.id = (byte[]) in[3];
      r.corr = s(4);
      r.cond = s(26);
      r.transformation = s(29);
      r.delivery = i(30);
      Got g = c.db.dequeue(c.tx, r, 1, () -> cancelled).get(0);
      Props p = g.m.p;
      Object[] v = {g.m.time, 0, g.m.id, p.correlation, p.priority, p.delay, p.expiration, g.attempts,
                    p.exceptionQueue, null, p.senderName, p.senderAddress, p.senderProtocol, p.originalId};
      Arrays.fill(out, null);
      System.arraycopy(v, 0, out, 9, v.length);
      out[25] = c.bind(g.payload);
      out[28] = c.bind(p.signature);
    }

    /** jms_array_dequeue: binds as AQjmsConsumer.bulkDequeue binds them; persistent messages only. */
    private void array() throws SQLException
    {
      Req r = req(1, 3, 4, 5, 6, 7);
      r.corr = s(8);
      r.cond = s(9);
      r.transformation = s(11);
      r.delivery = 1;
      String type = r.transformation == null ? c.db.payloadType(r.queue) : c.db.toType(r.transformation);
      if (!(type + "S").equalsIgnoreCase(outType[13]))   // the payloads' collection type, as the server checks
        throw new SQLException("wrong type for argument 13: " + outType[13], "65000", 6550);
      List<Got> l = c.db.dequeue(c.tx, r, i(2), () -> cancelled);
      Connection conn = (Connection) c.proxy;
      int n = l.size();
      STRUCT[] props = new STRUCT[n], payloads = new STRUCT[n];
      byte[][] ids = new byte[n][];
      for (int j = 0; j < n; j++)
      {
        Got g = l.get(j);
        Props p = g.m.p;
        STRUCT sender = p.senderName == null ? null
          : new STRUCT("SYS.AQ$_AGENT", new Object[] {p.senderName, p.senderAddress, p.senderProtocol}, conn);
        props[j] = new STRUCT("SYS.AQ$_JMS_MESSAGE_PROPERTY", new Object[] {p.priority, p.delay, p.expiration,
          p.correlation, g.attempts, p.exceptionQueue, g.m.time, 0, sender, p.originalId, c.bind(p.signature)}, conn);
        payloads[j] = (STRUCT) c.bind(g.payload);
        ids[j] = g.m.id;
      }
      out[12] = new ARRAY(outType[12], props);
      out[13] = new ARRAY(outType[13], payloads);
      out[14] = new ARRAY(outType[14], ids);
      out[15] = n;
    }
  }

  /** A result set over one-column rows held in memory. */
  static final class Rows extends Face
  {
    final List<String> rows;
    int at = -1;

    Rows(List<String> rows)
    {
      super(ResultSet.class);
      this.rows = rows;
    }

    Object call(String n, Object[] a) throws SQLException
    {
      switch (n)
      {
        case "next": return ++at < rows.size();
        case "close": return null;
        case "getString": return rows.get(at);
      }
      throw unsupported(n);
    }
  }
}
