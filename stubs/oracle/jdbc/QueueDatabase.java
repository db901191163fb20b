// Stand-in for the database server's queues and their dequeue: a small in-memory replacement for
// this project's tests and example. StandInDriver serves it to JDBC; tests and the example call
// the admin methods directly to play the database's part.
package oracle.jdbc;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.jdbc.util.RepConversion;
import oracle.sql.Datum;
import oracle.sql.STRUCT;

/** An in-memory queue database; one per name, shared by every connection to that name. */
public final class QueueDatabase
{
  /** The properties of an enqueued message (copied at enqueue). */
  public static class Props implements Cloneable
  {
    public String correlation;
    public int priority = 1;
    /** Seconds after enqueue before the message is visible. */
    public int delay;
    /** Seconds after enqueue after which the message is no longer delivered; -1 none. */
    public int expiration = -1;
    public String exceptionQueue;
    public String senderName, senderAddress;
    public int senderProtocol;
    public byte[] originalId;
    public boolean buffered;
    public STRUCT signature;
    /** User properties, for dequeue conditions. */
    public Map<String, Object> properties = new HashMap<>();

    Props copy()
    {
      try
      {
        Props c = (Props) clone();
        c.properties = new HashMap<>(properties);
        return c;
      }
      catch (CloneNotSupportedException e)
      {
        throw new AssertionError(e);
      }
    }
  }

  static final class Msg
  {
    final byte[] id = new byte[16];
    final long seq;
    final Datum payload;
    final Props p;
    final Timestamp time = new Timestamp(System.currentTimeMillis());

    Msg(long seq, Datum payload, Props p)
    {
      ThreadLocalRandom.current().nextBytes(id);
      this.seq = seq;
      this.payload = payload;
      this.p = p;
    }
  }

  /** A message as one consumer (null on a single-consumer queue) sees it. */
  static final class Entry
  {
    final Q q;
    final Msg m;
    final String consumer;
    int attempts;
    Tx holder;        // the transaction that locked or removed it, until commit or rollback
    boolean removing;

    Entry(Q q, Msg m, String consumer)
    {
      this.q = q;
      this.m = m;
      this.consumer = consumer;
    }
  }

  static final class Q
  {
    final String payloadType;
    final boolean multi;
    final Set<String> subs = new HashSet<>();
    final List<Entry> entries = new ArrayList<>();   // in enqueue order

    Q(String payloadType, boolean multi)
    {
      this.payloadType = payloadType;
      this.multi = multi;
    }
  }

  /** A connection's transaction and its navigation cursors. */
  static final class Tx
  {
    boolean autoCommit = true;
    final List<Entry> held = new ArrayList<>();
    final Map<String, Long> cursor = new HashMap<>();
  }

  /** One dequeue call's arguments; mode, nav, vis and delivery use the database's numbers. */
  static final class Req
  {
    String queue, consumer, corr, cond, transformation;
    byte[] id;
    int mode, nav, vis, wait, delivery;
  }

  /** A dequeued message: the attempts before this one, the payload (transformed; null in mode 4). */
  static final class Got
  {
    final Msg m;
    final int attempts;
    final Datum payload;

    Got(Msg m, int attempts, Datum payload)
    {
      this.m = m;
      this.attempts = attempts;
      this.payload = payload;
    }
  }

  private static final Map<String, QueueDatabase> all = new ConcurrentHashMap<>();
  private final Map<String, Q> queues = new HashMap<>();
  private final Map<String, Object[]> transforms = new HashMap<>();
  private long seq;

  public static QueueDatabase get(String name)
  {
    return all.computeIfAbsent(name, n -> new QueueDatabase());
  }

  /** Creates the queue, replacing any queue of that name with an empty one. */
  public synchronized void createQueue(String completeName, String payloadType, boolean multiConsumer)
  {
    queues.put(up(completeName), new Q(payloadType, multiConsumer));
  }

  synchronized void dropQueue(String completeName)
  {
    queues.remove(up(completeName));
  }

  public synchronized void addSubscriber(String queue, String subscriber)
  {
    admin(queue).subs.add(up(subscriber));
  }

  public synchronized void registerTransformation(String name, String toType, Function<Datum, Datum> fn)
  {
    transforms.put(up(name), new Object[] {toType, fn});
  }

  public byte[] enqueue(String queue, Datum payload)
  {
    return enqueue(queue, payload, new Props());
  }

  /** Enqueues for every current subscriber (or the one consumer); returns the message id. */
  public synchronized byte[] enqueue(String queue, Datum payload, Props p)
  {
    Q q = admin(queue);
    Msg m = new Msg(++seq, payload, p.copy());
    if (q.multi)
      for (String s : q.subs)
        q.entries.add(new Entry(q, m, s));
    else
      q.entries.add(new Entry(q, m, null));
    notifyAll();
    return m.id.clone();
  }

