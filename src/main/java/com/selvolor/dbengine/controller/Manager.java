/*
 * Holds process-wide configuration and background work as a lazily created singleton. The first
 * getInstance opens the log file, loads the properties config from the data folder and derives the
 * domain from its "server-name" value. It then starts a one-second background thread whose
 * doingJob ticks reload the config when its file changes and keep the backup, restore and S3 jobs
 * in step with it. All folder getters derive from a static root that setRootFolder can move. Log
 * messages go to a registered caller when one is set, and to the local log file otherwise.
 */
package com.selvolor.dbengine.controller;

import com.maxmind.geoip.CityCountryLookup;
import com.selvolor.dbengine.database.CommunityAction;
import com.selvolor.dbengine.database.CommunityActionCount;
import com.selvolor.dbengine.email.EmailQueue;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.internet.HttpConnection;
import com.selvolor.dbengine.schedule.BackupTask;
import com.selvolor.dbengine.schedule.JobPackage;
import com.selvolor.dbengine.schedule.RestoreTask;
import com.selvolor.dbengine.schedule.S3ServiceTask;
import com.selvolor.dbengine.schedule.Scheduler;
import com.selvolor.dbengine.util.LogFile;
import com.selvolor.dbengine.util.ResourceMessage;
import com.selvolor.dbengine.util.ThreadProcess;
import com.selvolor.dbengine.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

/**
 * Provide following services
 *  a) maintain user pool
 *  b) check and remove idle users
 */
public class Manager implements ThreadProcess.ThreadInterface {

  /**
   * Callback that takes over log writing; once set through setCaller, writeToLogFile forwards
   * every message to it instead of the local log file.
   */
  public interface ManagerInterface {
    void writeToLogFile(String sDomainName, int nLevel, String sSid, String sMsg) ;
  }

  /**
   * Every folder getter builds on this root, so setRootFolder moves all of them. With this default
   * the data folder is "/var/www/websites/selvolor/datafiles".
   */
  private static String ROOT_FOLDER = "/var/www/websites";
  /**
   * Site folder relative to the root; handleDomain rewrites it from the configured server name, so
   * getWebsiteFolder and getStorageFolder change after the config is read.
   */
  private static String WEBSITES_FOLDER = "/html/www.hostsite.example/public_html";
  private static final String DATAFILE_FOLDER =  "/selvolor/datafiles";
  private static final String LOG_FOLDER =  "/selvolor/logs";
  private static final String RESTORE_FOLDER =  "/selvolor/restore";
  private static final String STORAGE_FOLDER =  "/files/storage";
  private static final String CONFIGFILE = "selvolor.conf";
  /**
   * Server name from the config with its first label removed, e.g. "member.example.org" becomes
   * "example.org"; null until handleDomain runs.
   */
  private static String m_sDomain;

  /**
   * Seconds between config-file checks, counted in background ticks by doingJob.
   */
  public static final int INTERVALSECONDS_CHECK = 60;
  
  private static ManagerInterface m_Caller;
  
  public static void setCaller(ManagerInterface Caller) {
  	m_Caller=Caller;
  }
  
  private static Manager g_Manager;
  /**
   * g_Manager is assigned before startThreads, so the getInstance call reached from
   * checkConfigFile during startup returns this same object instead of starting a second one.
   */
  public static Manager getInstance() {
    if (g_Manager == null) {
      g_Manager = new Manager();
      g_Manager.startThreads();    
      CityCountryLookup.setLookupFile(getDataFileFolder() + "/GeoLiteCity.dat");
      }
    return g_Manager;
    }

  /**
   * Loads the config without starting threads or creating the log file, so no load message is
   * logged and no background checking happens; if getInstance ran first, that instance is returned
   * untouched.
   */
  public static Manager getInstance2() {
      if (g_Manager == null) {
        g_Manager = new Manager();
        String sConfigFile = getDataFileFolder() + '/' + CONFIGFILE;
        loadConfigFile(sConfigFile);
        }
      return g_Manager;
      }

  /**
   * With a caller set, a null domain is filled from Service.getDomainName before forwarding.
   * Otherwise the message goes to the local log as sid^level^message, e.g. "background^4098^Start
   * ...", which needs startThreads to have created m_LogFile.
   */
  public static void writeToLogFile(String sDomainName, int nLevel, String sSid, String sMsg) {
  	if (m_Caller != null) {
  		if (sDomainName == null) {
              sDomainName = Service.getDomainName(); 
              }
  		m_Caller.writeToLogFile(sDomainName, nLevel, sSid, sMsg);
  		}
  	else {
              HttpConnection httpClient = new HttpConnection("http://localhost:8080/ctr/admin/start.jsp");
              httpClient.getContent();
      m_LogFile.printLog(sSid + '^' + nLevel + '^' + sMsg, true);
  	}
  }
  
