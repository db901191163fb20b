/*
 * Holds a received message's JMS header fields, user properties and queue fields, filled by
 * package setters after construction, plus the machinery the typed messages share. convert and
 * rank define one type numbering, 0 boolean up to 9 byte[], used by property getters, map getters
 * and BytesMessage.writeObject; serialize and deserialize carry map bodies. checkRead and
 * checkWrite guard bodies through the readOnly flag that setAccessMode, clearBody and the
 * subclasses move.
 */
package oracle.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import oracle.jdbc.util.RepConversion;
import oracle.sql.STRUCT;

/**
 * A JMS message received from a database queue: the JMS header, the user properties and the
 * queue's own fields. The typed messages add their bodies.
 */
public class AQjmsMessage implements Message
{
  AQjmsSession session;
  AQjmsMessageHeaderExt hdr;
  /**
   * User properties by name; replaced whole by setPropertiesHashtable and clearProperties, edited
   * by setObjectProperty.
   */
  Hashtable<String, Object> props = new Hashtable<>();
  /**
   * When true, setObjectProperty refuses; only clearProperties and setPropReadOnly clear it.
   */
  boolean propReadOnly;
  /**
   * The body's mode: true allows reads only, false writes only.
   */
  boolean readOnly;

  String messageId;
  long timestamp;
  String correlationId;
  Destination replyTo;
  Destination destination;
  /**
   * Defaults until the consumer sets the real values: persistent delivery and the JMS default
   * priority 4.
   */
  int deliveryMode = DeliveryMode.PERSISTENT;
  boolean redelivered;
  String type;
  long expiration;
  int priority = Message.DEFAULT_PRIORITY;

  long enqueueTime;
  int state;
  int delay;
  int attempts;
  String exceptionQueue;
  AQjmsAgent senderId;
  byte[] originalMessageId;
  long receiveTime;
  AQjmsSignature signature;
  boolean headerOnly;

  AQjmsMessage(AQjmsSession session, AQjmsMessageHeaderExt hdr)
  {
    this.session = session;
    this.hdr = hdr;
    // A null header, as for user object payloads, leaves type and reply-to null.
    if (hdr != null)
    {
      type = hdr.type;
      replyTo = hdr.replyTo;
    }
  }

  /** A plain message with the header fields, properties and session of m, without its body. */
  AQjmsMessage(AQjmsMessage m)
  {
    // The properties table is new, so edits on the copy do not reach m, while the header, sender,
    // signature and original id array are the same objects; readOnly and headerOnly are not
    // copied, so the copy's body starts writable.
    this(m.session, m.hdr);
    props = new Hashtable<>(m.props);
    propReadOnly = m.propReadOnly;
    messageId = m.messageId;
    timestamp = m.timestamp;
    correlationId = m.correlationId;
    replyTo = m.replyTo;
    destination = m.destination;
    deliveryMode = m.deliveryMode;
    redelivered = m.redelivered;
    type = m.type;
    expiration = m.expiration;
    priority = m.priority;
    enqueueTime = m.enqueueTime;
    state = m.state;
    delay = m.delay;
    attempts = m.attempts;
    exceptionQueue = m.exceptionQueue;
    senderId = m.senderId;
    originalMessageId = m.originalMessageId;
    receiveTime = m.receiveTime;
    signature = m.signature;
  }

  /** Maps a database priority (smaller is more urgent) to the JMS range 0..9. */
  static int toJMSPriority(int aq)
  {
    // Clamps out-of-range values: 1 gives 8, 5 gives 4, -3 gives 9 and 12 gives 0.
    return aq <= 0 ? 9 : aq >= 9 ? 0 : 9 - aq;
  }

