/*
 * Carries the error number as its JMS error code string, e.g. 120 becomes "120".
 */
package oracle.jms;

import javax.jms.JMSException;

/** A JMS exception whose error code is the error number. */
public class AQjmsException extends JMSException
{
  public AQjmsException(String message, int code)
  {
    super(message, String.valueOf(code));
  }
}
