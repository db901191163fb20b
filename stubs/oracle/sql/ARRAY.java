// Stand-in for the database driver's collection value: a small working replacement for this
// project's tests and example.
package oracle.sql;

/** A value of a named collection type; its elements are held as a Java array. */
public class ARRAY extends Datum
{
  private final String typeName;
  private final Object elements;

  /** elements is a Java array, e.g. STRUCT[] or byte[][]. */
  public ARRAY(String typeName, Object elements)
  {
    this.typeName = typeName;
    this.elements = elements;
  }

  public String getSQLTypeName()
  {
    return typeName;
  }

  public Object getArray()
  {
    return elements;
  }
}
