// Stand-in for the database driver's SQL value base class: a small working replacement for this
// project's tests and example.
package oracle.sql;

import java.sql.SQLException;

/** A value of a database type. */
public abstract class Datum
{
  /** The value as the Java object the driver hands to a program. */
  public Object toJdbc() throws SQLException
  {
    // This returns the value itself, even for TIMESTAMP, whose driver class returns a
    // java.sql.Timestamp.
    return this;
  }
}
