/*
 * Keeps the body as a byte array read through a DataInputStream, while writes go to a separate
 * ByteArrayOutputStream made on the first write; reset() moves the written bytes into the body and
 * rewinds the reader. Every read and write passes through read() or write(), which first check the
 * read or write mode and turn IO errors into JMS exceptions. Values use the big-endian layout of
 * the java.io data streams, so writeInt(7) followed by reset() and readInt() gives 7.
 */
package oracle.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;

/** A message whose body is a stream of bytes, written and read as with the java.io data streams. */
public class AQjmsBytesMessage extends AQjmsMessage implements BytesMessage
{
  /**
   * The bytes readers see; replaced only by setBody, reset() and clearBody(), never while writing.
   */
  private byte[] body = new byte[0];
  private DataInputStream in;
  private ByteArrayOutputStream bout;
  private DataOutputStream out;

  /**
   * Own functional interfaces, since the java.util.function ones cannot throw the IOException the
   * data stream methods declare.
   */
  private interface Read
  {
    Object run(DataInputStream in) throws IOException;
  }

  private interface Write
  {
    void run(DataOutputStream out) throws IOException;
  }

  AQjmsBytesMessage(AQjmsSession session, AQjmsBytesMessage_C p)
  {
    super(session, p.header);
    setBody(p.bytes);
  }

  AQjmsBytesMessage(AQjmsSession session, AQjmsGenMessage_C p)
  {
    super(session, p.header);
    setBody(p.bytes);
  }

  /**
   * A null payload gives an empty body, so getBodyLength() is 0 and the first read throws
   * MessageEOFException; the reader always starts at position 0.
   */
  private void setBody(byte[] b)
  {
    body = b == null ? new byte[0] : b;
    in = new DataInputStream(new ByteArrayInputStream(body));
  }

  private Object read(Read r) throws JMSException
  {
    checkRead();
    try
    {
      return r.run(in);
    }
    catch (EOFException e)
    {
      // EOFException is caught before its superclass IOException, so running off the end is
      // reported as end of body, not as a format error.
      throw new MessageEOFException("end of message body");
    }
    catch (IOException e)
    {
      throw formatEx(e);
    }
  }

  private void write(Write w) throws JMSException
  {
    checkWrite();
    // Made lazily and kept until clearBody(), so successive writes append to the same buffer.
    if (out == null)
      out = new DataOutputStream(bout = new ByteArrayOutputStream());
    try
    {
      w.run(out);
    }
    catch (IOException e)
    {
      throw formatEx(e);
    }
  }

  public long getBodyLength() throws JMSException
  {
    // Only in read mode, so the length is that of the body fixed on receipt or at the last
    // reset(), never of bytes written since.
    checkRead();
    return body.length;
  }

  public boolean readBoolean() throws JMSException
  {
    return (Boolean) read(DataInputStream::readBoolean);
  }

  public byte readByte() throws JMSException
  {
    return (Byte) read(DataInputStream::readByte);
  }

  public int readUnsignedByte() throws JMSException
  {
    return (Integer) read(DataInputStream::readUnsignedByte);
  }

  public short readShort() throws JMSException
  {
    return (Short) read(DataInputStream::readShort);
  }

  public int readUnsignedShort() throws JMSException
  {
    return (Integer) read(DataInputStream::readUnsignedShort);
  }

  public char readChar() throws JMSException
  {
    return (Character) read(DataInputStream::readChar);
  }

  public int readInt() throws JMSException
  {
    return (Integer) read(DataInputStream::readInt);
  }

  public long readLong() throws JMSException
  {
    return (Long) read(DataInputStream::readLong);
  }

  public float readFloat() throws JMSException
  {
    return (Float) read(DataInputStream::readFloat);
  }

  public double readDouble() throws JMSException
  {
    return (Double) read(DataInputStream::readDouble);
  }

  public String readUTF() throws JMSException
  {
    return (String) read(i -> i.readUTF());
  }

  public int readBytes(byte[] v) throws JMSException
  {
    return readBytes(v, v.length);
  }

  /** Reads up to len bytes into v; -1 at the end of the body. */
  public int readBytes(byte[] v, int len) throws JMSException
  {
    // DataInputStream.read may return fewer than len bytes and gives -1 instead of throwing at the
    // end, so this read never raises MessageEOFException; len must not exceed v.length.
    return (Integer) read(i -> i.read(v, 0, len));
  }

  public void writeBoolean(boolean v) throws JMSException
  {
    write(o -> o.writeBoolean(v));
  }

  public void writeByte(byte v) throws JMSException
  {
    write(o -> o.writeByte(v));
  }

  public void writeShort(short v) throws JMSException
  {
    write(o -> o.writeShort(v));
  }

  public void writeChar(char v) throws JMSException
  {
    write(o -> o.writeChar(v));
  }

  public void writeInt(int v) throws JMSException
  {
    write(o -> o.writeInt(v));
  }

  public void writeLong(long v) throws JMSException
  {
    write(o -> o.writeLong(v));
  }

  public void writeFloat(float v) throws JMSException
  {
    write(o -> o.writeFloat(v));
  }

  public void writeDouble(double v) throws JMSException
  {
    write(o -> o.writeDouble(v));
  }

  public void writeUTF(String v) throws JMSException
  {
    // Strings whose encoding needs more than 65535 bytes make writeUTF throw
    // UTFDataFormatException, which write() reports as MessageFormatException.
    write(o -> o.writeUTF(v));
  }

  public void writeBytes(byte[] v) throws JMSException
  {
    writeBytes(v, 0, v.length);
  }

  public void writeBytes(byte[] v, int off, int len) throws JMSException
  {
    write(o -> o.write(v, off, len));
  }

  public void writeObject(Object v) throws JMSException
  {
    if (v == null)
      throw new NullPointerException("null value");
    // rank() numbers the value's class (Integer is 3, byte[] is 9) and the switch sends it to the
    // matching typed write; a byte[] goes out whole, with no length prefix.
    switch (rank(v))
    {
      case 0: writeBoolean((Boolean) v); break;
      case 1: writeByte((Byte) v); break;
      case 2: writeShort((Short) v); break;
      case 3: writeInt((Integer) v); break;
      case 4: writeLong((Long) v); break;
      case 5: writeFloat((Float) v); break;
      case 6: writeDouble((Double) v); break;
      case 7: writeUTF((String) v); break;
      case 8: writeChar((Character) v); break;
      case 9: writeBytes((byte[]) v); break;
      default: throw new MessageFormatException("invalid type " + v.getClass().getName());
    }
  }

  /** Makes the body read-only and goes back to its start. */
  public void reset() throws JMSException
  {
    // Only a writable message with something written takes the buffered bytes; a read-only one, or
    // a cleared one with no writes, keeps its body and is just rewound. After clearBody() and
    // writeShort((short) 1), reset() gives a 2-byte body.
    if (!readOnly && bout != null)
      body = bout.toByteArray();
    setBody(body);
    readOnly = true;
  }

  public void clearBody() throws JMSException
  {
    // Dropping both streams makes the next write start a new buffer instead of appending to the
    // old bytes.
    super.clearBody();
    body = new byte[0];
    bout = null;
    out = null;
  }
}
