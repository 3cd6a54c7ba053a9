/*
 * Schedules and runs a recurring restore: the job's first run is set for 02:59:59 tomorrow and it
 * then repeats every given number of hours. Each run first pulls today's archives from the
 * configured FTP folder into the restore folder. It then runs the restore shell script for today's
 * date, and finally deletes old files from the restore folder. The scheduler calls executeJob on
 * this object, so downloadFiles and clearUp always run in that order within one run.
 */
package com.selvolor.dbengine.schedule;

import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.internet.SunFtpWrapper;
import com.selvolor.dbengine.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

public class RestoreTask implements JobPackage.ExecuteInterface,Serializable{
	public static String createJob(String sTargetServerName ,int nRepeatHours) {
		RestoreTask task = new RestoreTask();
		return task.addJob(sTargetServerName ,nRepeatHours);
		
	}
	/**
	 * The first run time is built from the calendar, not from the period: adding one day and then
	 * setting the time gives 02:59:59 tomorrow. The period is set only after the job has been
	 * handed to the scheduler.
	 */
	private String addJob(String sTargetServerName ,int nRepeatHours) {
		JobPackage job = new JobPackage(this);
		job.m_sName = "Restore Job";
		job.m_sDomainName=Service.getDomainName();
		// A count of -1 is never decremented by Scheduler.executeJob, so the job is never removed.
		job.m_nExecuteCount = -1; //For unlimited
		Calendar cl =Calendar.getInstance();
	    cl.add(Calendar.DAY_OF_YEAR, 1);
	    cl.set(Calendar.HOUR_OF_DAY, 2);
	    cl.set(Calendar.MINUTE, 59);
	    cl.set(Calendar.SECOND, 59);
		job.m_nExecuteTime = cl.getTime().getTime() ;
		Manager.getInstance().getScheduler().addJob(job);
		job.setPeriodHour(nRepeatHours);
		return job.getId();
	}
	public int executeJob(JobPackage job) {
		Manager.getInstance().writeToLogFile(job.m_sDomainName,4098, "RestoreJob", "------->Start to daily restore process<------");
		String sDomainName = Service.getDomainName();
		// When job is null, the service's own domain name is used.
		if (job != null){
			sDomainName = job.m_sDomainName;
		}
		downloadFiles(sDomainName);
		clearUp(sDomainName);
		 
		Manager.getInstance().writeToLogFile(job.m_sDomainName,4098, "RestoreJob", "------->Finish dialy restore process<------");
	    return JobPackage.STATUS_COMPLETE;
	}
	private void downloadFiles(String sDomainName) {
		Manager.getInstance().writeToLogFile(sDomainName, 4098, "UploadFile", "Step 1=" + Manager.getInstance().getConfigFileValue("ftp-ipport", null ));
		// Without an FTP address nothing is downloaded, and the restore script below is not run
		// either.
		if(Manager.getInstance().getConfigFileValue("ftp-ipport", null) == null) return;
		String sLocalFolder = Manager.getRestoreFolder();
		try{
			File f= new File(sLocalFolder);
	        if(!f.exists())f.mkdirs();
		}catch (Exception e){}
	 	// The suffix is a dash, the first ten characters of the current date-time string, and
	 	// ".tar.gz". Only remote names ending in it count as today's archives.
	 	String sTodayFiles = "-" + Utilities.getTodayDateTime().substring(0,10) + ".tar.gz";
	 	System.out.println("sTodayFiles=" + sTodayFiles);
 		SunFtpWrapper ftp = new SunFtpWrapper();
		Manager.getInstance().writeToLogFile(sDomainName, 4098, "UploadFile", "Step 2=" + Manager.getInstance().getConfigFileValue("ftp-ipport", null ));
 		try {
 			if(ftp.loginServer(Manager.getInstance().getConfigFileValue("ftp-ipport", null), Manager.getInstance().getConfigFileValue("ftp-userinfo", null),Manager.getInstance().getConfigFileValue("ftp-folder", null))){
 				List ltFiles = ftp.getFiles();
 				Manager.getInstance().writeToLogFile(sDomainName, 4098, "UploadFile", "Step 3=" + ltFiles + "," + ltFiles.size());
 				for(int i = 0 ; ltFiles  != null && i < ltFiles.size() ; i ++) {
 					String sRemoteFile = (String)ltFiles.get(i);
 					// A file is fetched only if the local target path still resolves inside the
 					// restore folder after canonicalisation.
 					if (sRemoteFile.endsWith(sTodayFiles) && isInsideFolder(sLocalFolder, sLocalFolder + "/" + sRemoteFile)){
 						Manager.getInstance().writeToLogFile(sDomainName, 4098, "UploadFile", "Begin to upload file =" + sRemoteFile);
	 					ftp.download(sLocalFolder + "/" + sRemoteFile, sRemoteFile);
						Manager.getInstance().writeToLogFile(sDomainName, 4098, "UploadFile", "Finished upload file." );
	 				}
 				}
 			}
 			else {
				Manager.getInstance().writeToLogFile(sDomainName, 4098, "UploadFile", "Failed to connect to " + Manager.getInstance().getConfigFileValue("ftp-ipport", null ) );
				
 			}
 		}catch (Exception e){e.printStackTrace();}
 		finally{
 			// Logout runs whether login succeeded, failed or threw.
 			ftp.logout();
 			
 		}	
 		//2. restore database.
        StringBuffer sbContent = new StringBuffer();
       	// This step runs after a failed login or a download error too, because the early return
       	// above only covers a missing FTP address.
       	Utilities.runShellCmd("sh " + Manager.getDataFileFolder() + "/restoreomniserve.sh " + Utilities.getTodayDateTime().substring(0,10) + " onlydata", sbContent);
    	Manager.getInstance().writeToLogFile(sDomainName, 4098, "Restore", sbContent.toString());
	}

	/**
	 * Both paths are canonicalised, and the base gets a trailing separator, so a base of /r does
	 * not match /r2/x. If canonicalisation fails, the result is false and the file is skipped.
	 */
	private static boolean isInsideFolder(String sFolder, String sPath) {
		try {
			String sBase = new File(sFolder).getCanonicalPath();
			String sTarget = new File(sPath).getCanonicalPath();
			return sTarget.startsWith(sBase.endsWith(File.separator) ? sBase : sBase + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void clearUp(String sDomainName) {
		int nDays = 7;
	 
		// 7 * 24 * 3600 * 1000 gives 604,800,000 ms, which still fits in an int.
		int nTotal = Utilities.rmFiles(Manager.getRestoreFolder() , nDays * 24 * 3600 * 1000);
		Manager.getInstance().writeToLogFile(sDomainName, 4098, "UploadFile", "Total clear files=" + nTotal );
		
	}
	
	
	
	/**
	 * Runs the download-and-restore step directly for one fixed domain name, outside the
	 * scheduler.
	 */
	public static void main(String args[]){
		RestoreTask task = new RestoreTask();
 		task.downloadFiles("www.demo-site.example");
	    Calendar cl =Calendar.getInstance();
 	    cl.add(Calendar.DAY_OF_YEAR, 1);
	    cl.set(Calendar.HOUR_OF_DAY, 02);
	    cl.set(Calendar.MINUTE, 00);
	    cl.set(Calendar.SECOND, 01);
	}
}
