// Stand-in for the driver's factory interface for ORAData classes: a small working replacement
// for this project's tests and example.
package oracle.sql;

import java.sql.SQLException;

/** Makes the Java object for a database value (a STRUCT, or an ARRAY for collection types). */
public interface ORADataFactory
{
  ORAData create(Datum d, int sqlType) throws SQLException;
}
