/*
 * Keeps the message body as raw bytes and decodes it again on every getObject call. A normal body
 * uses Java deserialization, and a body received with xml set uses the java.beans XMLDecoder.
 * setObject and clearBody reset the XML flag, so later reads go back to Java deserialization.
 */
package oracle.jms;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

/** A message whose body is a serialized object (or, as received with xml set, its XML form). */
public class AQjmsObjectMessage extends AQjmsMessage implements ObjectMessage
{
  private byte[] body;
  private boolean xml;

  AQjmsObjectMessage(AQjmsSession session, AQjmsObjectMessage_C p, boolean xml)
  {
    super(session, p.header);
    body = p.bytes;
    this.xml = xml;
  }

  AQjmsObjectMessage(AQjmsSession session, AQjmsGenMessage_C p)
  {
    super(session, p.header);
    body = p.bytes;
  }

  public void setObject(Serializable o) throws JMSException
  {
    checkWrite();
    body = o == null ? null : serialize(o);
    xml = false;
  }

  /** A new copy of the object, decoded from the body. */
  public Serializable getObject() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsObjectMessage.getObject", "entry");
    Object o = null;
    if (body != null && !xml)
      o = deserialize(body);
    else if (body != null)
    {
      Exception[] err = {null};
      // XMLDecoder reports problems to its exception listener instead of throwing, so the listener
      // stores the error and it is rethrown after readObject. formatEx then turns it into the JMS
      // exception.
      try (XMLDecoder d = new XMLDecoder(new ByteArrayInputStream(body), null, e -> err[0] = e))
      {
        o = d.readObject();
        if (err[0] != null)
          throw err[0];
      }
      catch (Exception e)
      {
        throw formatEx(e);
      }
    }
    AQjmsOracleDebug.trace(4, "AQjmsObjectMessage.getObject", "exit");
    return (Serializable) o;
  }

  public void clearBody() throws JMSException
  {
    super.clearBody();
    body = null;
    xml = false;
  }
}
