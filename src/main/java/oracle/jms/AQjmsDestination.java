package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;
import javax.jms.JMSException;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;

/**
 * A queue or topic in the database: owner, name, payload type. A temporary one belongs to the
 * connection that made it and counts its consumers.
 */
public class AQjmsDestination implements TemporaryQueue, TemporaryTopic
{
  private final String owner;
  private final String name;
  private final String adtType;
  private final boolean topic;
  private final boolean temp;
  private final AQjmsConnection conn;
  private int consumers;

  AQjmsDestination(String owner, String name, String adtType, boolean topic, boolean temp,
                   AQjmsConnection conn)
  {
    this.owner = owner;
    this.name = name;
    this.adtType = adtType;
    this.topic = topic;
    this.temp = temp;
    this.conn = conn;
  }

  public String getQueueName()
  {
    return name;
  }

  public String getTopicName()
  {
    return name;
  }

  public String getCompleteName()
  {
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
    return temp;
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

  /** Drops the queue; refused while consumers remain. */
  public synchronized void delete() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsDestination.delete", "entry");
    if (consumers > 0)
      AQjmsError.throwEx(232, getCompleteName());
    try
    {
      Connection c = conn.openDBConnection();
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

  @Override
  public String toString()
  {
    return getCompleteName();
  }
}
