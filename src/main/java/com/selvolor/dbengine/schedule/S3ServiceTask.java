/*
 * Registers a repeating job whose first run comes ten minutes after creation. Each run analyses
 * the log files in the log folder and then the disk space. It then removes stored files that are
 * older than a configured number of days, and logs each step under the job's domain.
 */
package com.selvolor.dbengine.schedule;

import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.database.CommunityFile;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.util.AmazonS3;
import com.selvolor.dbengine.util.Utilities;

import java.io.Serializable;
import java.util.Calendar;

public class S3ServiceTask implements JobPackage.ExecuteInterface,Serializable{
    public static String createJob(String sTargetServerName ,int nRepeatHours) {
 		S3ServiceTask task = new S3ServiceTask();
 		// The target server name is not used; the job is always added to the local scheduler.
 		return task.addJob(nRepeatHours);
   
    }
    private String addJob(int nRepeatHours) {
		JobPackage job = new JobPackage(this);
		job.m_sDomainName=Service.getDomainName();
		job.m_sName = "S3 Service Task";
		job.m_nExecuteCount = -1; //For unlimited
		Calendar cl =Calendar.getInstance();
		// 600 * 1000 is 600,000 ms, so the first run comes ten minutes from now.
		job.m_nExecuteTime = cl.getTime().getTime() + 600 * 1000;
 		Manager.getInstance().getScheduler().addJob(job);
 		job.setPeriodHour(nRepeatHours);
 		return job.getId();
    }
	public int executeJob(JobPackage job) {
		Manager.getInstance().writeToLogFile(job.m_sDomainName,4098, "S3 Service", "Start to analysis s3 log files.");
 		AmazonS3 as3 = new AmazonS3();
 		int nCount = as3.analysisLog(Manager.getLogFolder());
 		Manager.getInstance().writeToLogFile(job.m_sDomainName,4098, "S3 Service", "Anslysis log is finished with total = " + nCount);
 		as3.analysisDiskSpace();
 		
 		// The value 10 is both the config default and the second argument to getInt, used when the
 		// text does not parse.
 		int nMaxExpiredDays = Utilities.getInt(Manager.getInstance().getConfigFileValue("file-maxexpireddays", "10"), 10);
 		// Expiry is checked for the service's current domain, not the job's stored domain name.
 		int nRemoveFiles = CommunityFile.checkExpiredFiles(Service.getDomainName(),  nMaxExpiredDays) ;
 		Manager.getInstance().writeToLogFile(job.m_sDomainName,4098, "S3 Service", "Try to remove file=" + nRemoveFiles + "," + nMaxExpiredDays);
 		if (nRemoveFiles > 0)Manager.getInstance().writeToLogFile(job.m_sDomainName,4098, "S3 Service", "Expired files are removed from s3 = " + nRemoveFiles);

 		
 		
 		Manager.getInstance().writeToLogFile(job.m_sDomainName,4098, "S3 Service", "End of analysis s3 log files.");
	    return JobPackage.STATUS_COMPLETE;
	}
  
}