  /**
   * Null or empty paths are ignored. A new root also checks the config under the new data folder;
   * when that file is newer than the last load, it is loaded and, through getInstance, the
   * singleton is created and started if none exists.
   */
  public static void setRootFolder(String sRealPath) {
    if (sRealPath != null && sRealPath.length() > 0) {
      ROOT_FOLDER = sRealPath;
      checkConfigFile(false);
      }
    }

  public static String getRootFolder() {
    return ROOT_FOLDER;
    }
    
  public static String getDataFileFolder() {
    return ROOT_FOLDER + DATAFILE_FOLDER;
    }    

  public static String getWebsiteFolder() {
    return ROOT_FOLDER + WEBSITES_FOLDER;
    }    

  public static String getLogFolder() {
    return ROOT_FOLDER + LOG_FOLDER;
    }  
    
  public static String getRestoreFolder() {
      return ROOT_FOLDER + RESTORE_FOLDER;
      }
      
  public static String getStorageFolder() {
      return getWebsiteFolder() + STORAGE_FOLDER;
      } 
    
  public static void setEmailServer(String sIpPort, String sAuth) {
  	EmailQueue.setServer(sIpPort, sAuth);
  }
  
  public static boolean isMemberServer() {
    String sUrl = Scheduler.getMappingUrl("member." + m_sDomain);
    return (sUrl.startsWith("127.0.0.1") || sUrl.startsWith("localhost"));    
  }
  
  public static boolean isSubdomainUrlChanged(String sSubdomain) {
    return Scheduler.isSubdomainUrlChanged(sSubdomain);
  }    
    
  /**
   * Logs and returns when the file is absent. Otherwise it reloads when forced or when the file's
   * modification time is later than the stored one; m_nLastModified starts at 0, so the first
   * check always loads. Each reload also re-syncs the scheduled jobs.
   */
  private static void checkConfigFile(boolean bLoad) {
    String sConfigFile = getDataFileFolder() + '/' + CONFIGFILE;
    File cf = new File(sConfigFile);
    if (cf == null || !cf.exists()) {
    	writeToLogFile(null, 4098, m_sSid, "Configure file is not existing -- " + sConfigFile);
      return;
      }
    if (bLoad || m_nLastModified < cf.lastModified()) {
      m_nLastModified = cf.lastModified();
      loadConfigFile(sConfigFile);    
      getInstance().handleSpecailTasks();
      }
    }

  private static Properties m_Property = new Properties();
  /**
   * Fixed session id used for this class's own log lines.
   */
  private static String m_sSid = Utilities.getUniqueId(8);
  private static long m_nLastModified = 0;
  /**
   * Ticks counted since the last config check; doingJob resets it.
   */
  private static int m_nCheckTimes = 0;
  /**
   * Properties are cleared before loading, so if the file cannot be read every lookup falls back
   * to its default. The message bundle locale comes from the "locale" key, default "en,US". The
   * load message is skipped while m_LogFile is still null, as under getInstance2.
   */
  private static void loadConfigFile(String sFilename) {
    m_Property.clear();
    try (FileInputStream fis = new FileInputStream(sFilename)) {
      m_Property.load(fis);
      ResourceMessage.loadMessage(getConfigFileValue("locale","en,US"), getDataFileFolder() + "/MessagesBundle");
      }
    catch (IOException io) {
      io.printStackTrace();
      return;
      }
    if (m_LogFile != null) {
    	writeToLogFile(null, 4098, m_sSid, "Load Configure File -- " + sFilename);
      }
    }

  private UserPool m_pool = new UserPool();
  private Scheduler m_scheduler = new Scheduler();
  private ThreadProcess m_BackProcess;
  private static LogFile  m_LogFile;

  private void startThreads()
  {  	
 	  // The log file must exist first, because checkConfigFile and the writeToLogFile calls below
 	  // write to it.
 	  m_LogFile = new LogFile(Manager.getRootFolder() + "/logs", Service.getDomainName());
    checkConfigFile(false);
    // Runs again after the config load so that WEBSITES_FOLDER and the service domain match the
    // current server-name.
    handleDomain();

    // Community actions are loaded only on the member server, where the configured server-name
    // equals "member." plus the domain.
    if (("member." + m_sDomain).equalsIgnoreCase(getConfigFileValue("server-name", ""))) {
      // Load actions
      CommunityAction.loadAction(Service.getDomainName());
      }
    
    // Start background 
    m_BackProcess = new ThreadProcess(this, 0, 1000);  // check every 1 second
    // The ThreadProcess built above calls doingJob with type 0 every 1000 ms.
    m_BackProcess.setPriority(1);
    m_BackProcess.start();

    writeToLogFile("www." + m_sDomain, 4098, "background", "Start a new background process with 1 seconds interval checking");
    writeToLogFile("www." + m_sDomain, 4098, "RootFolder", getRootFolder());
    System.out.println("Default Local =" + Locale.getDefault() + "," + Locale.getDefault().getDisplayName());
   }
  
