/*
 * Wraps an external indexer executable as a Process, and a monitor thread restarts it when it
 * exits. The constructor builds the command line and sets g_doUnixFIFO to false just before
 * testing it, so construction always takes the N_ path: Runtime.exec, a one-byte handshake, then a
 * monitor thread running run. The monitor and callers coordinate with wait/notify on this object.
 * getProcess wakes the monitor blocked in N_waitForProcess and then waits until the monitor calls
 * N_notifyStarted. The X_ path starts the executable natively and talks to it through two /tmp
 * files named by process id. Those are the only streams this object exposes.
 */
package com.syrorio.srv.fulltextsearch;

import com.syrorio.rt.util.AGC;
import com.syrorio.srv.ambry.AmbryThread;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//=========================================================================//
// class AgFulcIndexer
//                                                                         //
// This is the indexer process wrapper.  When an instance is created it    //
// creates the indexer process.  It waits on its internal thread for the   //
// indexer process to die.                                                 //
//=========================================================================//

class AgFulcIndexer extends Process implements Runnable {
  /**
   * The live child, or null when none is running or it has exited.
   */
  private Process mN_IXProc;
  private AmbryThread mN_Thread;
  /**
   * Set by the monitor once it has picked up a child; cleared when that child exits, so getProcess
   * knows to recreate it.
   */
  private boolean mN_started;
  private boolean mN_run;
  private int mX_pid;
  private InputStream mX_inputStream;
  private OutputStream mX_outputStream;

  /**
   * These statics are shared by all instances and rewritten by each constructor call.
   */
  static String g_agfulcix;
  static boolean g_doUnixFIFO;
  static boolean g_debugIXP;

  AgFulcIndexer(boolean debug) {
    g_debugIXP = debug;
    // For example, with debug true and dbg_FTMFTEST false, the command is the executable path plus
    // " -v".
    g_agfulcix = AGC.getExecutablePath("agfulcix")
                   + (g_debugIXP ? " -v" : "")
                   + (FullTextIndexer.dbg_FTMFTEST ? " -m" : "");
    g_doUnixFIFO = false;
    if (g_doUnixFIFO)
    {
      X_initialize();
    }
    else
    {
      N_initialize();
    }
  }

  synchronized Process getProcess() {
    return (g_doUnixFIFO) ? X_getProcess() : N_getProcess();
  }

  synchronized void shutDown() {
    if (g_doUnixFIFO) {
      X_shutDown();
    } else {
      N_shutDown();
    }
  }

  private boolean checkProcessStart(InputStream is) throws IOException {
    // Start by reading status
    int ch = is.read();
    switch (ch) {
      case '[' : // success
        is.read(); // consume the following byte
        if (g_debugIXP) {
          FullTextIndexer.ECHO("FT Indexer Process Started");
        }
        return true;
      case 'Z' : // Error: Fulcrum failed to start properly
        is.read(); // consume the following byte
        if (g_debugIXP) {
          FullTextIndexer.ECHO("FT Indexer Process Fulcrum initialization error.");
        }
        break;
      default : // Process started but not responding
        if (g_debugIXP) {
          FullTextIndexer.ECHO("FT Indexer Process Not Responding ("+ch+")");
        }
        break;
    }
    return false;
  }

  // ** Normal/Platform specific IXP functions

  private void N_initialize() {
    mN_started = false;
    mN_run = true;
    try {
      // The monitor thread is started even if the first process fails, so later getProcess calls
      // can be confirmed. N_waitStarted then blocks until run calls N_notifyStarted.
      boolean created = N_createProcess();
      mN_Thread = new AmbryThread(this, "FulcrumIndexer Process Monitor");
      mN_Thread.start();
      if (created) {
        N_waitStarted();
      }
    }catch(Throwable T) {
      N_shutDown();
    }
  }

  private Process N_getProcess() {
    // Recreates the child when there is none or the monitor has not yet confirmed it. The notify
    // wakes the monitor and N_waitStarted blocks until it confirms.
    if (((mN_IXProc==null)||(!mN_started)) && N_createProcess()) {
      N_notifyForProcess();
      N_waitStarted();
    }
    return mN_IXProc;
  }

  private void N_shutDown() {
    // mN_run is cleared first so the monitor loop exits once the interrupt wakes it.
    mN_run=false;
    if (g_debugIXP) {
      FullTextIndexer.ECHO("FT Indexer Process Shutdown started");
    }
    if (mN_IXProc!=null) {
      try {
        mN_IXProc.destroy();
      } catch (Throwable T) {}
    }
    mN_IXProc=null;
    if (mN_Thread!=null) {
      try {
        mN_Thread.interrupt();
      } catch (Throwable T) {}
    }
    if (g_debugIXP) {
      FullTextIndexer.ECHO("FT Indexer Process Shutdown complete");
    }
    mN_Thread = null;
  }

  private synchronized void N_waitStarted() {
     // Waits at most once and returns after any notify or interrupt; wait releases this object's
     // lock meanwhile.
     if(!mN_started) {
       try {
         wait();
       } catch (Throwable T) {}
     }
   }

   private synchronized void N_notifyStarted() {
     mN_started = true;
     notify();
   }

   private synchronized boolean N_waitForProcess() {
     if (mN_IXProc==null) {
        try {
          wait();
        } catch (Throwable T) {}
     }
     // Returns false when woken without a child, for example by a shutdown interrupt, so run
     // rechecks mN_run.
     return (mN_IXProc!=null);
   }

   private synchronized void N_notifyForProcess() {
     notify();
   }

