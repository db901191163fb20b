/*
 * Builds the text-message payloads of an array dequeue from its ARRAY datum, one
 * AQjmsTextMessage_C per element in ARRAY order, through AQjmsMessageProperties.elements.
 */
package oracle.jms;

import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/** An ARRAY of AQjmsTextMessage_C payloads, as an array dequeue returns them. */
public class AQjmsTextMessages_C implements ORAData
{
  private final AQjmsTextMessage_C[] array;

  private AQjmsTextMessages_C(Datum d) throws SQLException
  {
    // An empty ARRAY yields a zero-length array, not null.
    array = AQjmsMessageProperties.elements(d, AQjmsTextMessage_C.getFactory(),
                                            new AQjmsTextMessage_C[0]);
  }

  public static ORADataFactory getORADataFactory()
  {
    return (d, t) -> d == null ? null : new AQjmsTextMessages_C(d);
  }

  public AQjmsTextMessage_C[] getArray()
  {
    return array;
  }
}
