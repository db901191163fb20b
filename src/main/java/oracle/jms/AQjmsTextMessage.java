/*
 * Holds a text message's body as one string, taken from a text payload or a generic payload;
 * setText goes through checkWrite and clearBody drops the text.
 */
package oracle.jms;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/** A message whose body is a string. */
public class AQjmsTextMessage extends AQjmsMessage implements TextMessage
{
  private String text;

  AQjmsTextMessage(AQjmsSession session, AQjmsTextMessage_C p)
  {
    super(session, p.header);
    text = p.text;
  }

  AQjmsTextMessage(AQjmsSession session, AQjmsGenMessage_C p)
  {
    super(session, p.header);
    text = p.text;
  }

  public String getText()
  {
    // No read check; null when the body is empty or was cleared.
    return text;
  }

  public void setText(String t) throws JMSException
  {
    checkWrite();
    text = t;
  }

  public void clearBody() throws JMSException
  {
    super.clearBody();
    text = null;
  }
}
