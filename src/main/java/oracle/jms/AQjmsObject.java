/*
 * Gives closable JMS objects a closed flag that is checked before each operation, plus an inUse
 * flag guarded by one monitor, so at most one receive runs at a time. Callers pair lockReceive
 * with unlock. close sets closed first, which makes waiting receivers give up, then waits for the
 * active receive to unlock. After that it runs the subclass's localClose exactly once.
 */
package oracle.jms;

import javax.jms.JMSException;

/** Base of the closable JMS objects: the closed state and the one-receive-at-a-time lock. */
public abstract class AQjmsObject
{
  private final String name;
  private final Object lock = new Object();
  private volatile boolean closed;
  private volatile boolean inUse;
  /**
   * Guarded by lock. It makes localClose run only once, even when close is called again or from
   * several threads.
   */
  private boolean localClosed;

  AQjmsObject(String name, AQjmsSession session)
  {
    this.name = name;
  }

  void checkClosed(String method) throws JMSException
  {
    if (closed)
      AQjmsError.throwIllegalStateEx(131, name + " (" + method + ")");
  }

  /** Marks the object closed, waits for a receive in progress to end, then releases it. */
  public void close() throws JMSException
  {
    AQjmsOracleDebug.trace(4, "AQjmsObject.close", "entry");
    markClosed();
    boolean interrupted = false;
    synchronized (lock)
    {
      while (inUse)
      {
        try
        {
          lock.wait();
        }
        catch (InterruptedException e)
        {
          // An interrupt does not end the wait. It is only remembered here and restored after the
          // loop, so close still finishes.
          interrupted = true;
        }
      }
      if (localClosed)
        return;
      localClosed = true;
    }
    if (interrupted)
      Thread.currentThread().interrupt();
    localClose();
    AQjmsOracleDebug.trace(4, "AQjmsObject.close", "exit");
  }

  void markClosed()
  {
    closed = true;
    synchronized (lock)
    {
      lock.notifyAll();
    }
  }

  protected abstract void localClose() throws JMSException;

  boolean isClosed()
  {
    return closed;
  }

  boolean isInUse()
  {
    return inUse;
  }

  /**
   * Takes the receive lock, waiting up to timeout ms (0 no wait, negative forever) for another
   * receive to end. False when the time ran out or the object was closed meanwhile.
   */
  boolean lockReceive(String where, long timeout) throws JMSException
  {
    AQjmsOracleDebug.trace(5, "AQjmsObject.lockReceive", where);
    long end = System.currentTimeMillis() + timeout;
    synchronized (lock)
    {
      while (inUse && !closed)
      {
        // A negative timeout waits with 0, which means until notified. Otherwise the wait is the
        // time left: a timeout of 100 with 40 ms already spent gives 60, and a timeout of 0
        // returns false at once while another receive holds the lock.
        long wait = timeout < 0 ? 0 : end - System.currentTimeMillis();
        if (timeout >= 0 && wait <= 0)
          return false;
        try
        {
          lock.wait(wait);
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          return false;
        }
      }
      // A close that arrives while this thread waits wakes it through markClosed's notifyAll, and
      // the lock is then refused.
      if (closed)
        return false;
      inUse = true;
      return true;
    }
  }

  void unlock(String where) throws JMSException
  {
    AQjmsOracleDebug.trace(5, "AQjmsObject.unlock", where);
    synchronized (lock)
    {
      inUse = false;
      lock.notifyAll();
    }
  }
}
