// Stand-in for the database driver's dequeued queue message: a small working replacement for
// this project's tests and example.
package oracle.jdbc.aq;

import oracle.sql.ANYDATA;
import oracle.sql.Datum;
import oracle.sql.STRUCT;

/** A message returned by a connection's dequeue: its id, properties and payload. */
public class AQMessage
{
  private final byte[] id;
  private final AQMessageProperties props;
  private final Datum payload;

  public AQMessage(byte[] id, AQMessageProperties props, Datum payload)
  {
    this.id = id;
    this.props = props;
    this.payload = payload;
  }

  public byte[] getMessageId()
  {
    return id;
  }

  public AQMessageProperties getMessageProperties()
  {
    return props;
  }

  public boolean isANYDATAPayload()
  {
    return payload instanceof ANYDATA;
  }

  public ANYDATA getANYDATAPayload()
  {
    return (ANYDATA) payload;
  }

  public boolean isSTRUCTPayload()
  {
    return payload instanceof STRUCT;
  }

  public STRUCT getSTRUCTPayload()
  {
    return (STRUCT) payload;
  }
}
