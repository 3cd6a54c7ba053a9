/*
 * Builds a dated log file name from a path and a prefix, and writes timestamped lines through the
 * FileWriter field when one is set; otherwise, or when asked, it echoes the lines to standard
 * output.
 */
package com.selvolor.dbengine.util;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class LogFile
{
    private SimpleDateFormat m_dateFormatter = null;
	private FileWriter m_logFW = null;
     private String m_sPrefix;
	private String m_sLogFilePath;
	
	/**
	 * Each type flag takes one bit of the 0xF000 nibble, so the flags can be combined with OR, and
	 * TYPE_ALL is all four together.
	 */
	public static final int TYPE_INFO    = 0x1000;
	public static final int TYPE_WARNING = 0x2000;
	public static final int TYPE_ERROR   = 0x4000;
	public static final int TYPE_SERVER  = 0x8000;
	public static final int TYPE_ALL     = 0xf000;
	
	/** Creates a new log for the given path and file prefix */
    public LogFile(String sLogFilePath, String sPrefix)
    {
	   m_sLogFilePath = sLogFilePath;
       m_sPrefix  = sPrefix;
	   // printLog puts this timestamp straight in front of the message, so the trailing ^ is the
	   // only separator between them.
	   m_dateFormatter = new SimpleDateFormat("MM/dd/yy-HH:mm:ss^");
       newLogFile();
    }
	
    protected void finalize() {
       closeLogFile();
    }
	public void newLogFile()
	{
	     SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd");
		  Date currentTime = Calendar.getInstance().getTime();
		  // The path is joined with no separator added, so it has to end in one: "logs/" and "app"
		  // give "logs/app_yyyy_MM_dd.log" with the current date filled in.
		  String sLogFileName = m_sLogFilePath + m_sPrefix + "_" + formatter.format(currentTime) + ".log";
      openLogFile(sLogFileName);
	}
	private synchronized void openLogFile(String strFileName)
	{
		  closeLogFile();
	  }
	  private void closeLogFile()
	  {
	      if(m_logFW != null) {
	         try {
	            m_logFW.close();
	         } catch(Exception ee) {
	         }
	      }
	      m_logFW = null;
	  }

	/**
	 * synchronized keeps lines from different threads whole and guards m_dateFormatter, because
	 * SimpleDateFormat is not thread-safe.
	 */
	public synchronized void printLog(String strLine, boolean bDumpLog)
	{
		if(m_logFW != null) {
          try {
             m_logFW.write(m_dateFormatter.format(Calendar.getInstance().getTime()) + strLine + "\r\n");
             m_logFW.flush();
          }
          catch(Exception ex) {
              // A failed write falls back to standard output, so the line still appears somewhere.
              bDumpLog = true;
          }
       }
       else
           bDumpLog = true;

       if(bDumpLog)
           System.out.println(m_dateFormatter.format(Calendar.getInstance().getTime()) + strLine);
	}

}
