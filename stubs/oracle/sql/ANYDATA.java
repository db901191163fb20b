// Stand-in for the database driver's self-describing value: a small working replacement for
// this project's tests and example.
package oracle.sql;

/** A value that carries a value of any type. */
public class ANYDATA extends Datum
{
  private final Datum datum;

  public ANYDATA(Datum datum)
  {
    this.datum = datum;
  }

  public Datum accessDatum()
  {
    return datum;
  }
}
