/*
 * Runs a polling loop that, while the connection is started and a listener is set, takes a message
 * from the consumer under its receive lock, hands it to the listener directly or through a
 * DispatchScheduler, then commits or rolls back in auto and dups-ok modes. Listener, scheduler and
 * stop flag are volatile because the session thread changes them while the loop runs.
 */
package oracle.jms;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Session;

/**
 * The thread that delivers a consumer's messages to its listener while the connection is started,
 * then acknowledges as the session's mode says.
 */
class AQjmsListenerWorker implements Runnable
{
  /**
   * Milliseconds to sleep after a pass with no message, so an idle or stopped connection is polled
   * about 20 times a second.
   */
  private static final long PAUSE = 50;

  private final AQjmsSession sess;
  private final AQjmsConsumer cons;
  private volatile MessageListener listener;
  private volatile DispatchScheduler sched;
  private volatile Thread thread;
  private volatile boolean stopped;

  AQjmsListenerWorker(AQjmsSession sess, AQjmsConsumer cons, MessageListener listener)
  {
    this(sess, cons, listener, null);
  }

  AQjmsListenerWorker(AQjmsSession sess, AQjmsConsumer cons, MessageListener listener,
                      DispatchScheduler sched)
  {
    this.sess = sess;
    this.cons = cons;
    this.listener = listener;
    this.sched = sched;
    stopped = listener == null;
  }

  MessageListener getMessageListener()
  {
    return listener;
  }

  /** A null listener stops the worker. */
  void setMessageListener(MessageListener l)
  {
    listener = l;
    stopped = l == null;
  }

  /**
   * The scheduler is written before the listener, so a pass that sees the new listener also sees
   * the new scheduler.
   */
  void setMessageListener(MessageListener l, DispatchScheduler s)
  {
    sched = s;
    setMessageListener(l);
  }

  Thread getListenerWorkerThread()
  {
    return thread;
  }

  void launch()
  {
    thread = new Thread(this, "AQjmsListenerWorker");
    thread.setDaemon(true);
    thread.start();
  }

  void launch(ThreadProxy proxy)
  {
    if (proxy == null)
      launch();
    else
      proxy.start(this);
  }

  public void run()
  {
    AQjmsOracleDebug.trace(4, "AQjmsListenerWorker.run", "entry");
    // Set here too, so a thread started through a ThreadProxy is known once it runs.
    thread = Thread.currentThread();
    while (!stopped && !cons.isClosed())
    {
      // Read once per pass, so receive and delivery use the same listener even if it changes
      // meanwhile.
      MessageListener l = listener;
      Message msg = null;
      try
      {
        if (l != null && sess.jms_conn.isStarted())
        {
          // A refused lock ends the worker; the unlock in finally releases it even when the
          // receive throws.
          if (!cons.lockReceive("listener", -1))
            break;
          try
          {
            msg = cons.receiveForListener();
          }
          finally
          {
            cons.unlock("listener");
          }
        }
        if (msg != null)
        {
          int mode = sess.getAcknowledgeMode();
          boolean auto = mode == Session.AUTO_ACKNOWLEDGE || mode == Session.DUPS_OK_ACKNOWLEDGE;
          try
          {
            deliver(l, msg);
          }
          catch (RuntimeException e)
          {
            // The receive is undone, so the message comes again, redelivered.
            if (auto)
              sess.rollback();
            throw e;
          }
          // Other modes leave the receive uncommitted, for message.acknowledge() or the transacted
          // session's own commit.
          if (auto)
            sess.commitNoCheck();
        }
      }
      catch (Exception e)
      {
        // Errors, including a rethrown listener exception, are traced and the loop goes on; after
        // a delivered message it does not sleep.
        AQjmsOracleDebug.traceEx(3, "AQjmsListenerWorker.run", e);
      }
      if (msg == null)
      {
        try
        {
          Thread.sleep(PAUSE);
        }
        catch (InterruptedException e)
        {
          // An interrupt during the pause ends the worker; once run returns, setting a listener
          // again does not restart it, launch must be called.
          break;
        }
      }
    }
    AQjmsOracleDebug.trace(4, "AQjmsListenerWorker.run", "exit");
  }

  private void deliver(MessageListener l, Message msg)
  {
    DispatchScheduler s = sched;
    if (s == null)
      l.onMessage(msg);
    else
      s.dispatch(() -> l.onMessage(msg));
  }
}
