/*
 * Sends an uploaded file to its store. If the file's URL starts with the local storage base URL,
 * the content is written at once under the storage folder in a subfolder named by its MD5, and no
 * job is made. Otherwise a one-run job is queued that uploads the file to S3. Both paths send the
 * attached email, if any, after the file is stored.
 */
package com.selvolor.dbengine.schedule;

import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.database.CommunityFile;
import com.selvolor.dbengine.email.EmailPackage;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.model.CommunityFileInfo;
import com.selvolor.dbengine.util.AmazonS3;
import com.selvolor.dbengine.util.Utilities;

import java.io.File;
import java.io.Serializable;

public class SendFileTask implements JobPackage.ExecuteInterface,Serializable{
	public static String createJob(CommunityFileInfo info ) {
		if (info.Url.startsWith(CommunityFile.STORAGE_BASEURL)){
	    	String sFolder =Manager.getStorageFolder() + "/" + info.MD5;
	    	try{
				File f= new File(sFolder);
		        if(!f.exists())f.mkdirs();
			}catch (Exception e){}
	    	// Byte content takes precedence over the input stream when both are set.
	    	if (info.m_btContent != null)Utilities.storeBinaryFile(sFolder + "/" + info.Name,  info.m_btContent);
	    	else  Utilities.storeBinaryFile(sFolder + "/" + info.Name,  info.m_is);
	    	if (info.m_EmailPackage != null){
				Service service = new Service();
	    		service.sendEmail((EmailPackage)info.m_EmailPackage, false);
	    	}
	    	// A null return tells the caller that no job was created because the file was stored
	    	// locally.
	    	return null;
			
		}
 		SendFileTask task = new SendFileTask();
 		return task.addJob(info);
	}
	
    private String addJob(Object objInfo) {
		JobPackage job = new JobPackage(this);
		job.m_sDomainName=Service.getDomainName();
		job.m_sName = "SendFile Service Task";
		job.m_Object = objInfo;
 		// A count of 1 makes Scheduler.executeJob remove the job after its single run. The run-now
 		// flag lets the idle check start it without waiting for its execute time.
 		job.m_nExecuteCount = 1; //For onetime
		job.m_bRunNow = true;
 		Manager.getInstance().getScheduler().addJob(job);
 		return job.getId();
    }
	public int executeJob(JobPackage job) {
		CommunityFileInfo info = (CommunityFileInfo)job.m_Object;
 		Manager.getInstance().writeToLogFile(job.m_sDomainName,4098, "Send File", "Start to upload file " + info.Name + " to s3.");
  		AmazonS3 as3 = new AmazonS3();
 		// The storage argument is 8 for usage type 1 and 1 for anything else. The last argument
 		// differs between the byte-array path and the stream path.
 		if (info.m_btContent != null) as3.saveObject(info.MD5, info.Name, info.m_btContent, info.UsageType == 1 ? 8 : 1, (short) 4);
 		else as3.saveObject(info.MD5, info.Name, info.m_is, info.UsageType == 1 ? 8 : 1, (short) 3);
      	if (info.m_EmailPackage != null){
			Service service = new Service();
    		service.sendEmail((EmailPackage)info.m_EmailPackage, false);
    	}
 		Manager.getInstance().writeToLogFile(job.m_sDomainName,4098, "Send File", "End of Send File.");
 		
	    return JobPackage.STATUS_COMPLETE;
	}
  	
}
