/*
 * Base for a Runnable that runs either on a new thread of its own or inline on the caller, with a
 * volatile running flag that start sets and stop clears. Subclasses supply the thread name and
 * run; stop can also interrupt the worker and wait for it to end.
 */
package lib;

public abstract class ManagedThread
  implements Runnable
{
  public Thread thread;
  private volatile boolean running;

  public boolean isRunning()
  {
    return this.running;
  }

  protected abstract String getThreadName();

  /**
   * Priority 0 renames the calling thread and runs inline, returning only when run returns; a
   * positive priority is applied to the new thread and a negative one leaves the default. Nothing
   * happens while running with a live thread and a nonzero priority.
   */
  public final void start(int threadPriority, boolean asDaemon)
  {
    if ((!this.running) || (threadPriority == 0) || (!this.thread.isAlive()))
    {
      this.running = true;
      if (threadPriority == 0)
      {
        Thread.currentThread().setName(getThreadName());
        
        run();
      }
      else
      {
        this.thread = new Thread(this, getThreadName());
        if (threadPriority > 0) {
          TaskUtil.setThreadPriority(this.thread, threadPriority);
        }
        this.thread.setDaemon(asDaemon);
        this.thread.start();
      }
    }
  }

  public final void start()
  {
    start(-1, false);
  }

  /**
   * Returns true if it was already stopped and false if this call stopped it; an interrupt while
   * joining is swallowed.
   */
  public boolean stop(boolean waitUntilDead)
  {
    if (!this.running) {
      return true;
    }
    this.running = false;
    if ((waitUntilDead) && (this.thread != null))
    {
      this.thread.interrupt();
      try
      {
        this.thread.join();
      }
      catch (InterruptedException e) {}
    }
    return false;
  }
}
