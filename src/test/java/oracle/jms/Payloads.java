/*
 * Assembles the STRUCT forms of JMS payloads: a header holding typed user properties, then for
 * each message type a body placed in an inline field or a LOB field by its size. Map, stream and
 * object bodies are serialized through AQjmsMessage.serialize, and object bodies may be written as
 * java.beans XML instead. gen builds the generic AQ$_JMS_MESSAGE form, and signature the signature
 * struct passed in enqueue Props.
 */
package oracle.jms;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

/** Builds JMS payload STRUCTs in the form the message classes read, for tests and the example. */
public final class Payloads
{
  /**
   * A value's position in this list plus one is the type code stored with each user property:
   * Boolean 1 up to String 8, and 0 for any other class.
   */
  private static final List<Class<?>> TYPES = Arrays.asList(Boolean.class, Byte.class, Short.class,
    Integer.class, Long.class, Float.class, Double.class, String.class);

  /** An AQ$_JMS_HEADER with the given user properties (null: none). */
  public static STRUCT header(Map<String, Object> props)
  {
    ARRAY a = null;
    if (props != null)
    {
      List<STRUCT> p = new ArrayList<>();
      for (Map.Entry<String, Object> e : props.entrySet())
      {
        Object v = e.getValue();
        boolean s = v instanceof String;
        // Strings take kind 1 and the string slot; every other value takes kind 2 and the numeric
        // slot, with a Boolean stored as 1 or 0, so "i" = 5 becomes {"i", 2, null, 5, 4}.
        Object num = v instanceof Boolean ? ((Boolean) v ? 1 : 0) : s ? null : v;
        p.add(new STRUCT("SYS.AQ$_JMS_USERPROPERTY", new Object[] {e.getKey(), s ? 1 : 2,
          s ? v : null, num, TYPES.indexOf(v.getClass()) + 1}));
      }
      a = new ARRAY("SYS.AQ$_JMS_USERPROPARRAY", p.toArray(new STRUCT[0]));
    }
    // Only the last of the seven header attributes, the user property array, is filled; a null map
    // leaves it null too.
    return new STRUCT("SYS.AQ$_JMS_HEADER", new Object[] {null, null, null, null, null, null, a});
  }

  /** A text payload; texts over 4000 characters go to text_lob. */
  public static STRUCT text(String text, Map<String, Object> props)
  {
    // The length is the character count; a null text gives length 0 with both text fields null.
    boolean lob = text != null && text.length() > 4000;
    return new STRUCT("SYS.AQ$_JMS_TEXT_MESSAGE", new Object[] {header(props),
      text == null ? 0 : text.length(), lob ? null : text, lob ? text : null});
  }

  public static STRUCT bytes(byte[] b)
  {
    return body("SYS.AQ$_JMS_BYTES_MESSAGE", b);
  }

  public static STRUCT map(Map<String, Object> m)
  {
    return body("SYS.AQ$_JMS_MAP_MESSAGE", ser(new HashMap<>(m)));
  }

  public static STRUCT stream(List<Object> values)
  {
    return body("SYS.AQ$_JMS_STREAM_MESSAGE", ser(new ArrayList<>(values)));
  }

  /** An object payload, serialized or (asXml) in java.beans XML form. */
  public static STRUCT object(Serializable o, boolean asXml)
  {
    if (!asXml)
      return body("SYS.AQ$_JMS_OBJECT_MESSAGE", ser(o));
    // XMLEncoder writes its closing element on close, so the bytes are taken only after the try
    // block has closed it.
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try (XMLEncoder e = new XMLEncoder(b))
    {
      e.writeObject(o);
    }
    return body("SYS.AQ$_JMS_OBJECT_MESSAGE", b.toByteArray());
  }

  /**
   * A generic AQ$_JMS_MESSAGE of the given type (0 text, 1 bytes, 2 stream, 3 map, 4 object):
   * body is the String (0), the byte[] (1), or the List, Map or object to serialize.
   */
  public static STRUCT gen(int messageType, Object body)
  {
    // Type 0 stores the String in the text slot and type 1 the byte array as given; any other
    // type, even an unknown one such as 7, serializes the body, first copying a Map into a HashMap
    // or a List into an ArrayList so the serialized class is always one of those.
    String t = messageType == 0 ? (String) body : null;
    byte[] b = messageType == 0 ? null : messageType == 1 ? (byte[]) body
      : ser(body instanceof Map ? new HashMap<>((Map<?, ?>) body)
      : body instanceof List ? new ArrayList<>((List<?>) body) : body);
    return new STRUCT("SYS.AQ$_JMS_MESSAGE", new Object[] {header(null), null, messageType,
      t == null ? 0 : t.length(), b == null ? 0 : b.length, t, b, null, null});
  }

  /** An AQ$_SIG_PROP(signature, algorithm). */
  public static STRUCT signature(byte[] sig, String algorithm)
  {
    return new STRUCT("SYS.AQ$_SIG_PROP", new Object[] {sig, algorithm});
  }

  private static STRUCT body(String type, byte[] b)
  {
    // Bodies over 2000 bytes go to the fourth, LOB attribute; a null array gives length 0 with
    // both slots null.
    boolean lob = b != null && b.length > 2000;
    return new STRUCT(type, new Object[] {header(null), b == null ? 0 : b.length,
      lob ? null : b, lob ? b : null});
  }

  private static byte[] ser(Object o)
  {
    try
    {
      return AQjmsMessage.serialize(o);
    }
    catch (javax.jms.JMSException e)
    {
      // Wraps the checked JMSException so the builders need no throws clause.
      throw new IllegalArgumentException(e);
    }
  }
}
