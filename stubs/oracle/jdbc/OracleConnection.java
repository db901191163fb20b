// Stand-in for the database driver's connection interface: a small working replacement for this
// project's tests and example.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import oracle.jdbc.aq.AQDequeueOptions;
import oracle.jdbc.aq.AQMessage;

/** A connection with the queue dequeue call. */
public interface OracleConnection extends Connection
{
  /** Dequeues one message from queue; no message after the wait is error 25228. */
  AQMessage dequeue(String queue, AQDequeueOptions options, String payloadType) throws SQLException;

  /** The wrapped physical connection; null when there is none. */
  Connection _getPC() throws SQLException;
}
