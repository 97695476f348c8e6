package $core$teltetix$50$1074;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;

/**
 * Base for clients that block by polling. waitFor either dispatches one pending AWT event or
 * sleeps on lock for at most 100 ms, and rethrows any error stored by another thread.
 */
public class ClientBase extends ComponentBase {

  public Object lock;
  public ClientException error;
  public WaitCallback progressCallback;
  public int timeoutSeconds;
  public boolean useEventQueue;

  private static EventQueue eventQueue;
  private static Thread dispatchThread;
  public static SocketOptions dispatcher;
  private static int jdkVersion = 1;


  static {
    String ver = System.getProperty("java.version", "1.1");

    // Plain string comparison of the version property. 1.5 and later, "9", "11" or "17.0.15"
    // among them, sort after "1.5" and take the last branch.
    if (ver.compareTo("1.2") < 0) {
      // 1.0 or 1.1
      jdkVersion = 1;
    } else if (ver.compareTo("1.3") < 0) {
      // 1.2
      jdkVersion = 2;
    } else if (ver.compareTo("1.4") < 0) {
      // 1.3
      jdkVersion = 3;
    } else if (ver.compareTo("1.5") < 0) {
      // 1.4
      jdkVersion = 4;
    } else {
      // 1.5 and later
      jdkVersion = 5;
    }

    initDispatcher(jdkVersion);
  }

  /**
   * Returns true when the requested level does not exceed the detected one. Otherwise it warns on
   * stderr and dispatcher stays unset.
   */
  private static boolean isJdkAtLeast(int jdk) {
    if (jdk <= jdkVersion) {
      return true;
    } else {
      System.err.println("Cannot simulate JDK " + jdk +
          ". Current JDK is " + System.getProperty("java.version", "unknown") + ".");
      return false;
    }
  }

  private static void initDispatcher(int jdk) {
    if (isJdkAtLeast(jdk)) {
      if (jdk < 2) {
        // 1.0 or 1.1
        dispatcher = new DefaultSocketOptions();
      } else {
        // 1.2 and later
        dispatcher = new DefaultSocketOptions();
      }
    }
  }


  public ClientBase(Object lock) {
    this.lock = lock;
  }

  /**
   * notifyAll wakes threads sleeping in waitFor so they see the new timeout at once instead of
   * after their current slice.
   */
  public void setTimeout(int value) {
    synchronized (lock) {
      timeoutSeconds = value;
      lock.notifyAll();
    }
  }

  public int getTimeout() {
    return timeoutSeconds;
  }

  public void setUseEventQueue(boolean useEventQueue) throws ClientException {
    synchronized (lock) {
      this.useEventQueue = useEventQueue;
    }
  }

  /**
   * lock must be held here because waitFor calls lock.wait, which requires owning the monitor.
   */
  public void pollBriefly() throws ClientException {
    synchronized (lock) {
      waitFor(50);
    }
  }

  /**
   * The remaining time is endTime + timeout - now. For example, endTime 10000, timeout 30 s and
   * now 25000 give 15000 ms. Past the deadline the value is negative and waitFor throws error 201.
   * endTime 0 means no deadline: one slice of waiting.
   */
  public void waitUntil(long endTime) throws ClientException {
    waitFor((endTime == 0) ? 100 : (int) (endTime + (timeoutSeconds * 1000) - System.currentTimeMillis()));
  }

  /**
   * Callers must hold lock when the timeout is above 0. error is checked both before and after the
   * wait so a failure set meanwhile surfaces in this call.
   */
  public void waitFor(int millisecondsTimeout) throws ClientException {
    if (error != null) {
      throw error;
    }

    if (millisecondsTimeout < 0) {
      // Negative values for millisecondsTimeout are not supported.
      throw new ClientException(201);
    }

    if (useEventQueue) {
      if (eventQueue == null) {
        // Get a handle to the system's event queue
        EventQueue eq = null;

        try {
          eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
        } catch (Throwable e) {
        }

        // Only use the event queue if it is accessible
        useEventQueue = (eq != null);

        // With no system queue this call returns without sleeping, and later calls fall through to
        // plain waiting.
        if (!useEventQueue) {
          return;
        }

        // Remember the dispatch thread when called on it.
        if (jdkVersion > 1) {
          if (EventQueue.isDispatchThread()) {
            dispatchThread = Thread.currentThread();
          }
        }

        // On JDK 1 the system queue is used directly. Later versions push a proxy so that the
        // protected dispatchEvent can be reached through it.
        if (jdkVersion == 1) {
          eventQueue = eq;
        } else {
          eventQueue = new EventQueueProxy();

          // Push the proxy event queue on the stack
          dispatcher.swap(eq, eventQueue);
        }
      }

      // Events are pulled only on the dispatch thread, or on JDK 1 where that cannot be checked.
      // After one dispatch the method returns and skips the sleep.
      if ((dispatchThread == Thread.currentThread() ||
          jdkVersion == 1 || EventQueue.isDispatchThread()) &&
          eventQueue.peekEvent() != null) {
        // Dispatch an event pending in the proxy.
        try {
          if (jdkVersion == 1) {
            dispatcher.postEvent(eventQueue.getNextEvent());
          } else {
            ( (EventQueueProxy) eventQueue).dispatchEvent(eventQueue.getNextEvent());
          }
          return;
        } catch (Throwable t) {
          // Eat any exceptions that occur during event dispatching.
        }
      }
    }

    if (progressCallback != null) {
      progressCallback.onWait(millisecondsTimeout);
    }

    if (millisecondsTimeout > 0) {
      // Sleep
      try {
        // Sleeps in slices of at most 100 ms, e.g. 50 gives 50 and 500 gives 100. Interrupts are
        // ignored.
        lock.wait((millisecondsTimeout > 100) ? 100 : millisecondsTimeout);
      } catch (InterruptedException ex) {
      }
    }

    if (error != null) {
      throw error;
    }
  }

  public static EventQueue setEventQueue(EventQueue eq) {
    eventQueue = eq;
    return eq;
  }

  public static Thread setDispatchThread(Thread dt) {
    dispatchThread = dt;
    return dt;
  }


  class EventQueueProxy extends EventQueue {

    private final ClientBase owner = ClientBase.this;


    public void dispatchEvent(AWTEvent event) {
      super.dispatchEvent(event);
    }

    public void push(EventQueue newEventQueue) {
      synchronized (owner.lock) {
        // The proxy is popped first, which clears the statics, and only then is the new queue
        // pushed on the system queue.
        pop();

        EventQueue eq = null;

        try {
          eq = Toolkit.getDefaultToolkit().getSystemEventQueue();
        } catch (Throwable t) {
          // eat any exceptions
        }

        if (eq != null) {
          eq.push(newEventQueue);
        }
      }
    }

    /**
     * Clearing the statics makes the next waitFor detect the queue again and push a fresh proxy.
     */
    public void pop() {
      synchronized (owner.lock) {
        super.pop();
        setEventQueue(null);
        setDispatchThread(null);
      }
    }
  }
}