  /** Messages not yet finally removed, over all consumers. */
  public synchronized int depth(String queue)
  {
    return (int) admin(queue).entries.stream().map(e -> e.m).distinct().count();
  }

  /** The payload type of the queue OWNER.NAME, or null. */
  synchronized String payloadType(String queue)
  {
    Q q = queues.get(up(queue));
    return q == null ? null : q.payloadType;
  }

  synchronized String toType(String transformation)
  {
    Object[] t = transforms.get(up(transformation));
    return t == null ? null : (String) t[0];
  }

  /** Commits (final removals, locks released) or rolls back (removed messages return, attempts + 1). */
  synchronized void end(Tx tx, boolean commit)
  {
    for (Entry e : tx.held)
    {
      if (e.removing && commit)
        e.q.entries.remove(e);
      else if (e.removing)
        e.attempts++;
      e.holder = null;
      e.removing = false;
    }
    tx.held.clear();
    notifyAll();
  }

  synchronized void wake()
  {
    notifyAll();
  }

  /**
   * Dequeues up to max messages (at least one), waiting r.wait seconds (-1 forever) while none
   * matches. Errors: 24010 no queue, 24047 not a subscriber, 25228 no
   * message after the wait, 1013 cancelled.
   */
  synchronized List<Got> dequeue(Tx tx, Req r, int max, BooleanSupplier cancelled) throws SQLException
  {
    Q q = queues.get(up(r.queue));
    if (q == null)
      throw err("queue does not exist: " + r.queue, 24010);
    String who = q.multi ? up(r.consumer) : null;
    if (q.multi && !q.subs.contains(who))
      throw err("not a subscriber of " + r.queue + ": " + r.consumer, 24047);
    Object[] t = r.transformation == null ? null : transforms.get(up(r.transformation));
    @SuppressWarnings("unchecked")
    Function<Datum, Datum> fn = t == null ? Function.identity() : (Function<Datum, Datum>) t[1];
    Cond c = r.cond == null ? null : new Parser(r.cond).parse();
    String key = up(r.queue) + "/" + who;
    long end = r.wait < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + r.wait * 1000L;
    List<Got> got = new ArrayList<>();
    while (true)
    {
      Entry e;
      for (int nav = r.nav; got.size() < max
           && (e = find(tx, q, who, r, c, nav == 1 ? null : tx.cursor.get(key))) != null; nav = 2)
      {
        tx.cursor.put(key, e.m.seq);
        got.add(new Got(e.m, e.attempts, r.mode == 4 ? null : fn.apply(e.m.payload)));
        take(tx, e, r);
      }
      if (!got.isEmpty())
        return got;
      if (cancelled != null && cancelled.getAsBoolean())
        throw err("user requested cancel of current operation", 1013);
      long left = end - System.currentTimeMillis();
      if (left <= 0)
        throw err("no message after the wait", 25228);
      try
      {
        wait(Math.min(left, 100));
      }
      catch (InterruptedException x)
      {
        Thread.currentThread().interrupt();
        throw err("interrupted", 1013);
      }
    }
  }

  /** The first entry after the cursor that this transaction may take with r's mode and filters. */
  private Entry find(Tx tx, Q q, String who, Req r, Cond c, Long after)
  {
    long now = System.currentTimeMillis();
    for (Entry e : q.entries)
    {
      Msg m = e.m;
      Props p = m.p;
      long t = m.time.getTime();
      // Others' uncommitted removals and locks hide a message from taking, not from browsing.
      if (Objects.equals(e.consumer, who) && (after == null || m.seq > after)
          && (e.holder == null || (e.holder == tx ? !e.removing : r.mode == 1 || r.mode == 5))
          && (p.buffered ? r.delivery != 1 : r.delivery != 2)
          && now >= t + p.delay * 1000L && (p.expiration < 0 || now < t + p.expiration * 1000L)
          && (r.id == null || Arrays.equals(r.id, m.id))
          && (r.corr == null || r.corr.equals(p.correlation))
          && (c == null || Boolean.TRUE.equals(c.test(fields(m)))))
        return e;
    }
    return null;
  }

  /** Modes 2 (lock) and 3, 4 (remove): at once with visibility 1, else in the transaction. */
  private void take(Tx tx, Entry e, Req r)
  {
    boolean now = r.vis == 1 || tx.autoCommit;
    if ((r.mode == 3 || r.mode == 4) && now)
      e.q.entries.remove(e);
    else if (r.mode >= 2 && r.mode <= 4 && !now)
    {
      if (e.holder != tx)
        tx.held.add(e);
      e.holder = tx;
      e.removing |= r.mode != 2;
    }
  }