  /** Name to typed Java value for each user property of the list. */
  static Hashtable<String, Object> convertPropertyListToHashtable(AQjmsPropertyList plist)
  {
    AQjmsOracleDebug.trace(4, "AQjmsMessage.convertPropertyListToHashtable", "entry");
    Hashtable<String, Object> h = new Hashtable<>();
    for (Object o : plist.items)
    {
      // Attribute 1 equal to 1 selects attribute 2 as the value, otherwise attribute 3; null
      // values are left out, and attribute 4 picks the Java type.
      Object[] a = ((STRUCT) o).getAttributes();
      Object v = ((Number) a[1]).intValue() == 1 ? a[2] : a[3];
      if (v == null)
        continue;
      // Codes 1 to 7 need a Number value; code 1 turns any nonzero number into true, and any other
      // code keeps the value's string form.
      Number n = v instanceof Number ? (Number) v : null;
      switch (((Number) a[4]).intValue())
      {
        case 1: v = n.intValue() != 0; break;
        case 2: v = n.byteValue(); break;
        case 3: v = n.shortValue(); break;
        case 4: v = n.intValue(); break;
        case 5: v = n.longValue(); break;
        case 6: v = n.floatValue(); break;
        case 7: v = n.doubleValue(); break;
        default: v = v.toString();
      }
      // A name that appears twice keeps its last value.
      h.put((String) a[0], v);
    }
    AQjmsOracleDebug.trace(4, "AQjmsMessage.convertPropertyListToHashtable", "exit");
    return h;
  }

  /**
   * v converted by the JMS rules to type t: 0 boolean, 1 byte, 2 short, 3 int, 4 long, 5 float,
   * 6 double, 7 String, 8 char, 9 byte[].
   */
  static Object convert(Object v, int t) throws JMSException
  {
    // A null or String value is parsed by the target type's valueOf: "42" read as int gives 42,
    // and null read as boolean gives false; null read as String or byte[] gives null.
    if (v == null || v instanceof String)
    {
      String s = (String) v;
      switch (t)
      {
        case 0: return Boolean.valueOf(s);
        case 1: return Byte.valueOf(s);
        case 2: return Short.valueOf(s);
        case 3: return Integer.valueOf(s);
        case 4: return Long.valueOf(s);
        case 5: return Float.valueOf(s);
        case 6: return Double.valueOf(s);
        case 7: return s;
        // A non-null string cannot become char or byte[], so those cases fall through to the
        // MessageFormatException below.
        case 8: if (s == null) throw new NullPointerException("null read as char"); break;
        default: if (s == null) return null;
      }
    }
    else
    {
      int r = rank(v);
      // Same type returns the value itself; any type but byte[] can be read as String through
      // toString.
      if (t == r)
        return v;
      if (t == 7 && r != 9)
        return v.toString();
      // Only widening among byte, short, int and long is allowed: a Byte 5 read as long goes
      // through longValue and comes back as 5L, while an Integer read as short fails.
      if (r >= 1 && r < t && t <= 4)
      {
        long n = ((Number) v).longValue();
        return t == 2 ? (Object) (short) n : t == 3 ? (Object) (int) n : (Object) n;
      }
      // Float to double is the one floating widening; numbers never convert to boolean or char.
      if (r == 5 && t == 6)
        return ((Float) v).doubleValue();
    }
    throw new MessageFormatException("cannot convert " + v.getClass().getName() + " to type " + t);
  }

  /** The convert() type number of a value, -1 for a type JMS does not allow. */
  static int rank(Object v)
  {
    // The array order is the type numbering, so reordering it changes convert, writeObject and
    // setObjectProperty; null matches nothing and gives -1.
    Class<?>[] c = {Boolean.class, Byte.class, Short.class, Integer.class, Long.class, Float.class,
                    Double.class, String.class, Character.class, byte[].class};
    for (int i = 0; i < c.length; i++)
      if (c[i].isInstance(v))
        return i;
    return -1;
  }

  /**
   * Java serialization of the whole object graph; any failure, such as a non-serializable member,
   * comes back as MessageFormatException.
   */
  static byte[] serialize(Object o) throws JMSException
  {
    try
    {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(b);
      out.writeObject(o);
      // Closing flushes the stream's buffered data before the bytes are taken.
      out.close();
      return b.toByteArray();
    }
    catch (Exception e)
    {
      throw formatEx(e);
    }
  }

