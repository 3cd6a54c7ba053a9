/*
 * Creates an hourly job, but only when a start time is stored for the domain. It hands that job to
 * the scheduler of the given target server. On each run, the stored start time is read again, and
 * notification messages go to members only once the current time is past it.
 */
package com.selvolor.dbengine.schedule;

import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.usernotify.AutoResponseMessage;

import java.io.Serializable;
import java.util.Calendar;

public class UserNotifyTask implements JobPackage.ExecuteInterface,Serializable{

	public static String createJob(String sTargetServerName) {
		UserNotifyTask unTask = new UserNotifyTask();
		return unTask.addJob(sTargetServerName);
	}

	public String addJob(String sTargetServerName) {
		AutoResponseMessage db = new AutoResponseMessage();
		long nStartTime = db.getStartDateTime( Service.getDomainName() );
		// A stored start time of 0 means no job is created, and null is returned instead of an id.
		if (nStartTime == 0) return null;
		JobPackage job = new JobPackage(this);
		job.m_sDomainName=Service.getDomainName();
		job.m_sName = "User Notify Task";
		job.m_nExecuteCount = -1; //For unlimited
		// The period is set in milliseconds here; the other tasks use setPeriodHour instead. The
		// first run also comes one full period after now.
		job.m_nPeriodTime = 3600000L; // one hour
		Calendar cl = Calendar.getInstance();
		job.m_nExecuteTime = cl.getTime().getTime() + job.m_nPeriodTime ;
 		// The job may be run locally or posted to another server, depending on the scheduler's
 		// server mapping for the target name.
 		Manager.getInstance().getScheduler().sendJob(sTargetServerName, job);
		Manager.getInstance().writeToLogFile(job.m_sDomainName,4098, "NotifyEmail", "A member notify email task is added = "
			+ job.m_nPeriodTime  / 60000 + " minutes to loop and repeat checking.");
 		return job.getId();

	}

	public int executeJob(JobPackage job) {
		AutoResponseMessage db = new AutoResponseMessage();
  		long nStartTime = db.getStartDateTime( Service.getDomainName() );
		Calendar cl = Calendar.getInstance();
		// The start time is read again on every run, so a later change to it takes effect without
		// recreating the job.
		if (cl.getTime().getTime() > nStartTime){
			Manager.getInstance().writeToLogFile(job.m_sDomainName,4098, "NotifyEmail", "Start to send notification email to members.");
 			db.startUserAlertMessage(Service.getDomainName());
 			Manager.getInstance().writeToLogFile(job.m_sDomainName,4098, "NotifyEmail", "Finish sending notification email to members.");
 		}
  		Manager.getInstance().writeToLogFile(job.m_sDomainName,4098, "NotifyEmail", "Finih Checking Notification.");
 	    return JobPackage.STATUS_COMPLETE;
	}

}
