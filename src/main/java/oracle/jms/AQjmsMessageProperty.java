/*
 * Wraps the attribute array of one AQ$_JMS_MESSAGE_PROPERTY STRUCT and exposes each slot through a
 * typed getter. The constructor is private, so attrs always comes from STRUCT.getAttributes in the
 * declared attribute order. Numeric slots pass through num; the sender and signature slots go to
 * AQjmsAgent.from and AQjmsSignature.from.
 */
package oracle.jms;

import java.sql.Timestamp;

import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * The properties of one dequeued message, AQ$_JMS_MESSAGE_PROPERTY(priority, delay, expiration,
 * correlation, attempts, exception_queue, enqueue_time, state, sender_id, original_msgid,
 * signature).
 */
public class AQjmsMessageProperty implements ORAData
{
  private final Object[] attrs;

  private AQjmsMessageProperty(Object[] attrs)
  {
    this.attrs = attrs;
  }

  /** Reads an AQ$_JMS_MESSAGE_PROPERTY STRUCT (null gives null). */
  public static ORADataFactory getFactory()
  {
    return (d, t) -> d == null ? null : new AQjmsMessageProperty(((STRUCT) d).getAttributes());
  }

  private Integer num(int i)
  {
    // Null stays null; any Number is narrowed by intValue, so 5.7 becomes 5.
    return attrs[i] == null ? null : ((Number) attrs[i]).intValue();
  }

  public int getPriority()
  {
    return num(0);
  }

  public int getDelay()
  {
    return num(1);
  }

  public Integer getExpiration()
  {
    return num(2);
  }

  public String getCorrelation()
  {
    return (String) attrs[3];
  }

  public Integer getAttempts()
  {
    return num(4);
  }

  public String getExceptionQueue()
  {
    return (String) attrs[5];
  }

  public Timestamp getEnqueueTime()
  {
    return (Timestamp) attrs[6];
  }

  public int getState()
  {
    return num(7);
  }

  public AQjmsAgent getSenderId()
  {
    return AQjmsAgent.from(attrs[8]);
  }

  public byte[] getOriginalMsgid()
  {
    return (byte[]) attrs[9];
  }

  public AQjmsSignature getSignature()
  {
    return AQjmsSignature.from(attrs[10]);
  }
}
