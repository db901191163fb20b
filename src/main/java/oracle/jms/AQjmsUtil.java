/*
 * Runs small JDBC queries and procedure calls for the JMS classes. getTransType uses queryString
 * to find a transformation's target type and reports failures through AQjmsError.
 */
package oracle.jms;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import javax.jms.JMSException;

/** Database helpers of the JMS classes. */
public class AQjmsUtil
{
  /** Looks up a transformation by name; its target type is the type the payload comes back as. */
  static AQjmsTransform getTransType(Connection conn, AQjmsDestination dest, String name)
    throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsUtil.getTransType", "entry");
    String type = null;
    try
    {
      // The name is upper-cased before binding, so a lower-case name still finds an entry stored
      // in upper case; a null name throws NullPointerException here.
      type = queryString(conn, "SELECT to_type FROM transformations WHERE name = ?", name.toUpperCase());
    }
    catch (SQLException e)
    {
      // A database failure is reported with the SQLException as cause.
      AQjmsError.throwEx(120, e);
    }
    // No row means no such transformation; the name goes into the error.
    if (type == null)
      AQjmsError.throwEx(235, name);
    AQjmsOracleDebug.trace(4, "AQjmsUtil.getTransType", "exit");
    return new AQjmsTransform(type);
  }

  /** Runs a one-column query with the given binds; the first row's value, or null when none. */
  static String queryString(Connection conn, String sql, String... binds) throws SQLException
  {
    PreparedStatement ps = conn.prepareStatement(sql);
    try
    {
      // Bind positions are 1-based and follow the order given, each set as a string.
      for (int i = 0; i < binds.length; i++)
        ps.setString(i + 1, binds[i]);
      ResultSet rs = ps.executeQuery();
      // Only the first row is read; further rows are ignored.
      return rs.next() ? rs.getString(1) : null;
    }
    finally
    {
      // Closing the statement in finally also closes its result set, on success or on failure.
      ps.close();
    }
  }

  /** Runs a stored procedure call with the given binds. */
  static void call(Connection conn, String sql, Object... binds) throws SQLException
  {
    CallableStatement cs = conn.prepareCall(sql);
    try
    {
      for (int i = 0; i < binds.length; i++)
        cs.setObject(i + 1, binds[i]);
      cs.execute();
    }
    finally
    {
      cs.close();
    }
  }
}
