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
      PreparedStatement ps = conn.prepareStatement("SELECT to_type FROM transformations WHERE name = ?");
      try
      {
        ps.setString(1, name.toUpperCase());
        ResultSet rs = ps.executeQuery();
        if (rs.next())
          type = rs.getString(1);
      }
      finally
      {
        ps.close();
      }
    }
    catch (SQLException e)
    {
      AQjmsError.throwEx(120, e);
    }
    if (type == null)
      AQjmsError.throwEx(235, name);
    AQjmsOracleDebug.trace(4, "AQjmsUtil.getTransType", "exit");
    return new AQjmsTransform(type);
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
