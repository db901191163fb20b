// Stand-in for the database driver's callable statement interface: a small working replacement
// for this project's tests and example.
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;
import oracle.sql.ARRAY;
import oracle.sql.CustomDatumFactory;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.TIMESTAMP;

/** A callable statement with the database's own value types. */
public interface OracleCallableStatement extends CallableStatement
{
  void setORAData(int index, ORAData value) throws SQLException;

  /** The out value made into the factory's class (null stays null). */
  Object getORAData(int index, ORADataFactory factory) throws SQLException;

  Object getCustomDatum(int index, CustomDatumFactory factory) throws SQLException;

  TIMESTAMP getTIMESTAMP(int index) throws SQLException;

  ARRAY getARRAY(int index) throws SQLException;
}
