/*
 * Decodes an array-dequeue ARRAY into object-message payloads: getORADataFactory creates an
 * instance for each non-null datum, whose constructor converts every element with
 * AQjmsObjectMessage_C's factory.
 */
package oracle.jms;

import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/** An ARRAY of AQjmsObjectMessage_C payloads, as an array dequeue returns them. */
public class AQjmsObjectMessages_C implements ORAData
{
  private final AQjmsObjectMessage_C[] array;

  private AQjmsObjectMessages_C(Datum d) throws SQLException
  {
    array = AQjmsMessageProperties.elements(d, AQjmsObjectMessage_C.getFactory(),
                                            new AQjmsObjectMessage_C[0]);
  }

  public static ORADataFactory getORADataFactory()
  {
    // Null in gives null out, without calling the constructor.
    return (d, t) -> d == null ? null : new AQjmsObjectMessages_C(d);
  }

  public AQjmsObjectMessage_C[] getArray()
  {
    return array;
  }
}