  /** The values a condition may name: JMS header fields and the user properties. */
  private static Map<String, Object> fields(Msg m)
  {
    Map<String, Object> f = new HashMap<>(m.p.properties);
    int pr = m.p.priority;
    f.put("JMSPriority", pr <= 0 ? 9 : pr >= 9 ? 0 : 9 - pr);
    f.put("JMSCorrelationID", m.p.correlation);
    f.put("JMSMessageID", "ID:" + RepConversion.bArray2String(m.id));
    f.put("JMSTimestamp", m.time.getTime());
    return f;
  }

  private Q admin(String queue)
  {
    Q q = queues.get(up(queue));
    if (q == null)
      throw new IllegalArgumentException("queue does not exist: " + queue);
    return q;
  }

  private static String up(String s)
  {
    return s == null ? null : s.toUpperCase();
  }

  private static SQLException err(String text, int code)
  {
    return new SQLException(text, null, code);
  }

  /** A dequeue condition; null is SQL's unknown. */
  private interface Cond
  {
    Boolean test(Map<String, Object> f);
  }

  /** Reads `ident op literal` comparisons (= <> < > <= >=) joined by AND, OR, NOT and parentheses. */
  private static final class Parser
  {
    private static final Pattern TOKEN = Pattern.compile(
      "\\s*('(?:[^']|'')*'|<>|<=|>=|[=<>()]|[-+]?[0-9.]+(?:[eE][-+]?[0-9]+)?|[A-Za-z_$][\\w$.]*)");
    private static final List<String> OPS = Arrays.asList("=", "<>", "<", ">", "<=", ">=");
    private final String text;
    private final List<String> tokens = new ArrayList<>();
    private int i;

    Parser(String text) throws SQLException
    {
      this.text = text;
      String s = text.trim();
      Matcher m = TOKEN.matcher(s);
      for (int at = 0; at < s.length(); at = m.end())
      {
        if (!m.region(at, s.length()).lookingAt())
          throw bad();
        tokens.add(m.group(1));
      }
    }

    Cond parse() throws SQLException
    {
      Cond c = or();
      if (i < tokens.size())
        throw bad();
      return c;
    }

    private Cond or() throws SQLException
    {
      Cond l = and();
      while (word("OR"))
      {
        Cond a = l, b = and();
        l = f -> {
          Boolean x = a.test(f), y = b.test(f);
          return Boolean.TRUE.equals(x) || Boolean.TRUE.equals(y) ? Boolean.TRUE : x == null || y == null ? null : Boolean.FALSE;
        };
      }
      return l;
    }

    private Cond and() throws SQLException
    {
      Cond l = not();
      while (word("AND"))
      {
        Cond a = l, b = not();
        l = f -> {
          Boolean x = a.test(f), y = b.test(f);
          return Boolean.FALSE.equals(x) || Boolean.FALSE.equals(y) ? Boolean.FALSE : x == null || y == null ? null : Boolean.TRUE;
        };
      }
      return l;
    }

    private Cond not() throws SQLException
    {
      if (word("NOT"))
      {
        Cond a = not();
        return f -> {
          Boolean x = a.test(f);
          return x == null ? null : !x;
        };
      }
      if (word("("))
      {
        Cond a = or();
        if (!word(")"))
          throw bad();
        return a;
      }
      String id = next(), op = next(), lit = next();
      if (!OPS.contains(op))
        throw bad();
      Object v;
      try
      {
        v = lit.startsWith("'") ? lit.substring(1, lit.length() - 1).replace("''", "'") : (Object) Double.valueOf(lit);
      }
      catch (NumberFormatException e)
      {
        throw bad();
      }
      return f -> compare(f.get(id), op, v);
    }

    private static Boolean compare(Object x, String op, Object v)
    {
      int c;
      if (x instanceof Number && v instanceof Double)
        c = Double.compare(((Number) x).doubleValue(), (Double) v);
      else if (x instanceof String && v instanceof String)
        c = ((String) x).compareTo((String) v);
      else
        return null;
      switch (op)
      {
        case "=": return c == 0;
        case "<>": return c != 0;
        case "<": return c < 0;
        case ">": return c > 0;
        case "<=": return c <= 0;
        default: return c >= 0;
      }
    }

    private boolean word(String w)
    {
      if (i < tokens.size() && tokens.get(i).equalsIgnoreCase(w))
      {
        i++;
        return true;
      }
      return false;
    }

    private String next() throws SQLException
    {
      if (i >= tokens.size())
        throw bad();
      return tokens.get(i++);
    }

    private SQLException bad()
    {
      return new SQLException("invalid dequeue condition: " + text);
    }
  }
}
