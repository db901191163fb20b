/*
 * Writes diagnostic lines to standard error when their level is no higher than the level read
 * once, at class load, from the oracle.jms.traceLevel property. Setting 3 prints calls made at
 * levels 1 to 3.
 */
package oracle.jms;

/** Trace output, silent unless the system property oracle.jms.traceLevel sets a level above 0. */
public class AQjmsOracleDebug
{
  private static final int level = Integer.getInteger("oracle.jms.traceLevel", 0);

  public static void trace(int lvl, String where, String msg)
  {
    if (lvl <= level)
      System.err.println("[jms " + lvl + "] " + where + ": " + msg);
  }

  public static void traceEx(int lvl, String where, Exception e)
  {
    if (lvl <= level)
    {
      System.err.println("[jms " + lvl + "] " + where + ": " + e);
      e.printStackTrace();
    }
  }

  public static void println(String msg)
  {
    if (level > 0)
      System.err.println("[jms] " + msg);
  }
}
