/*
 * Callback through which each listener delivery runs on code of the caller's choosing.
 */
package oracle.jms;

/** Runs each listener delivery; returns once the delivery has run. */
public interface DispatchScheduler
{
  void dispatch(Runnable delivery);
}
