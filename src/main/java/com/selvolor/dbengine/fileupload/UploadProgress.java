package com.selvolor.dbengine.fileupload;

import java.io.Serializable;

import org.apache.commons.fileupload.ProgressListener;

/**
 * Progress of one upload. The parsing request calls update, while a status request of the same
 * session calls getStatus, so both are synchronized. A stop request makes the next update throw,
 * which ends the parse.
 */
public class UploadProgress implements ProgressListener, Serializable {
	static final int STATUS_WAITING = 1;
	static final int STATUS_UPLOADING = 2;
	static final int STATUS_DONE = 3;
	static final int STATUS_STOPPED = 4;
	static final int STATUS_FAILED = 5;
	
	/**
	 * A snapshot for the status request. Public fields only, as JsonSerializer writes them.
	 * currentStatus: 1 waiting, 2 uploading, 3 done, 4 stopped, 5 failed.
	 */
	public static class UploadStatus {
		public long bytesProcessed = 0;
		public long sizeTotal = -1;
		public int percentComplete = 0;
		/**
		 * Bytes per second since the upload started.
		 */
		public long uploadRate = 0;
		public int currentStatus = STATUS_WAITING;
	}
	
	private long m_lStartTime = System.currentTimeMillis();
	private long m_nBytesRead = 0;
	private long m_nContentLength = -1;
	private int m_nStatus = STATUS_WAITING;
	private boolean m_bStop = false;
	
	public synchronized void update(long nBytesRead, long nContentLength, int nItems) {
		if (m_bStop) {
			throw new IllegalStateException("The upload is stopped.");
		}
		m_nBytesRead = nBytesRead;
		m_nContentLength = nContentLength;
	}
	
	/**
	 * Done, stopped and failed are final: a later status is ignored.
	 */
	synchronized void setStatus(int nStatus) {
		if (m_nStatus >= STATUS_DONE) return;
		if (nStatus == STATUS_UPLOADING) {
			m_lStartTime = System.currentTimeMillis();
		}
		m_nStatus = nStatus;
	}
	
	synchronized boolean isStopped() {
		return m_bStop;
	}
	
	/**
	 * bStop asks to cancel an upload that is not finished yet; it is reported as stopped at once.
	 */
	public synchronized UploadStatus getStatus(boolean bStop) {
		if (bStop && m_nStatus < STATUS_DONE) {
			m_bStop = true;
			m_nStatus = STATUS_STOPPED;
		}
		
		UploadStatus status = new UploadStatus();
		status.bytesProcessed = m_nBytesRead;
		status.sizeTotal = m_nContentLength;
		if (m_nContentLength > 0) {
			status.percentComplete = (int)(m_nBytesRead * 100 / m_nContentLength);
		}
		long lElapsed = System.currentTimeMillis() - m_lStartTime;
		if (lElapsed > 0) {
			status.uploadRate = m_nBytesRead * 1000 / lElapsed;
		}
		status.currentStatus = m_nStatus;
		return status;
	}
}
