/*
 * Holds queued jobs in a synchronized list and runs them from a periodic idle callback once their
 * time has come. A job runs either on the calling thread or on a new ThreadProcess, which calls
 * back into doingJob. Jobs can be sent to another server, which is looked up through config
 * entries server-map0, server-map1 and so on, each holding a "subdomain->host:port/path" mapping.
 * Status values move from queued to running and back to queued, so a repeating job is picked up
 * again at its next run time.
 */
package com.selvolor.dbengine.schedule;

import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.internet.HttpConnection;
import com.selvolor.dbengine.util.ThreadProcess;
import com.selvolor.dbengine.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Scheduler implements ThreadProcess.ThreadInterface2{
	private List m_ltJob = Collections.synchronizedList(new ArrayList());
	public static final int INTERVALSECONDS_CHECK = 1;
	public Scheduler(){
		loadSubDomains();
	}
	public int sendJob(String sTargetServerName ,JobPackage job){
		String sUrl = getMappingUrl(sTargetServerName);
		String sTargetUrl = "http://" + sUrl + "/communication";
		// Addresses on the loopback host are handled in-process. All others are posted over HTTP
		// to the target's /communication URL, and the reply is parsed as an int, with 0 as the
		// fallback.
		if (sUrl.startsWith("127.0.0.1") || sUrl.startsWith("localhost")){
			return addJob(job);
		}
		else{
			HttpConnection httpClient = new HttpConnection(sTargetUrl);
			int nStatus =Utilities.getInt( httpClient.sendObject("JobPackage", job), 0);
			return nStatus;

		}
	}
	public int addJob(JobPackage job) {
		if (job.m_sName == null) job.m_sName = job.getId();
		job.m_nExecuteStatus = JobPackage.STATUS_QUEUED; // waiting to be executed
		
		// Only delayed jobs are kept in the list. Any other job runs immediately on the caller's
		// thread, and its result becomes its status.
		if (job.m_nExecuteWay ==  JobPackage.EXECUTEWAY_DELAY){ // loop and repeat
			m_ltJob.add(job);
 		}
		else{
			job.m_nExecuteStatus = executeJob(job);
 		}
		return job.m_nExecuteStatus;
	}
	public int receiveJob(String sReceiveServerName ,String sType,Object object){
		JobPackage job = (JobPackage)object;
		job.m_nExecuteStatus = JobPackage.STATUS_RECEIVED; // received
		return addJob(job);
	}
	
	public JobPackage getJob(String sJobId){
		// The lookup iterates over a snapshot array, so the synchronized list is not locked while
		// ids are compared.
		Object[] arJob = m_ltJob.toArray();
		for(int i = 0 ; i < arJob.length ; i++){
			JobPackage job = (JobPackage)arJob[i];
			if (job.getId().equals(sJobId)) return job;
		}
		
		return null;
	}
	
	public boolean removeJob(String sJobId){
		Object[] arJob = m_ltJob.toArray();
		for(int i = 0 ; i < arJob.length ; i++){
			JobPackage job = (JobPackage)arJob[i];
			if (job.getId().equals(sJobId)){
				m_ltJob.remove(job);
				return true;
			}
		}
		return false;
	}
	
	public boolean startJobNow(String sJobId,boolean bWaitDone ,int nTimeoutSeconds){
		JobPackage job = getJob(sJobId);
		if (job == null) {
			Manager.getInstance().writeToLogFile(Service.getDomainName(), 4098,"startJob", "Job Package could not be found.");
			return false;
		}
		job.m_bRunNow = true;
		if (!bWaitDone) return true;
		
		boolean bRet = false;
		// The job counts as done only once launchJob has cleared m_bRunNow and executeJob has set
		// the status back to queued. The wait polls once a second until the deadline, so it can
		// wait up to about one extra second past the timeout.
		long deadline = Calendar.getInstance().getTime().getTime() + nTimeoutSeconds * 1000;
		while (true){
			if (Calendar.getInstance().getTime().getTime() > deadline) break;
			try{
				Thread.sleep(1000);
			}catch (InterruptedException e) {}
			if (job.m_bRunNow == false && job.m_nExecuteStatus == JobPackage.STATUS_QUEUED) {
				bRet = true;
				break;
			}
		}
		if(!bRet) Manager.getInstance().writeToLogFile(job.m_sDomainName, 4098,"startJob", "Timeout of waiting for the job finished.");
		return bRet;
	}
	private int m_nCounter=0;
	public void idleCheck(int nType,long nInterval){
		m_nCounter++;
		// The counter gathers call intervals until at least INTERVALSECONDS_CHECK seconds have
		// passed. For example, with a 200 ms interval, the check runs on every fifth call (5 * 200
		// / 1000 = 1).
		if (m_nCounter * nInterval / 1000 < INTERVALSECONDS_CHECK) return; 
		m_nCounter = 0;
		if ( m_ltJob.size() <= 0 ) return ;
		Object[] arJob = m_ltJob.toArray();
		for(int i = 0 ; i < arJob.length ; i++){
			JobPackage job = (JobPackage)arJob[i];
			// A queued job runs when its time is 0, when a run-now was requested, or when its
			// scheduled time has passed. A suspended job that is overdue has its time moved to now
			// instead.
			if (job.m_nExecuteStatus == JobPackage.STATUS_QUEUED && (job.m_nExecuteTime == 0 || job.m_bRunNow || Calendar.getInstance().getTime().getTime() - job.m_nExecuteTime >= 0)) {
				launchJob(job);
			}
			else if (job.m_nExecuteStatus == JobPackage.STATUS_SUSPEND && Calendar.getInstance().getTime().getTime() - job.m_nExecuteTime >= 0){
				job.m_nExecuteTime = Calendar.getInstance().getTime().getTime();
			}
		}
		
	}
	
	private int launchJob(JobPackage job) {
		job.m_nExecuteStatus = JobPackage.STATUS_RUNNING; // executing
		job.m_bRunNow = false;
		if (job.m_nThreadType == JobPackage.TYPE_SINGLETON) return executeJob(job);
		else new ThreadProcess(this,job.m_nExecuteType,0,job).start();
	    // For a threaded job, 2 is returned at once, before the job has run.
	    return 2;
	}
	public void doingJob(int nType,Object obj){
		executeJob((JobPackage) obj);
	}

	public int executeJob(JobPackage job) {
		job.m_nExecuteStatus = JobPackage.STATUS_RUNNING;
		// The next run time is the old scheduled time plus the period, not now plus the period. A
		// job that fell several periods behind therefore runs again on the next checks until it
		// catches up.
		job.m_nExecuteTime = job.m_nExecuteTime + job.m_nPeriodTime;
 		int nRet = job.m_Caller.executeJob(job);
 		writeToDatabase(job,nRet);
		if (job.m_nExecuteWay == JobPackage.EXECUTEWAY_DELAY){
			// A count of -1 stays unlimited. A positive count is decremented, and the job leaves
			// the list when it reaches 0, so a count of 1 means a single run.
			if (job.m_nExecuteCount > 0 ) job.m_nExecuteCount --;
			if (job.m_nExecuteCount == 0 ){
				m_ltJob.remove(job);
			}
		}
		// A status set by the job itself, other than running, is kept; only running goes back to
		// queued.
		if (job.m_nExecuteStatus == JobPackage.STATUS_RUNNING ) job.m_nExecuteStatus = JobPackage.STATUS_QUEUED;
	    return nRet;
	}
	
	
	private void writeToDatabase(JobPackage job ,int nRet) {
		 
		
	}
	private static Map g_mpSubdomainUrl = new HashMap();
	public static void loadSubDomains(){
		String sMappingUrl = null;
		int i = 0 ;
		while (true){
			// Entries are read from index 0 upward and reading stops at the first missing index.
			// Entries without a "->" after at least one character are skipped.
			sMappingUrl = Manager.getConfigFileValue(m_sServerMapName + i ,null);
			if (sMappingUrl == null) break;
			int nIndex = sMappingUrl.indexOf("->");
			if (nIndex > 0){
				g_mpSubdomainUrl.put(sMappingUrl.substring(0,nIndex),sMappingUrl.substring(nIndex + 2));
			}
			i ++;
		}		
	}
	public static boolean isSubdomainUrlChanged(String sSubdomain){
		String sOldUrl = (String)g_mpSubdomainUrl.get(sSubdomain);
		String sNewUrl = getMappingUrl(sSubdomain);
		if (sNewUrl == null) return false;
		// If the mapping changed, the cached URL is updated, so the next call for the same
		// subdomain returns false.
		if (sNewUrl.equalsIgnoreCase(sOldUrl)) return false;
		else{
			g_mpSubdomainUrl.put(sSubdomain,sNewUrl);
			return true;
		}
	}
	private static final String m_sDefaultUrl = "127.0.0.1:8080/prg";
	private static final String m_sServerMapName = "server-map";
	public static String getMappingUrl(String sSubdomain){
		String sMappingUrl = null;
		int i = 0;
		while (true){
			sMappingUrl = Manager.getInstance().getConfigFileValue(m_sServerMapName + i ,null);
			if (sMappingUrl == null) return m_sDefaultUrl;
			if (sMappingUrl.startsWith(sSubdomain + "->")){
				int nIndex = sMappingUrl.indexOf("->");
				if (nIndex > 0) return sMappingUrl.substring(nIndex + 2);
			}
			i ++;
		}
	}
 }
