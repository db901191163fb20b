// Stand-in for the database driver's queue message properties: a small working replacement for
// this project's tests and example.
package oracle.jdbc.aq;

import java.sql.Timestamp;

/** The properties of a dequeued message. */
public class AQMessageProperties
{
  /** A message's state; a dequeued message is always ready. */
  public enum MessageState
  {
    READY(0);

    private final int code;

    MessageState(int code)
    {
      this.code = code;
    }

    public int getCode()
    {
      return code;
    }
  }

  private final Timestamp enqueueTime;
  private final String correlation;
  private final int priority;
  private final int delay;
  private final long expiration;
  private final int attempts;
  private final String exceptionQueue;
  private final AQAgent sender;
  private final byte[] previousId;

  public AQMessageProperties(Timestamp enqueueTime, String correlation, int priority, int delay,
                             long expiration, int attempts, String exceptionQueue, AQAgent sender,
                             byte[] previousId)
  {
    this.enqueueTime = enqueueTime;
    this.correlation = correlation;
    this.priority = priority;
    this.delay = delay;
    this.expiration = expiration;
    this.attempts = attempts;
    this.exceptionQueue = exceptionQueue;
    this.sender = sender;
    this.previousId = previousId;
  }

  public Timestamp getEnqueueTime()
  {
    return enqueueTime;
  }

  public MessageState getState()
  {
    // This is always READY, whatever the message's real state, while the driver's class also
    // reports WAITING, PROCESSED or EXPIRED where they apply.
    return MessageState.READY;
  }

  public String getCorrelation()
  {
    return correlation;
  }

  public int getPriority()
  {
    return priority;
  }

  public int getDelay()
  {
    return delay;
  }

  /** Seconds after the enqueue time, -1 for none. */
  public long getExpiration()
  {
    return expiration;
  }

  public int getDequeueAttemptsCount()
  {
    return attempts;
  }

  public String getExceptionQueue()
  {
    return exceptionQueue;
  }

  public AQAgent getSender()
  {
    return sender;
  }

  public byte[] getPreviousQueueMessageId()
  {
    return previousId;
  }
}
