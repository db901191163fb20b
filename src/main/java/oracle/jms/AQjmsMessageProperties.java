package oracle.jms;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;

import oracle.sql.ARRAY;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;

/** The properties of the messages of an array dequeue (an ARRAY of AQ$_JMS_MESSAGE_PROPERTY). */
public class AQjmsMessageProperties implements ORAData
{
  private final AQjmsMessageProperty[] array;

  private AQjmsMessageProperties(Datum d) throws SQLException
  {
    array = elements(d, AQjmsMessageProperty.getFactory(), new AQjmsMessageProperty[0]);
  }

  public static ORADataFactory getORADataFactory()
  {
    return (d, t) -> d == null ? null : new AQjmsMessageProperties(d);
  }

  public AQjmsMessageProperty[] getArray()
  {
    return array;
  }

  /** The elements of ARRAY d, each made by f, in an array of empty's type. */
  @SuppressWarnings("unchecked")
  static <T> T[] elements(Datum d, ORADataFactory f, T[] empty) throws SQLException
  {
    Object[] s = (Object[]) ((ARRAY) d).getArray();
    T[] r = Arrays.copyOf(empty, s.length);
    for (int i = 0; i < s.length; i++)
      r[i] = (T) f.create((Datum) s[i], Types.STRUCT);
    return r;
  }
}
