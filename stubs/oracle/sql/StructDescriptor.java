// Stand-in for the database driver's object-type descriptor: a small working replacement for
// this project's tests and example.
package oracle.sql;

/** Describes a named object type. */
public class StructDescriptor
{
  private final String name;

  public StructDescriptor(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  /** Every object type has the JDBC type code STRUCT. */
  public int getTypeCode()
  {
    return java.sql.Types.STRUCT;
  }
}
