/*
 * Describes one scheduled job: its caller, an ID from Utilities.getUniqueId(8) made at
 * construction, timing values in milliseconds, a repeat count and a status. The setPeriod methods
 * convert minutes or hours to milliseconds and pass them to setPeriodTime. setPeriodTime queues
 * the job for a positive period, suspends it otherwise, and logs the change. ExecuteInterface is
 * the type of m_Caller and is implemented by each task.
 */
package com.selvolor.dbengine.schedule;

import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.util.Utilities;

import java.io.Serializable;

public class JobPackage implements Serializable {
	
	public static final short TYPE_SINGLETON = 1;
	public static final short TYPE_MULTITHREAD = 2;
	
	public static final short STATUS_UNKNOWN = 0;
	public static final short STATUS_RECEIVED = 1;
	public static final short STATUS_QUEUED = 2;
	public static final short STATUS_RUNNING = 3;
	public static final short STATUS_COMPLETE = 4;
	public static final short STATUS_FAILED = 5;
	public static final short STATUS_SUSPEND = 6;
	
	public static final short EXECUTETYPE_COMMON = -100;
	public static final short EXECUTETYPE_EMAIL = -200;
	public static final short EXECUTETYPE_BACKUP = -300;
	
	public static final short EXECUTEWAY_INSTANT = 1;  // Run the job immediately.
	public static final short EXECUTEWAY_DELAY = 2;    // Add the job into queue.
	
	private String m_sId;
	
	public short m_nThreadType = TYPE_MULTITHREAD;

	public String m_sDomainName;
	public String m_sName;
	
	/**
	 * Holds STATUS_ values; setPeriodTime moves it between STATUS_QUEUED and STATUS_SUSPEND.
	 */
	public int m_nExecuteStatus;  // 2=in queue 3=In execute 4=Done 5=Failed
	public short m_nExecuteType;	// Internal Types
	public short m_nExecuteWay = EXECUTEWAY_DELAY;	// instant run or delay
	
	public Object m_Object;	// Any object
	public long m_nExecuteTime = 0;  // execute time 
	public long m_nPeriodTime = 0;   // repeat in the period time.
	public long m_nExecuteCount = 1; // execute how many time. -1 = always execute.
	
	public boolean m_bRunNow = false;
	
	public ExecuteInterface m_Caller;
	public JobPackage(ExecuteInterface caller) {
		m_Caller = caller;
		m_sId = Utilities.getUniqueId(8);
		m_nExecuteType = EXECUTETYPE_COMMON;
	}
	
	public String getId() {
		return m_sId;
	}

	public void setPeriodMinute(int nMinutes) {
		// Uses int arithmetic: 90 minutes gives 5,400,000 ms, and the singleton type only makes
		// the log report minutes.
		setPeriodTime(nMinutes * 60 * 1000, TYPE_SINGLETON);
	}
	
	public int getPeriodMinute() {
		// Truncates, so a 90,000 ms period reads as 1 minute.
		return (int)(m_nPeriodTime / (60 * 1000));
	}
	
	public void setPeriodHour(int nHours) {
		// 24 hours gives 86,400,000 ms, computed in long because of 60L.
		setPeriodTime(nHours * 60L * 60 * 1000, TYPE_MULTITHREAD);
	}
	
	public int getPeriodHour() {
		return (int)(m_nPeriodTime / (60 * 60 * 1000));
	}
	
	public void setPeriodTime(long nMiniSeconds, int nType) {
		// nType only chooses minutes or hours for the log message; it is not stored in
		// m_nThreadType.
		if (nMiniSeconds > 0) {
			m_nPeriodTime = nMiniSeconds;
			m_nExecuteStatus = STATUS_QUEUED;
			if (nType == TYPE_SINGLETON) {
				Manager.getInstance()
					.writeToLogFile(m_sDomainName, 4098, "Scheduler", m_sName + " is set in queue with repeat in every "
							+ (m_nPeriodTime / (60 * 1000)) + " minutes."); 
			}
			else {
				Manager.getInstance()
					.writeToLogFile(m_sDomainName, 4098, "Scheduler", m_sName + " is set in queue with repeat in every "
								+ (m_nPeriodTime / (60 * 60 * 1000)) + " hours.");
			}
		}
		else {
			// The period reads 0 while suspended, so the same period given again queues the job again.
			m_nPeriodTime = 0;
			// Logs only on the change into suspension, so repeated calls with 0 produce one log
			// line.
			if (m_nExecuteStatus != STATUS_SUSPEND) {
				m_nExecuteStatus = STATUS_SUSPEND;
				Manager.getInstance()
					.writeToLogFile(m_sDomainName, 4098, "Scheduler", m_sName + " is suspend now.");
			}
		}
	}
	
	public interface ExecuteInterface {
		public int executeJob(JobPackage job);
	}
}
