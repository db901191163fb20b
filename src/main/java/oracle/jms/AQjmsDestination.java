/*
 * Names a database queue or topic by owner and name, with one class for both JMS kinds and a flag
 * telling them apart. The consumer counter and the Temporary subclass's delete() synchronize on
 * the same instance, so the count cannot change between delete's check and the drop.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;

/**
 * A queue or topic in the database: owner, name, payload type. A temporary one belongs to the
 * connection that made it and counts its consumers.
 */
public class AQjmsDestination implements Queue, Topic
{
  private final String owner;
  private final String name;
  private final String adtType;
  private final boolean topic;
  private final AQjmsConnection conn;
  /**
   * Changed only under the instance lock, by addConsForTempDest and removeConsForTempDest;
   * delete() refuses while it is above zero.
   */
  int consumers;

  AQjmsDestination(String owner, String name, String adtType, boolean topic, AQjmsConnection conn)
  {
    this.owner = owner;
    this.name = name;
    this.adtType = adtType;
    this.topic = topic;
    this.conn = conn;
  }

  public String getQueueName()
  {
    return name;
  }

  public String getTopicName()
  {
    // Same value as getQueueName, whatever the topic flag says.
    return name;
  }

  public String getCompleteName()
  {
    // Owner AQ and name Q1 give "AQ.Q1"; a null part prints as "null".
    return owner + "." + name;
  }

  public String getAdtType()
  {
    return adtType;
  }

  boolean isTopic()
  {
    return topic;
  }

  boolean isTemp()
  {
    // Temporariness comes from the subclass, not from a flag.
    return this instanceof Temporary;
  }

  AQjmsConnection getJmsConnection()
  {
    return conn;
  }

  synchronized void addConsForTempDest()
  {
    consumers++;
  }

  synchronized void removeConsForTempDest()
  {
    consumers--;
  }

  @Override
  public String toString()
  {
    return getCompleteName();
  }

  /** A temporary queue or topic, made by a session; only this kind can be deleted. */
  public static class Temporary extends AQjmsDestination implements TemporaryQueue, TemporaryTopic
  {
    Temporary(String owner, String name, String adtType, boolean topic, AQjmsConnection conn)
    {
      super(owner, name, adtType, topic, conn);
    }

    /** Drops the queue; refused while consumers remain. */
    public synchronized void delete() throws JMSException
    {
      AQjmsOracleDebug.trace(4, "AQjmsDestination.delete", "entry");
      if (consumers > 0)
        AQjmsError.throwEx(232, getCompleteName());
      try
      {
        // A fresh database connection is opened for the drop and closed in finally even when the
        // call fails; any SQLException, including one from close, becomes error 120 with the cause
        // attached.
        Connection c = getJmsConnection().openDBConnection();
        try
        {
          AQjmsUtil.call(c, "{call drop_queue(?)}", getCompleteName());
        }
        finally
        {
          c.close();
        }
      }
      catch (SQLException e)
      {
        AQjmsError.throwEx(120, e);
      }
      AQjmsOracleDebug.trace(4, "AQjmsDestination.delete", "exit");
    }
  }
}
