/*
 * Holds the map-message payloads of one array dequeue, read from the ARRAY datum when the
 * factory's lambda constructs it; the element order matches the ARRAY.
 */
package oracle.jms;

import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/** An ARRAY of AQjmsMapMessage_C payloads, as an array dequeue returns them. */
public class AQjmsMapMessages_C implements ORAData
{
  private final AQjmsMapMessage_C[] array;

  private AQjmsMapMessages_C(Datum d) throws SQLException
  {
    // The empty array only fixes the result's element type.
    array = AQjmsMessageProperties.elements(d, AQjmsMapMessage_C.getFactory(),
                                            new AQjmsMapMessage_C[0]);
  }

  public static ORADataFactory getORADataFactory()
  {
    return (d, t) -> d == null ? null : new AQjmsMapMessages_C(d);
  }

  public AQjmsMapMessage_C[] getArray()
  {
    return array;
  }
}
