/*
 * Runs a repeating backup. createJob builds a job that first fires at 02:01:01 and then repeats
 * every given number of hours, and executeJob does the work on each run. executeJob runs three
 * shell scripts from the data folder in turn, logs each script's output and passes it to transfer,
 * which takes the file path marked by '<' and uploads it to S3 or FTP, depending on the
 * backup-site setting. clearUp then deletes older backups from the same place, and the cache files
 * are cleaned.
 */
package com.selvolor.dbengine.schedule;

import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.internet.SunFtpWrapper;
import com.selvolor.dbengine.util.FileStorage;
import com.selvolor.dbengine.util.Utilities;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BackupTask implements JobPackage.ExecuteInterface, Serializable {
	
	/**
	 * Each call makes a new BackupTask and a new job, so two calls schedule two separate jobs; the
	 * job's ID is returned.
	 */
	public static String createJob(String sTargetServerName, int nRepeatHours) {
		
		BackupTask bkTask = new BackupTask();
		return bkTask.addJob(sTargetServerName, nRepeatHours);
	}
	
	private String addJob(String sTargetServerName, int nRepeatHours) {
		JobPackage job = new JobPackage(this);
		job.m_sName = "Backup Job";
		job.m_sDomainName = Service.getDomainName();

		job.m_nExecuteCount = -1;  // always loop
		Calendar cl = Calendar.getInstance();
		// Picks the next 02:01:01. At 14:30 the hour is above 2, so the date moves to tomorrow. At
		// 01:00 or 02:30 the hour is not above 2, so today's 02:01:01 is used, which at 02:30 has
		// already passed.
		if (cl.get(Calendar.HOUR_OF_DAY) > 2) {
			cl.add(Calendar.DAY_OF_YEAR, 1);
		}
		cl.set(Calendar.HOUR_OF_DAY, 2);
		cl.set(Calendar.MINUTE, 1);
		cl.set(Calendar.SECOND, 1);
		job.m_nExecuteTime = cl.getTime().getTime();
		Manager.getInstance().getScheduler().addJob(job); 
		
		// The period is set after the job is handed to the scheduler; a repeat of 0 or less makes
		// setPeriodTime suspend the job with no period.
		job.setPeriodHour(nRepeatHours); 
		return job.getId();
	}
	
	public int executeJob(JobPackage job) {

		Manager.getInstance()
			.writeToLogFile(job.m_sDomainName, 4098, "BackupJob", "------->Start to daily background process<------");
		
		// Backup database
		StringBuffer sbContent = new StringBuffer();
        // The script's output is captured in sbContent, logged, and then scanned by transfer for
        // the file the script produced.
        int nExitRet = Utilities.runShellCmd("sh " + Manager.getDataFileFolder() + "/backupomniserve.sh " + Service.getDomainName() +" "+ Service.getDomain(), sbContent);
        
        Manager.getInstance()
			.writeToLogFile(job.m_sDomainName, 4098, null, sbContent.toString());
        
        transfer(job, sbContent);
        
        // Backup website
        sbContent.delete(0, sbContent.length());
        // The buffer is emptied first so that transfer sees only this script's output and not the
        // previous script's '<' path.
        nExitRet = Utilities.runShellCmd("sh " + Manager.getDataFileFolder() + "/backupwebsite.sh " + Service.getDomainName() +" "+ Service.getDomain(), sbContent);
        
        Manager.getInstance()
			.writeToLogFile(job.m_sDomainName, 4098, null, sbContent.toString());
        
        transfer(job, sbContent);
        
        // Backup files
        sbContent.delete(0, sbContent.length());
		nExitRet = Utilities.runShellCmd("sh " + Manager.getDataFileFolder() + "/backupfiles.sh", sbContent);
		
		Manager.getInstance()
			.writeToLogFile(job.m_sDomainName, 4098, null, sbContent.toString());
        
		transfer(job, sbContent);
		
		// Old backups are removed only after all three uploads have been tried.
		clearUp(job);
		
		Service.cleanCacheFiles();
		
		Manager.getInstance()
			.writeToLogFile(job.m_sDomainName, 4098, "BackupJob", "------->Finish dialy background process<------");
		
		return JobPackage.STATUS_COMPLETE;
	}
	
	private void transfer(JobPackage job, StringBuffer sbContent) {
		// Without a '<' in the output, nothing is uploaded. The path ends at the first '\n' found
		// from 10 characters past '<', else the first '\r', else the first '>', else the end of
		// the text. Example: in "saved </tmp/a/db.tgz\n", '<' is at 6 and '\n' is at 20, so the
		// local name is "/tmp/a/db.tgz".
		int nStart = sbContent.indexOf("<");
		if(nStart != -1) {
	        int nEnd = sbContent.indexOf("\n", nStart + 10);
	        if (nEnd == -1) {
	            nEnd = sbContent.indexOf("\r", nStart + 10);
	        }
	        if (nEnd == -1) {
	        	nEnd = sbContent.indexOf(">", nStart + 10);
	        }
	        if (nEnd == -1) {
	        	nEnd = sbContent.length();
	        }
	        
	        String sLocalName = sbContent.substring(nStart + 1, nEnd);
	        
	        // The remote name is the files-prefix setting plus the part after the last '/', here
	        // "db.tgz"; with no '/', lastIndexOf gives -1 and the whole name is kept.
	        nStart = sLocalName.lastIndexOf("/");
	        String sRemoteName = Manager.getInstance().getConfigFileValue("files-prefix", null) 
	        								+ sLocalName.substring(nStart + 1);
	        
	        Manager.getInstance()
				.writeToLogFile(job.m_sDomainName, 4098, "UploadFile", "Start upload file -- " + sLocalName+ "," + sRemoteName);
			
			// A backup-site of "s3", in any letter case, sends the file through FileStorage; any
			// other value, or none, uses FTP with the ftp-ipport, ftp-userinfo and ftp-folder
			// settings.
			if ("s3".equalsIgnoreCase(Manager.getInstance().getConfigFileValue("backup-site", null))) {
				FileStorage storage = new FileStorage();
				String sUrl = storage.storeFile(null, sLocalName, sRemoteName, 8);
				// A null URL counts as a failed upload and is logged with the storage's last
				// error.
				if (sUrl != null) {
					Manager.getInstance()
						.writeToLogFile(job.m_sDomainName, 4098, "UploadFile", "Finished upload file to S3.");
				}
				else {
					Manager.getInstance()
						.writeToLogFile(job.m_sDomainName, 4098, "UploadFile", "Fialed to upload file to S3. Error=" + storage.getLastError());
				}
			}
			else {
		        SunFtpWrapper ftp = new SunFtpWrapper();
		        if (ftp.loginServer(Manager.getInstance().getConfigFileValue("ftp-ipport", null),
		        						 	Manager.getInstance().getConfigFileValue("ftp-userinfo", null),
		        						 	Manager.getInstance().getConfigFileValue("ftp-folder", null)))  {
			        ftp.upload(sLocalName, sRemoteName);
			        ftp.logout();
			        
			        Manager.getInstance()
						.writeToLogFile(job.m_sDomainName, 4098, "UploadFile", "Finished upload file.");
		        }
		        else {
		        	Manager.getInstance()
						.writeToLogFile(job.m_sDomainName, 4098, "UploadFile", "Failed to connect to "+ Manager.getInstance().getConfigFileValue("ftp-ipport", null));
		        }
			}
        }
	}
	
	private void clearUp(JobPackage job) {
		// The number of days to keep backups, with "7" passed both as the config default and as
		// the getInt fallback.
		int nDeleteDays = Utilities.getInt(Manager.getInstance().getConfigFileValue("files-deletedays", "7"), 7);
		
		Manager.getInstance()
			.writeToLogFile(job.m_sDomainName, 4098, "UploadFile", "Try to clear up old files in "+ nDeleteDays + " days ago.");
		
		if ("s3".equalsIgnoreCase(Manager.getInstance().getConfigFileValue("backup-site", null))) {
			String sOldDate = Utilities.getOldDate(nDeleteDays);
			FileStorage storage = new FileStorage();
			int nRemovedFiles = storage.removeFiles(null, sOldDate);
			
			Manager.getInstance()
				.writeToLogFile(job.m_sDomainName, 4098, "RemoveFile", "Total removed files = "+ nRemovedFiles);
		}
		else {
			// The 24L keeps this in long arithmetic; in int, 25 days would be 2,160,000,000 ms and
			// overflow. Seven days gives 604,800,000 ms.
			long nDaysInMMSeconds = nDeleteDays * 24L * 60 * 60 * 1000;
			
	        SunFtpWrapper ftp = new SunFtpWrapper();
	       
	        if (ftp.loginServer(Manager.getInstance().getConfigFileValue("ftp-ipport", null),
		        					Manager.getInstance().getConfigFileValue("ftp-userinfo", null),
		        					Manager.getInstance().getConfigFileValue("ftp-folder", null))) {
	        	
	        	 List ltFile = ftp.getFiles();
	        	 for (int i = 0; ltFile != null  && i < ltFile.size(); ++i) {
	        		 String sFilename = (String)ltFile.get(i);
	        		 // Only names holding "-20" with at least eleven characters after that '-' are
	        		 // checked. The ten characters after the '-' are parsed as the date, so
	        		 // "db-YYYY-MM-DD.tgz" yields "YYYY-MM-DD".
	        		 int nStart = sFilename.indexOf("-20");
	        		 if (nStart != -1 && sFilename.length() > nStart + 11) {
	        			 Date dt = Utilities.getDate(sFilename.substring(nStart + 1, nStart + 11));
	        			 // Check the file is expired yet.
	        			 if (dt.getTime() < Calendar.getInstance().getTime().getTime() - nDaysInMMSeconds) {
	        				 // A file dated more than the kept number of days before now is
	        				 // removed, and each removal result is logged.
	        				 boolean bRet = ftp.removeFile(sFilename);
	        				 
	        				 Manager.getInstance()
								.writeToLogFile(job.m_sDomainName, 4098, "RemoveFile", "Remove file ="+ sFilename + "," + bRet);
	        			 }
	        		 }
	        	 }
	        	 ftp.logout();
	        }
	        else {
				Manager.getInstance()
					.writeToLogFile(job.m_sDomainName, 4098, "UploadFile", "Something was wrong.");
			}
		}
	}
	
	/**
	 * Prints the current hour of day, the same value addJob compares with 2.
	 */
	public static void main(String args[]) {
		Calendar cl = Calendar.getInstance();
		
		System.out.println("Hour:"+ cl.get(Calendar.HOUR_OF_DAY));
	}
}
