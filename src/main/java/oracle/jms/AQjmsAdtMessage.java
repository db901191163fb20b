/*
 * Holds a user object payload with neither session nor header, so acknowledge() on it does nothing
 * and its JMSType and reply-to stay null.
 */
package oracle.jms;

import oracle.sql.CustomDatum;
import oracle.sql.ORAData;

/** A message whose payload is a user object type, as the consumer's payload factory made it. */
public class AQjmsAdtMessage extends AQjmsMessage
{
  private final Object payload;

  AQjmsAdtMessage(ORAData payload)
  {
    super(null, null);
    this.payload = payload;
  }

  AQjmsAdtMessage(CustomDatum payload)
  {
    super(null, null);
    this.payload = payload;
  }

  /** The ORAData or CustomDatum payload. */
  public Object getAdtPayload()
  {
    return payload;
  }

  /**
   * false marks the body as a user object rather than one of the JMS body kinds.
   */
  boolean isJMSBody()
  {
    return false;
  }
}