  /**
   * Without a dot in the name, indexOf gives -1, so substring(0) keeps the whole name.
   */
  public void handleDomain() {
    m_sDomain = getConfigFileValue("server-name", "www.hostsite.example");
    int nIndex = m_sDomain.indexOf(".");
    m_sDomain = m_sDomain.substring(nIndex + 1);
    WEBSITES_FOLDER = "/html/www." + m_sDomain + "/public_html";
    Service.setDomainName("www." + m_sDomain);
  }
  
  private String m_sBackupJobId;
  private String m_sRestoreJobId;
  private String m_sS3JobId;
  // As a schduled job
  public void handleSpecailTasks() {
    // On the first load, from startThreads, the domain is not handled yet.
    if (m_sDomain == null) {
      handleDomain();
      }
    // 1. Backup settings
    int nBackupHours = Utilities.getInt(getConfigFileValue("backup-task", "0"), 0);
    // A job is created only once a positive hour count is configured, and a missing key counts as
    // "0". After that the id is kept and only the period is updated, even to 0.
    if (m_sBackupJobId == null) {
      // New job
      if (nBackupHours > 0) {
        // The job targets "member." plus the domain, as do the restore and S3 jobs below.
        m_sBackupJobId = BackupTask.createJob("member." + m_sDomain, nBackupHours);
        }
      }
    else {
      // Job is existed, update it
      JobPackage job = getScheduler().getJob(m_sBackupJobId);
      if (nBackupHours != job.getPeriodHour()) {
        job.setPeriodHour(nBackupHours);            
        }
      } 
    // Restore task   
    int nRestoreHours = Utilities.getInt(getConfigFileValue("restore-task", "0"), 0);
    if (m_sRestoreJobId == null) {
      // New job
      if (nRestoreHours > 0) {
        m_sRestoreJobId = RestoreTask.createJob("member." + m_sDomain, nRestoreHours);
        }
      }
    else {
      // Job is existed, update it
      JobPackage job = getScheduler().getJob(m_sRestoreJobId);
      if (nRestoreHours != job.getPeriodHour()) {
        job.setPeriodHour(nRestoreHours);            
        }
      } 
    // 3. S3 Service task   
    int nS3Hours = Utilities.getInt(getConfigFileValue("s3-task", "0"), 0);
    if (m_sS3JobId == null) {
      // New job
      if (nS3Hours > 0) {
        m_sS3JobId = S3ServiceTask.createJob("member." + m_sDomain, nS3Hours);
        }
      }
    else {
      // Job is existed, update it
      JobPackage job = getScheduler().getJob(m_sS3JobId);
      if (nS3Hours != job.getPeriodHour()) {
        job.setPeriodHour(nS3Hours);            
        }
      } 
    }
  
  /**
   * m_sBackupJobId stays null until backup-task has been positive at some check, and it is passed
   * to the scheduler as it is.
   */
  public boolean launchBackup(boolean bWaitDone, int nTimeoutSeconds) {
    return getScheduler().startJobNow(m_sBackupJobId, bWaitDone, nTimeoutSeconds);
    }
  
  /**
   * Only type 0 ticks are handled. With the 1000 ms interval, the 60th tick gives 60 * 1000 / 1000
   * = 60 >= 60 and triggers a config check.
   */
  public void doingJob(int nType, long nInterval) {
    if (nType == 0) {
      m_nCheckTimes++;
      if ((m_nCheckTimes * nInterval / 1000) >= INTERVALSECONDS_CHECK) {
        m_nCheckTimes = 0;
        checkConfigFile(false);
        }
      // The pool's idle sweep, the scheduler check and the action writes all run only while
      // "checkscheduler" is "yes", and they use the singleton's pool and scheduler.
      if ("yes".equalsIgnoreCase(getConfigFileValue("checkscheduler", "no"))) {
        getInstance().m_pool.doingJob(nType, nInterval);
        getInstance().m_scheduler.idleCheck(nType, nInterval);
        if (("member." + m_sDomain).equalsIgnoreCase(getConfigFileValue("server-name", ""))) {
          CommunityAction.writeActions(nInterval);
          CommunityActionCount.writeActions(Service.getDomainName(), nInterval);
          }
        }      
      }
  }
  
  public Scheduler getScheduler() {
    return m_scheduler;
    }
  
  /**
   * The pool is shared, so this sets its domain for every holder; database calls use whichever
   * domain was set last.
   */
  public UserPool getUserPool(String sDomainName) {
  	m_pool.setDomainName(sDomainName);
    return m_pool;
    }
  
  /**
   * Reads from the static properties, so it returns defaults until a config file has loaded.
   */
  public static String getConfigFileValue(String strKey, String strDefault) {
    return m_Property.getProperty(strKey, strDefault);
    }
    
  public static void main(String[] args) {
    // Builds an instance without starting threads or loading the config.
    new Manager();
    }
}