   private boolean N_createProcess() {
    try {
      // exec(String) splits the command line, flags included, on whitespace.
      mN_IXProc=java.lang.Runtime.getRuntime().exec(g_agfulcix);
      if (g_debugIXP) {
        FullTextIndexer.ECHO("FT Indexer Process Created: "+g_agfulcix);
      }
      if (checkProcessStart(mN_IXProc.getInputStream())) {
        return true;
      }
      else {
        // Process started but did NOT initialize correctly.
        // Something is likely wrong with fulcrum.
        try {
          mN_IXProc.destroy();
        } catch (Throwable T2) {}
        // A child that fails the handshake is destroyed and nulled, so getProcess returns null.
        mN_IXProc = null;
      }
    } catch (Throwable T) {
      String msg = "FullTextIndexer unable to create indexer process, error: "+ T;
      System.err.println(msg);
      if(g_debugIXP) {
        FullTextIndexer.ECHO(msg);
      }
    }
    return false;
   }

   public void run() {
    while(mN_run) {
      if (N_waitForProcess()) {
        N_notifyStarted();
        if(g_debugIXP) {
          FullTextIndexer.ECHO("FTIndexerProcess Listener Started");
        }
        try {
           // Blocks until the child exits. A shutdown interrupt ends the wait with an exception,
           // which is caught below.
           int rc = mN_IXProc.waitFor();
           String msg = "FullTextIndexer indexer process terminated with code: "+rc;
           if(g_debugIXP) {
             FullTextIndexer.ECHO(msg);
           }
        }catch(Throwable T2) {
           String msg = "FullTextIndexer indexer process terminated abnormally: "+ T2;
           if(g_debugIXP) {
             FullTextIndexer.ECHO(msg);
           }
        }
        try {
          // exitValue throws while the child is still running, so the reference is cleared only
          // after a real exit. If shutdown already nulled it, the resulting NullPointerException
          // is ignored.
          mN_IXProc.exitValue();
          mN_IXProc = null;
        } catch (IllegalThreadStateException itse) {
          // Do nothing here...  We only care about value if it's set...
        } catch (NullPointerException npe) {
          // We could get here if mN_IXProc is null.  Ignore it.
        }
      }
      // Reset every pass, so the next getProcess call starts a fresh child.
      mN_started=false;
    }
    if(g_debugIXP) {
      FullTextIndexer.ECHO("FTIndexerProcess Listener Exiting");
    }
  }


  // *** unix FIFO methods
  private static native int natStartProcess(String commandline);
  private static native int natGetProcessId();

  private void X_initialize() {
     X_getProcess();
  }

  private Process X_getProcess() {
    if (!X_ping()) {
      mX_pid=natGetProcessId();
      // If rc==0, success, else fail
      int rc=natStartProcess(g_agfulcix+" -X"+mX_pid+" &");
      if (rc!=0) {
        if(g_debugIXP) {
          FullTextIndexer.ECHO("FT Indexer Process Failed: "+rc+" "+g_agfulcix);
        }
        throw new RuntimeException(FullTextRSRC.getIC().buildMessage(0, (String)null, null));
      }
      try {
        // Waits 3 seconds before opening each /tmp file, the input file first. A false handshake
        // result is only logged, and the wrapper is still returned.
        Thread.sleep(3000);
        mX_outputStream = new FileOutputStream("/tmp/agfulcix_I_"+mX_pid);
        Thread.sleep(3000);
        mX_inputStream = new FileInputStream("/tmp/agfulcix_O_"+mX_pid);
        // Now check startup based on input stream
        if (checkProcessStart(mX_inputStream)) {
          // Server is ready now.
          if(g_debugIXP) {
            FullTextIndexer.ECHO("FT Indexer Process Started");
          }
        }
      }catch(Throwable T) {
        if (g_debugIXP) {
          FullTextIndexer.ECHO("FT Indexer Process Error: "+ T+" "+g_agfulcix);
        }
        X_shutDown();
        // Any failure while opening the files closes the streams and returns null.
        return null; // Unusable process
      }
    }
    return this;
  }

  private void X_shutDown() {
    // Close pipes
    if (mX_outputStream!=null) {
      try {
        // Byte 1 is written before the output stream is closed.
        mX_outputStream.write(1); // CTRL-A
        mX_outputStream.close();
      } catch (Throwable T) {}
      mX_outputStream=null;
    }
    if (mX_inputStream!=null) {
      try {
        mX_inputStream.close();
      } catch (Throwable T) {}
      mX_inputStream=null;
    }
    mX_pid=0;
  }

  private boolean X_ping() {
    if  (mX_inputStream!=null && mX_outputStream!=null) {
      try {
        if (g_debugIXP) {
          FullTextIndexer.ECHO("FT Indexer Process Pinging");
        }
        mX_outputStream.write('\\');
        mX_outputStream.write('c');
        // The || short-circuits, so a second byte is read only when the first is not a backslash.
        if ('\\'== mX_inputStream.read() || 'c' == mX_inputStream.read()) {
          if (g_debugIXP) {
          FullTextIndexer.ECHO("FT Indexer Process PING OK");
          }
          return true;
        }
      }catch(Throwable T) {
      }
    }
    if (g_debugIXP) {
      FullTextIndexer.ECHO("FT Indexer Process PING FALSE");
    }
    return false;
  }

  // ** Stubs for abstracts

  public void destroy() {}
  /**
   * These stubs expose no child state: exitValue and waitFor return 0, and on the N_ path both
   * stream getters return null.
   */
  public int exitValue() {return 0;}
  public InputStream getErrorStream() {return null;}
  public InputStream getInputStream() {return mX_inputStream;}
  public OutputStream getOutputStream() {return mX_outputStream;}
  public int waitFor() throws InterruptedException {return 0;}
}
