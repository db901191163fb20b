// Stand-in for the driver's older factory interface for CustomDatum classes: a small working
// replacement for this project's tests and example.
package oracle.sql;

import java.sql.SQLException;

/** Makes the Java object for a database value. */
public interface CustomDatumFactory
{
  CustomDatum create(Datum d, int sqlType) throws SQLException;
}
