// Stand-in for the database driver's timestamp value: a small working replacement for this
// project's tests and example.
package oracle.sql;

import java.sql.Timestamp;

/** A database timestamp. */
public class TIMESTAMP extends Datum
{
  private final Timestamp ts;

  public TIMESTAMP(Timestamp ts)
  {
    this.ts = ts;
  }

  public Timestamp timestampValue()
  {
    return ts;
  }
}