  static Object deserialize(byte[] b) throws JMSException
  {
    // The stream is closed by try-with-resources; a class that cannot be found here also ends as
    // MessageFormatException.
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b)))
    {
      return in.readObject();
    }
    catch (Exception e)
    {
      throw formatEx(e);
    }
  }

  static MessageFormatException formatEx(Exception e)
  {
    // The original is both the JMS linked exception and the Java cause, so callers using either
    // API see it.
    MessageFormatException m = new MessageFormatException(e.toString());
    m.setLinkedException(e);
    m.initCause(e);
    return m;
  }

  void checkRead() throws JMSException
  {
    if (!readOnly)
      throw new MessageNotReadableException("message body is write-only");
  }

  void checkWrite() throws JMSException
  {
    if (readOnly)
      throw new MessageNotWriteableException("message body is read-only");
  }

  // The queue's own fields, set by the consumer

  void setJMSMessageID(byte[] id)
  {
    // Null gives a null id; otherwise the bytes are turned to a string by RepConversion and
    // prefixed with "ID:".
    messageId = id == null ? null : "ID:" + RepConversion.bArray2String(id);
  }

  void setEnqueueTime(long t)
  {
    enqueueTime = t;
    // The enqueue time also serves as JMSTimestamp.
    timestamp = t;
  }

  void setMessageState(int s)
  {
    state = s;
  }

  void setDelay(int d)
  {
    delay = d;
  }

  void setAttempts(int a)
  {
    attempts = a;
  }

  public int getAttempts()
  {
    return attempts;
  }

  void setExceptionQueue(String q)
  {
    exceptionQueue = q;
  }

  void setSenderID(AQjmsAgent a)
  {
    senderId = a;
  }

  void setOriginalMessageId(byte[] id)
  {
    originalMessageId = id;
  }

  void setSignature(AQjmsSignature s)
  {
    signature = s;
  }

  public AQjmsSignature getSignature()
  {
    return signature;
  }

  void setReceiveTime(long t)
  {
    receiveTime = t;
  }

  void setHeaderOnly()
  {
    headerOnly = true;
  }

  void setPropReadOnly(boolean b)
  {
    propReadOnly = b;
  }

  /** 0: the body is read-only, as received, until clearBody(). */
  void setAccessMode(int m)
  {
    // Any value other than 0 makes the body writable.
    readOnly = m == 0;
  }

  AQjmsMessageHeaderExt getMessageHeaderExt()
  {
    return hdr;
  }

  boolean isJMSBody()
  {
    return true;
  }

  /** Sets the user properties; the header's user, application and group ids are added. */
  @SuppressWarnings("unchecked")
  void setPropertiesHashtable(Hashtable h)
  {
    // The given table is kept, not copied, so the header ids are put into the caller's table too;
    // null header ids are skipped.
    props = h;
    if (hdr != null)
    {
      String[] n = {"JMSXUserID", "JMSXAppID", "JMSXGroupID", "JMSXGroupSeq"};
      Object[] v = {hdr.userId, hdr.appId, hdr.groupId, hdr.groupSeq};
      for (int i = 0; i < n.length; i++)
        if (v[i] != null)
          props.put(n[i], v[i]);
    }
  }

  // javax.jms.Message

  public String getJMSMessageID()
  {
    return messageId;
  }

  public void setJMSMessageID(String id)
  {
    messageId = id;
  }

  public long getJMSTimestamp()
  {
    return timestamp;
  }

  public void setJMSTimestamp(long t)
  {
    timestamp = t;
  }

  public byte[] getJMSCorrelationIDAsBytes()
  {
    // The id is kept as a string, so getJMSCorrelationIDAsBytes gives back the same bytes only for
    // valid UTF-8 input.
    return correlationId == null ? null : correlationId.getBytes(StandardCharsets.UTF_8);
  }

  public void setJMSCorrelationIDAsBytes(byte[] id)
  {
    correlationId = id == null ? null : new String(id, StandardCharsets.UTF_8);
  }

  public void setJMSCorrelationID(String id)
  {
    correlationId = id;
  }

  public String getJMSCorrelationID()
  {
    return correlationId;
  }

  public Destination getJMSReplyTo()
  {
    return replyTo;
  }

  public void setJMSReplyTo(Destination d)
  {
    replyTo = d;
  }

  public Destination getJMSDestination()
  {
    return destination;
  }

  public void setJMSDestination(Destination d)
  {
    destination = d;
  }

  public int getJMSDeliveryMode()
  {
    return deliveryMode;
  }

  public void setJMSDeliveryMode(int m)
  {
    deliveryMode = m;
  }

  public boolean getJMSRedelivered()
  {
    return redelivered;
  }

  public void setJMSRedelivered(boolean r)
  {
    redelivered = r;
  }

  public String getJMSType()
  {
    return type;
  }

  public void setJMSType(String t)
  {
    type = t;
  }

  public long getJMSExpiration()
  {
    return expiration;
  }

  public void setJMSExpiration(long e)
  {
    expiration = e;
  }

  public int getJMSPriority()
  {
    return priority;
  }

  public void setJMSPriority(int p)
  {
    priority = p;
  }

  public void clearProperties()
  {
    props = new Hashtable<>();
    // Also makes properties writable again.
    propReadOnly = false;
  }

  public boolean propertyExists(String name)
  {
    return props.containsKey(name);
  }

  public boolean getBooleanProperty(String name) throws JMSException
  {
    // A missing property is null and converts as null: false for boolean, null for String, and an
    // exception for the numeric getters.
    return (Boolean) convert(props.get(name), 0);
  }

  public byte getByteProperty(String name) throws JMSException
  {
    return (Byte) convert(props.get(name), 1);
  }

  public short getShortProperty(String name) throws JMSException
  {
    return (Short) convert(props.get(name), 2);
  }

  public int getIntProperty(String name) throws JMSException
  {
    return (Integer) convert(props.get(name), 3);
  }

  public long getLongProperty(String name) throws JMSException
  {
    return (Long) convert(props.get(name), 4);
  }

  public float getFloatProperty(String name) throws JMSException
  {
    return (Float) convert(props.get(name), 5);
  }

  public double getDoubleProperty(String name) throws JMSException
  {
    return (Double) convert(props.get(name), 6);
  }

  public String getStringProperty(String name) throws JMSException
  {
    return (String) convert(props.get(name), 7);
  }

  public Object getObjectProperty(String name)
  {
    return props.get(name);
  }

  public Enumeration getPropertyNames()
  {
    // Enumerates the keys of the live table.
    return props.keys();
  }

  public void setBooleanProperty(String name, boolean v) throws JMSException
  {
    setObjectProperty(name, v);
  }

  public void setByteProperty(String name, byte v) throws JMSException
  {
    setObjectProperty(name, v);
  }

  public void setShortProperty(String name, short v) throws JMSException
  {
    setObjectProperty(name, v);
  }

  public void setIntProperty(String name, int v) throws JMSException
  {
    setObjectProperty(name, v);
  }

  public void setLongProperty(String name, long v) throws JMSException
  {
    setObjectProperty(name, v);
  }

  public void setFloatProperty(String name, float v) throws JMSException
  {
    setObjectProperty(name, v);
  }

  public void setDoubleProperty(String name, double v) throws JMSException
  {
    setObjectProperty(name, v);
  }

  public void setStringProperty(String name, String v) throws JMSException
  {
    setObjectProperty(name, v);
  }

  public void setObjectProperty(String name, Object v) throws JMSException
  {
    // Read-only is checked before the name, so on a read-only message every set fails the same
    // way.
    if (propReadOnly)
      throw new MessageNotWriteableException("message properties are read-only");
    if (name == null || name.isEmpty())
      throw new IllegalArgumentException("property name is null or empty");
    // Null removes the name instead of storing it; rank above 7 also rejects Character and byte[],
    // which are not property types here.
    if (v == null)
      props.remove(name);
    else if (rank(v) < 0 || rank(v) > 7)
      throw new MessageFormatException("invalid property type " + v.getClass().getName());
    else
      props.put(name, v);
  }

  /** Commits the session's receive in CLIENT_ACKNOWLEDGE mode (nothing otherwise). */
  public void acknowledge() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsMessage.acknowledge", "entry");
    // A message with no session, such as a user object message, acknowledges nothing.
    if (session != null)
      session.acknowledge();
    AQjmsOracleDebug.trace(4, "AQjmsMessage.acknowledge", "exit");
  }

  public void clearBody() throws JMSException
  {
    // Only the mode changes here; subclasses empty their own bodies after calling this, and
    // properties are untouched.
    readOnly = false;
  }
}
