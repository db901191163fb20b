/*
 * Holds the JDBC URL and credentials, hands out sessions, and keeps the open sessions and a
 * started flag that listener threads read. openDBConnection makes a new database connection on
 * every call, which the caller must close.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.jms.JMSException;

/** A JMS connection to the database at a JDBC URL; each session opens its own database connection. */
public class AQjmsConnection
{
  final String url;
  final String user;
  private final String password;
  /**
   * A Vector so that sessions can be added and removed from several threads.
   */
  private final List<AQjmsSession> sessions = new Vector<AQjmsSession>();
  /**
   * Volatile because listener worker threads poll it without locking.
   */
  private volatile boolean started;
  private String clientId;

  public AQjmsConnection(String url, String user, String password)
  {
    this.url = url;
    this.user = user;
    this.password = password;
  }

  static AQjmsConnection getJmsConnection(AQjmsDestination dest)
  {
    return dest.getJmsConnection();
  }

  Connection openDBConnection() throws SQLException
  {
    return DriverManager.getConnection(url, user, password);
  }

  public AQjmsSession createSession(boolean transacted, int ackMode) throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsConnection.createSession", "entry");
    AQjmsSession s = new AQjmsSession(this, transacted, ackMode);
    sessions.add(s);
    AQjmsOracleDebug.trace(4, "AQjmsConnection.createSession", "exit");
    return s;
  }

  void removeSession(AQjmsSession s)
  {
    sessions.remove(s);
  }

  public void setClientID(String id)
  {
    clientId = id;
  }

  String getClientIDForce()
  {
    // No default is set, so this is null until setClientID is called.
    return clientId;
  }

  public void start()
  {
    started = true;
  }

  public void stop()
  {
    started = false;
  }

  boolean isStarted()
  {
    return started;
  }

  /** Stops delivery and closes every session. */
  public void close() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsConnection.close", "entry");
    // Cleared first so workers stop receiving before their sessions close; the loop runs over a
    // copy so the list can change, e.g. through removeSession, while sessions close.
    started = false;
    for (AQjmsSession s : new ArrayList<AQjmsSession>(sessions))
      s.close();
    AQjmsOracleDebug.trace(4, "AQjmsConnection.close", "exit");
  }
}
