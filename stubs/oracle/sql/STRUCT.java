// Stand-in for the database driver's object-type value: a small working replacement for this
// project's tests and example.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/** A value of a named object type: its type name and its attribute values, in declared order. */
public class STRUCT extends Datum
{
  private final StructDescriptor desc;
  private final Object[] attrs;
  private final Connection conn;

  public STRUCT(String typeName, Object[] attributes)
  {
    this(typeName, attributes, null);
  }

  /** A value read through conn: toJdbc() maps it with conn's type map. */
  public STRUCT(String typeName, Object[] attributes, Connection conn)
  {
    this.desc = new StructDescriptor(typeName);
    this.attrs = attributes;
    this.conn = conn;
  }

  public StructDescriptor getDescriptor()
  {
    return desc;
  }

  public String getSQLTypeName()
  {
    return desc.getName();
  }

  public Object[] getAttributes()
  {
    return attrs;
  }

  /** The mapped class made from this value when its type is in the connection's type map. */
  @Override
  public Object toJdbc() throws SQLException
  {
    Map<String, Class<?>> map = conn == null ? null : conn.getTypeMap();
    Class<?> c = map == null ? null : map.get(getSQLTypeName());
    if (c == null)
      return this;
    try
    {
      // Only mapped classes with a static getFactory are handled. A SQLData class in the type map,
      // which the driver would fill through readSQL, fails here with an SQLException.
      Object f = c.getMethod("getFactory").invoke(null);
      if (f instanceof ORADataFactory)
        return ((ORADataFactory) f).create(this, java.sql.Types.STRUCT);
      return ((CustomDatumFactory) f).create(this, java.sql.Types.STRUCT);
    }
    catch (ReflectiveOperationException e)
    {
      throw new SQLException("cannot map " + getSQLTypeName(), e);
    }
  }
}
