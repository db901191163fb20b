/*
 * Reads stream-message payloads out of an array-dequeue ARRAY once, at construction, using the
 * shared elements helper with AQjmsStreamMessage_C's factory, and hands back that array unchanged.
 */
package oracle.jms;

import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/** An ARRAY of AQjmsStreamMessage_C payloads, as an array dequeue returns them. */
public class AQjmsStreamMessages_C implements ORAData
{
  private final AQjmsStreamMessage_C[] array;

  private AQjmsStreamMessages_C(Datum d) throws SQLException
  {
    // Any failure converting an element propagates as the SQLException.
    array = AQjmsMessageProperties.elements(d, AQjmsStreamMessage_C.getFactory(),
                                            new AQjmsStreamMessage_C[0]);
  }

  public static ORADataFactory getORADataFactory()
  {
    return (d, t) -> d == null ? null : new AQjmsStreamMessages_C(d);
  }

  public AQjmsStreamMessage_C[] getArray()
  {
    return array;
  }
}
