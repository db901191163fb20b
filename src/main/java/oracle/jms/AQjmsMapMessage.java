/*
 * Keeps the body as a HashMap, loaded from a Java-serialized HashMap in the payload bytes; typed
 * getters pass stored values through AQjmsMessage.convert, so a short can be read as int, long or
 * String but not as byte. Setters check write mode and the name, and byte arrays are copied on the
 * way in.
 */
package oracle.jms;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;

/** A message whose body is a map of names to primitive values, strings and byte arrays. */
public class AQjmsMapMessage extends AQjmsMessage implements MapMessage
{
  private HashMap<String, Object> map = new HashMap<>();

  AQjmsMapMessage(AQjmsSession session, AQjmsMapMessage_C p) throws JMSException
  {
    super(session, p.header);
    setBody(p.bytes);
  }

  AQjmsMapMessage(AQjmsSession session, AQjmsGenMessage_C p) throws JMSException
  {
    super(session, p.header);
    setBody(p.bytes);
  }

  @SuppressWarnings("unchecked")
  private void setBody(byte[] b) throws JMSException
  {
    // Null bytes leave the empty map; otherwise the bytes must hold a serialized HashMap, or the
    // cast fails.
    if (b != null)
      map = (HashMap<String, Object>) deserialize(b);
  }

  private Object get(String name, int t) throws JMSException
  {
    // Reads do not check the mode, and a missing name converts like a null string: getBoolean
    // gives false, getString and getBytes null, getChar a NullPointerException, and the numeric
    // getters whatever their valueOf(null) throws.
    return convert(map.get(name), t);
  }

  private void put(String name, Object v) throws JMSException
  {
    checkWrite();
    // The mode check comes first, so a read-only message refuses even a bad name with
    // MessageNotWriteableException.
    if (name == null || name.isEmpty())
      throw new IllegalArgumentException("map name is null or empty");
    map.put(name, v);
  }

  public boolean getBoolean(String name) throws JMSException
  {
    return (Boolean) get(name, 0);
  }

  public byte getByte(String name) throws JMSException
  {
    return (Byte) get(name, 1);
  }

  public short getShort(String name) throws JMSException
  {
    return (Short) get(name, 2);
  }

  public int getInt(String name) throws JMSException
  {
    // After setShort("n", (short) 7), getInt("n") gives 7 and getByte("n") throws
    // MessageFormatException, since convert only widens.
    return (Integer) get(name, 3);
  }

  public long getLong(String name) throws JMSException
  {
    return (Long) get(name, 4);
  }

  public float getFloat(String name) throws JMSException
  {
    return (Float) get(name, 5);
  }

  public double getDouble(String name) throws JMSException
  {
    return (Double) get(name, 6);
  }

  public String getString(String name) throws JMSException
  {
    return (String) get(name, 7);
  }

  public char getChar(String name) throws JMSException
  {
    return (Character) get(name, 8);
  }

  public byte[] getBytes(String name) throws JMSException
  {
    // The stored array itself is returned, so changes by the caller reach the message.
    return (byte[]) get(name, 9);
  }

  public Object getObject(String name)
  {
    return map.get(name);
  }

  public Enumeration getMapNames()
  {
    return Collections.enumeration(map.keySet());
  }

  public boolean itemExists(String name)
  {
    return map.containsKey(name);
  }

  public void setBoolean(String name, boolean v) throws JMSException
  {
    put(name, v);
  }

  public void setByte(String name, byte v) throws JMSException
  {
    put(name, v);
  }

  public void setShort(String name, short v) throws JMSException
  {
    put(name, v);
  }

  public void setChar(String name, char v) throws JMSException
  {
    put(name, v);
  }

  public void setInt(String name, int v) throws JMSException
  {
    put(name, v);
  }

  public void setLong(String name, long v) throws JMSException
  {
    put(name, v);
  }

  public void setFloat(String name, float v) throws JMSException
  {
    put(name, v);
  }

  public void setDouble(String name, double v) throws JMSException
  {
    put(name, v);
  }

  public void setString(String name, String v) throws JMSException
  {
    put(name, v);
  }

  public void setBytes(String name, byte[] v) throws JMSException
  {
    put(name, v == null ? null : v.clone());
  }

  public void setBytes(String name, byte[] v, int off, int len) throws JMSException
  {
    // copyOfRange pads with zero bytes when off+len passes v.length: 4 bytes with off 2 and len 4
    // store the last two followed by two zeros.
    put(name, Arrays.copyOfRange(v, off, off + len));
  }

  public void setObject(String name, Object v) throws JMSException
  {
    // rank() accepts Character and byte[] here besides the property types; a null is stored as a
    // null value and reads back like a missing name, though itemExists gives true.
    if (v != null && rank(v) < 0)
      throw new MessageFormatException("invalid map value type " + v.getClass().getName());
    put(name, v instanceof byte[] ? ((byte[]) v).clone() : v);
  }

  public void clearBody() throws JMSException
  {
    super.clearBody();
    map = new HashMap<>();
  }
}
