/*
 * Answers from one system property, which counts as true only when it is set to "true" in any
 * case.
 */
package oracle.jms;

/** Whether the code runs inside the application server; set there by a system property. */
public class WebLogicHelper
{
  public static boolean runningInWLServer()
  {
    return Boolean.getBoolean("oracle.jms.runningInAppServer");
  }
}
