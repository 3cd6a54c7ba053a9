/*
 * Runs a job on its own thread or on a Timer. With a non-negative type, run calls the
 * ThreadInterface job at once and then after every interval until it is stopped. With a negative
 * type, run waits one interval and then makes a single ThreadInterface2 call with the stored
 * object. startSchedule and stopSchedule drive the same ThreadInterface job from a
 * java.util.Timer, apart from run.
 */
package com.selvolor.dbengine.util;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ThreadProcess extends Thread
{
    private ThreadInterface m_tiParent;
    private ThreadInterface2 m_tiParent2;
    private int m_nType = 0;
    private long m_nInterval = 0;
    private boolean m_bThreadDone = false;
    private boolean m_bRunning = false;
    private Object m_object;
    private Timer    m_tm;

	// Constructor
	public ThreadProcess(ThreadInterface tiParent, int nType, long nInterval)
	{
		m_tiParent  = tiParent;
		m_nType     = nType;
		m_nInterval = nInterval;
	}
	// Constructor2
	public ThreadProcess(ThreadInterface2 tiParent, int nType, long nInterval, Object object)
	{
		m_tiParent2 = tiParent;
		m_nType     = nType;
		m_nInterval = nInterval;
		m_object    = object;
	}
	public void run()
	{
	     m_bRunning = true;
	     if ( m_nType >= 0)  {
	         doingJob();
	         // An interval of zero or less means the job runs only once.
	         while(m_nInterval > 0  && !m_bThreadDone)
	         {
	            try{
	               sleep(m_nInterval);
	            }
	            catch(InterruptedException ie)
	            {
	            }
	            
	            // When stopRun interrupts the sleep, the job still runs once more before the loop
	            // sees the done flag.
	            doingJob();
	         }
	     }
	     else  {
            try
            {
               sleep(m_nInterval);
               m_tiParent2.doingJob(m_nType, m_object);
            }
            catch(Exception ie)
            {
            	ie.printStackTrace();
            }
	     }
	     m_bRunning = false;
	}

	private void doingJob()
	{
	   try
       {
			m_tiParent.doingJob(m_nType, m_nInterval);
	   }catch(Exception ie)
        {
		ie.printStackTrace();
        }
	}

	public void stopRun(long lmsecs)
	{
		// Does nothing unless run is under way; otherwise it waits up to lmsecs for the thread to
		// end.
		if ( m_bRunning == true )  {
	       m_bThreadDone = true;
	       try{
 	           interrupt();
	           join(lmsecs);
	       }
	       catch(Exception ex)
	       {
	       }
		}
	}
    public void startSchedule(long lDelay, long lPeriod)  {
	    m_tm = new Timer();
	    // Timer.schedule repeats with a fixed delay, so a slow job pushes later runs back; each
	    // call creates a new Timer, and stopSchedule cancels only the latest one.
	    m_tm.schedule( new MyTimerTask(), lDelay, lPeriod  );    	
    }
    public void startSchedule(Date dt, long lPeriod)  {
	    m_tm = new Timer();
	    m_tm.schedule( new MyTimerTask(), dt, lPeriod  );    	
    }    
    public void stopSchedule()  {
        if ( m_tm != null )   {
        	m_tm.cancel();
        }
    }    
 	public interface ThreadInterface
	{
       public void doingJob(int nType, long nInterval);
	}
 	public interface ThreadInterface2
	{
       public void doingJob(int nType, Object object);
	}
	class MyTimerTask extends TimerTask {
        public void run() {	
    		doingJob();		
        }
    }
}
