/*
 * Holds a stream message's body as a list of field values that are written and read in order. The
 * constructors fill the list by deserializing the payload bytes. Writers append through add, and
 * readers move pos along the list through next and read. readBytes can take a byte array field in
 * pieces and keeps its progress in off. reset switches to reading from the first field, and
 * clearBody empties the list; checkRead and checkWrite guard each side.
 */
package oracle.jms;

import java.util.ArrayList;
import java.util.Arrays;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.StreamMessage;

/** A message whose body is a sequence of primitive values, strings and byte arrays. */
public class AQjmsStreamMessage extends AQjmsMessage implements StreamMessage
{
  /**
   * The fields in write order; deserialization or clearBody replaces the list as a whole.
   */
  private ArrayList<Object> list = new ArrayList<>();
  /**
   * Index of the field the next read takes.
   */
  private int pos;
  /**
   * Bytes of the current byte array field already handed out by readBytes; nonzero only while such
   * a field is part read.
   */
  private int off;

  AQjmsStreamMessage(AQjmsSession session, AQjmsStreamMessage_C p) throws JMSException
  {
    super(session, p.header);
    setBody(p.bytes);
  }

  AQjmsStreamMessage(AQjmsSession session, AQjmsGenMessage_C p) throws JMSException
  {
    super(session, p.header);
    setBody(p.bytes);
  }

  @SuppressWarnings("unchecked")
  private void setBody(byte[] b) throws JMSException
  {
    // A null payload leaves the body empty, so the first read throws MessageEOFException.
    if (b != null)
      list = (ArrayList<Object>) deserialize(b);
  }

  /** The current field; a byte array field must have been read to its end. */
  private Object next() throws JMSException
  {
    checkRead();
    if (pos >= list.size())
      throw new MessageEOFException("end of message body");
    // Typed reads are blocked while a byte array is part read, so readBytes must first finish it
    // by returning -1.
    if (off > 0)
      throw new MessageFormatException("byte array field not read to its end");
    return list.get(pos);
  }

  /** The current field converted to type t; the position moves on only when that succeeds. */
  private Object read(int t) throws JMSException
  {
    // pos moves on only after convert returns, so a field that fails to convert stays current and
    // can be read again as another type.
    Object v = convert(next(), t);
    pos++;
    return v;
  }

  private void add(Object v) throws JMSException
  {
    checkWrite();
    list.add(v);
  }

  public boolean readBoolean() throws JMSException
  {
    // Each typed read passes its own code to read and casts the converted value back.
    return (Boolean) read(0);
  }

  public byte readByte() throws JMSException
  {
    return (Byte) read(1);
  }

  public short readShort() throws JMSException
  {
    return (Short) read(2);
  }

  public int readInt() throws JMSException
  {
    return (Integer) read(3);
  }

  public long readLong() throws JMSException
  {
    return (Long) read(4);
  }

  public float readFloat() throws JMSException
  {
    return (Float) read(5);
  }

  public double readDouble() throws JMSException
  {
    return (Double) read(6);
  }

  public String readString() throws JMSException
  {
    return (String) read(7);
  }

  public char readChar() throws JMSException
  {
    return (Character) read(8);
  }

  /**
   * Reads the current byte array field into v, in pieces: returns the count read, and -1 once
   * the field is done (at once for a null field).
   */
  public int readBytes(byte[] v) throws JMSException
  {
    checkRead();
    if (pos >= list.size())
      throw new MessageEOFException("end of message body");
    Object f = list.get(pos);
    if (f != null && !(f instanceof byte[]))
      throw new MessageFormatException("not a byte array field");
    byte[] a = (byte[]) f;
    // n is the bytes left in the field, capped at the buffer size; a null field gives -1.
    int n = a == null ? -1 : Math.min(v.length, a.length - off);
    // A field used up exactly by earlier calls gives n 0 with off above 0 and ends here. Example:
    // an 8 byte field with a 4 byte buffer returns 4, 4, then -1.
    if (n < 0 || (n == 0 && off > 0))
    {
      pos++;
      off = 0;
      return -1;
    }
    System.arraycopy(a, off, v, 0, n);
    off += n;
    // A piece shorter than the buffer is the field's last, so the next field becomes current at
    // once: a 10 byte field with a 4 byte buffer returns 4, 4, 2.
    if (n < v.length)
    {
      pos++;
      off = 0;
    }
    return n;
  }

  public Object readObject() throws JMSException
  {
    Object v = next();
    pos++;
    // No conversion is done here; byte arrays are cloned so the caller can't change the body.
    return v instanceof byte[] ? ((byte[]) v).clone() : v;
  }

  public void writeBoolean(boolean v) throws JMSException
  {
    add(v);
  }

  public void writeByte(byte v) throws JMSException
  {
    add(v);
  }

  public void writeShort(short v) throws JMSException
  {
    add(v);
  }

  public void writeChar(char v) throws JMSException
  {
    add(v);
  }

  public void writeInt(int v) throws JMSException
  {
    add(v);
  }

  public void writeLong(long v) throws JMSException
  {
    add(v);
  }

  public void writeFloat(float v) throws JMSException
  {
    add(v);
  }

  public void writeDouble(double v) throws JMSException
  {
    add(v);
  }

  public void writeString(String v) throws JMSException
  {
    add(v);
  }

  public void writeBytes(byte[] v) throws JMSException
  {
    // Stores a copy, so later changes to the caller's array leave the body as written.
    add(v.clone());
  }

  public void writeBytes(byte[] v, int o, int len) throws JMSException
  {
    // Copies bytes o to o+len-1 of v.
    add(Arrays.copyOfRange(v, o, o + len));
  }

  public void writeObject(Object v) throws JMSException
  {
    // null is accepted; any other value needs a nonnegative rank.
    if (v != null && rank(v) < 0)
      throw new MessageFormatException("invalid type " + v.getClass().getName());
    add(v instanceof byte[] ? ((byte[]) v).clone() : v);
  }

  /** Makes the body read-only and goes back to its first field. */
  public void reset() throws JMSException
  {
    // After this, writes fail checkWrite; pos and off restart so reading begins at the first
    // field.
    readOnly = true;
    pos = 0;
    off = 0;
  }

  public void clearBody() throws JMSException
  {
    super.clearBody();
    // A new list rather than clear, with the read position restarted too.
    list = new ArrayList<>();
    pos = 0;
    off = 0;
  }
}
