/*
 * Turns the ARRAY an array dequeue returns into AQjmsGenMessage_C objects, built once in the
 * constructor via AQjmsMessageProperties.elements and kept in element order.
 */
package oracle.jms;

import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/** An ARRAY of AQjmsGenMessage_C payloads, as an array dequeue returns them. */
public class AQjmsGenMessages_C implements ORAData
{
  private final AQjmsGenMessage_C[] array;

  private AQjmsGenMessages_C(Datum d) throws SQLException
  {
    array = AQjmsMessageProperties.elements(d, AQjmsGenMessage_C.getFactory(),
                                            new AQjmsGenMessage_C[0]);
  }

  public static ORADataFactory getORADataFactory()
  {
    return (d, t) -> d == null ? null : new AQjmsGenMessages_C(d);
  }

  public AQjmsGenMessage_C[] getArray()
  {
    // Returns the stored array itself, not a copy.
    return array;
  }
}
