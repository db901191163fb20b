/*
 * Callback through which the caller supplies the thread for a listener's run loop.
 */
package oracle.jms;

/** Starts the listener worker's run loop on a thread of the caller's choice. */
public interface ThreadProxy
{
  void start(Runnable runLoop);
}
