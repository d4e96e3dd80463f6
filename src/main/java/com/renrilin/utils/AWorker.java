package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * AWorker is a class that makes it really easy for you to create and manage a Thread. You simply extend AWorker and implement doWork(). You
 * can optionally provide additional behavior for handling and overriding the delay() method that, by default, does nothing.
 * <p/>
 * You can call "stop()" and "start()" to manage the lifecycle of the AWorker.
 * <p/>
 * Also note that you can pass values to your thread via the constructor and make them final.
 */
public abstract class AWorker implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(AWorker.class);

  private String threadName;
  private boolean stopped = true;
  private WorkerThread workerThread;


  public AWorker(final String threadName) {
    this.threadName = threadName;
  }

  public String getThreadName() {
    return threadName;
  }

  public void setThreadName(String threadName) {
    this.threadName = threadName;
    applyThreadName();
  }

  public boolean isRunning() {
    // Inside a worker thread this reports that thread's own flag, so a replaced thread sees its
    // own stop even though workerThread now refers to a newer thread.
    WorkerThread currentWorkerThread = getCurrentWorkerThread();
    if (currentWorkerThread != null) {
      return currentWorkerThread.running;
    }
    return workerThread != null && workerThread.running;
  }

  /**
   * Returns the current WorkerThread if it exists and it is the owner of this AWorker. TODO: Consider extending this class with
   * PrioritizedAWorker that holds a ThreadInfo object. This could tell an AWorkerThread how to name itself, how to set its priority, etc...
   *
   * @return null if the current Thread is not a WorkerThread otherwise the WorkerThread that "owns" this worker;
   */
  private WorkerThread getCurrentWorkerThread() {
    if (Thread.currentThread() instanceof WorkerThread) {
      WorkerThread current = (WorkerThread) Thread.currentThread();
      if (current.owner.equals(this)) {
        return current;
      }
    }
    return null;
  }

  public boolean isStopped() {
    return stopped;
  }

  /**
   * This is where you should put the actual work of your thread. Exception thrown here will be handled, you can keep processing or end the
   * thread based on the return value of handleException(Throwable) method.
   *
   * @throws Throwable
   */
  protected abstract void doWork() throws Throwable;

  /**
   * You can optionally implement your own method to sleep between calls to doWork(); by default this method does nothing.
   *
   * @throws InterruptedException
   */
  protected void delay() throws InterruptedException {
    // do nothing
  }

  /**
   * Implement this to handle any exceptions thown from doWork() as well as any of the lifecycle methods (initialize & finish).
   *
   * @param throwable
   * @return true to keep working, false to stop the work loop
   */
  protected abstract boolean handleException(Throwable throwable);

  /**
   * If you override this method, be sure to have it call super.initialize() specially if you implement it in a subclass.
   */
  protected void initialize() throws Exception {
    // no op
  }

  /**
   * If you override this method, be sure to have it call super.finish() specially if you implement it in a subclass.
   */
  protected void finish() {
    // no op
  }

  /**
   * This will only execute if the current thread is the owner of this worker and manages the lifecycle automatically.
   */
  @Override
  public final void run() {
    // Only the WorkerThread created by the most recent start() runs the loop; a direct run() call
    // from any other thread, or from a replaced WorkerThread, returns at once.
    WorkerThread current = getCurrentWorkerThread();
    if (current == null || !current.equals(workerThread)) {
      // the only thread that should be allowed to run is the owner
      return;
    }
    stopped = false;

    try {
      initialize();
    } catch (Throwable e) {
      if (!handleException(e)) {
        current.running = false;
      }
    }

    while (current.running) {
      try {
        doWork();
      } catch (Throwable e) {
        if (!handleException(e)) {
          current.running = false;
        }
      }
      // Skips delay() once stopped, so the loop exits without waiting; finish() still runs after a
      // stop.
      if (current.running) {
        try {
          delay();
        } catch (InterruptedException e) {
          // clear the interrupted flag
          Thread.interrupted();
        }
      }
    }

    try {
      finish();
    } catch (Throwable e) {
      handleException(e);
    }

    // After a restart, workerThread points to the new thread, so the old thread finishes without
    // setting stopped and cannot mark the new one as stopped.
    if (current.equals(workerThread)) {
      // make sure we can only set stopped if this was the instance that set us to be running
      stopped = true;
      log.trace("AWorker stopped {}", this);
    }
  }

  /**
   * Starts the Worker with NORMAL priority.
   */
  public void start() {
    start(Thread.NORM_PRIORITY);
  }

  /**
   * Starts the Worker with the given Thread priority. Before calling this method the Worker is stopped (if it was running)
   *
   * @param threadPriority the priority of the AWorker Thread.
   */
  public void start(int threadPriority) {
    // always stop the current thread (it may have not been stopped)
    stop();
    workerThread = new WorkerThread(this);
    applyThreadName();
    workerThread.setDaemon(true);
    workerThread.setPriority(threadPriority);
    workerThread.start();
  }

  private void applyThreadName() {
    if (workerThread != null) {
      // The thread's hash code keeps names distinct across restarts, giving a name such as
      // "W12345_Test".
      workerThread.setName("W" + workerThread.hashCode() + "_" + threadName);
    }
  }

  /**
   * Stops the worker and wakes it up.
   */
  public void stop() {
    if (workerThread != null) {
      workerThread.running = false;
      wakeup();
    }
  }

  /**
   * Block the current thread until the worker is stopped. Typically, you would call stop and call join to wait for the thread to stop.
   */
  public void join() {
    if (workerThread != null) {
      try {
        workerThread.join();
      } catch (InterruptedException e) {
        log.warn("Could not join worker thread: {}", e.getMessage());
      }
    }
  }

  /**
   * Tells the worker to wake up.
   */
  public void wakeup() {
    synchronized (this) {
      // Wakes delay() or doWork() code that waits on this worker, so a stop takes effect without
      // waiting out the full timeout.
      notifyAll();
    }
  }

  /**
   * This allows the Worker to be interrupted while doing work
   */
  protected void interrupt() {
    if (workerThread != null) {
      workerThread.interrupt();
    }
  }

  /**
   * Calls Thread.isInterrupted on the current worker Thread
   */
  protected boolean isInterrupted() {
    if (workerThread != null) {
      return workerThread.isInterrupted();
    }
    return false;
  }

  /**
   * Prints out debugging info about this thread.
   */
  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append(this.getClass().getSimpleName()).append("@").append(this.hashCode()).append("[ ");
    stringBuilder.append("threadName = ").append(threadName);
    stringBuilder.append(", stopped = ").append(stopped);
    if (workerThread != null) {
      stringBuilder.append(", running = ").append(workerThread.running);
      stringBuilder.append(", thread.isDaemon = ").append(workerThread.isDaemon());
      stringBuilder.append(", thread.isAlive = ").append(workerThread.isAlive());
      stringBuilder.append(", thread = ").append(workerThread);
    }
    stringBuilder.append("]");
    return stringBuilder.toString();
  }

  /**
   * The WorkerThread is a Thread the maintains an owning AWorker and has a running flag. By checking the type of Thread.currentThread and
   * ensuring that the "owner" is "this", the AWorker can determine when stopped or running prevents the following scenario: 1. Start Thread
   * A 2. Stop Thread A 3. Thread A stopped = true 4. Start Thread B 5. At the same time Thread A has been stopped it sets its stopped
   * variable to true.
   * <p/>
   * By checking the owner of the Thread this works correctly.
   */
  private static class WorkerThread extends Thread {
    private volatile boolean running;
    private final AWorker owner;

    public WorkerThread(AWorker owner) {
      super(owner);
      super.setDaemon(true);
      this.owner = owner;
    }

    @Override
    public synchronized void start() {
      // Set before the thread starts so that run() sees running as true on its first check.
      running = true;
      super.start();
    }
  }

  /**
   * A simple test worker.
   */
  private static class TestWorker extends AWorker {

    public TestWorker(String threadName) {
      super(threadName);
    }

    @Override
    protected void doWork() throws Exception {
      System.out.println("DO WORK");
      synchronized (this) {
        wait(1000);
      }
    }

    @Override
    protected boolean handleException(Throwable throwable) {
      return true;
    }

  }

  public static void main(String[] args) {
    TestWorker testWorker = new TestWorker("Test");
    testWorker.start();
    delay(3000);
    testWorker.start();
    delay(2000);
    testWorker.stop();
    testWorker.start();
    testWorker.stop();
    testWorker.start();
    delay(4000);
    testWorker.stop();
    System.out.println("worker=" + testWorker);
  }

  private static void delay(final long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
}
