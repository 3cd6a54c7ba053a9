/*
 * A task whose executeJob always reports completion; addLoopJob sends an endlessly repeating job
 * to a named server through the scheduler's sendJob.
 */
package com.selvolor.dbengine.schedule;

import com.selvolor.dbengine.controller.Manager;

import java.io.Serializable;
import java.util.Calendar;

public class RegularTask implements JobPackage.ExecuteInterface, Serializable {
	
	private boolean m_bUpdate = false;
	
	public int executeJob(JobPackage job) {

		if (m_bUpdate) {
			
		}
		
		
		return JobPackage.STATUS_COMPLETE;
	}
	
	// Sends a repeating job to the target server.
	public void addLoopJob(String sTargetServerName, int nSeconds) {
		
		JobPackage job = new JobPackage(this);
		job.m_sName = "Regular Task";

		job.m_nExecuteCount = -1;  // always loop
		// nSeconds * 1000 is int arithmetic. The first run is one period from now, and the status
		// stays at its default of 0 because setPeriodTime is not called.
		job.m_nPeriodTime = nSeconds * 1000;
		job.m_nExecuteTime = Calendar.getInstance().getTime().getTime() + job.m_nPeriodTime;
		Manager.getInstance().getScheduler().sendJob(sTargetServerName, job);
		
	}
	
	public void setUpdateFlag(boolean bUpdate) {
		m_bUpdate = bUpdate;
	}
}
