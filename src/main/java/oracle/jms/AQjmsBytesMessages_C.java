/*
 * Converts an array-dequeue ARRAY into bytes-message payloads: the factory wraps each non-null
 * datum, and the constructor maps every element, in order, through AQjmsBytesMessage_C's factory.
 */
package oracle.jms;

import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/** An ARRAY of AQjmsBytesMessage_C payloads, as an array dequeue returns them. */
public class AQjmsBytesMessages_C implements ORAData
{
  private final AQjmsBytesMessage_C[] array;

  private AQjmsBytesMessages_C(Datum d) throws SQLException
  {
    array = AQjmsMessageProperties.elements(d, AQjmsBytesMessage_C.getFactory(),
                                            new AQjmsBytesMessage_C[0]);
  }

  public static ORADataFactory getORADataFactory()
  {
    // A null datum gives null; t is unused.
    return (d, t) -> d == null ? null : new AQjmsBytesMessages_C(d);
  }

  public AQjmsBytesMessage_C[] getArray()
  {
    return array;
  }
}
