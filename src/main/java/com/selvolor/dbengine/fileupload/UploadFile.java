package com.selvolor.dbengine.fileupload;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Parses a multipart upload with commons-fileupload and hands its fields and files to a
 * FileFieldOutput. The object is kept in the session while it parses, so a status request can
 * read its progress through getStatus.
 */
public class UploadFile implements Serializable {
	
	/**
	 * The parse callbacks. They are called on the uploading request, after the whole body is read.
	 */
	public interface FileFieldOutput {
		void start(long nUploadSize, long nMaxSize);
		void passField(String sName, String sValue);
		/**
		 * A file larger than the size threshold, kept in the temp folder. It is deleted after
		 * done(), so an output that keeps it writes it here.
		 */
		void passFile(FileItem fi);
		/**
		 * A file not larger than the size threshold, read into memory.
		 */
		void passFile(String sFileName, byte[] btContent);
		void done();
	}
	
	private transient FileFieldOutput m_Output;
	private UploadProgress m_Progress = new UploadProgress();
	
	public UploadFile(FileFieldOutput out) {
		m_Output = out;
	}
	
	/**
	 * Returns true when the request was parsed and passed on; false when it failed, went over
	 * nMaxSize bytes, or was stopped.
	 */
	public boolean startUpload(HttpServletRequest req, long nMaxSize, int nSizeThreshold, String sTempFolder) {
		List<FileItem> ltItems = null;
		try {
			File f = new File(sTempFolder);
			if (!f.exists()) f.mkdirs();
			String sCharset = req.getCharacterEncoding() == null ? "UTF-8" : req.getCharacterEncoding();
			
			ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory(nSizeThreshold, f));
			upload.setSizeMax(nMaxSize);
			upload.setHeaderEncoding(sCharset);
			upload.setProgressListener(m_Progress);
			
			m_Progress.setStatus(UploadProgress.STATUS_UPLOADING);
			m_Output.start(req.getContentLengthLong(), nMaxSize);
			ltItems = upload.parseRequest(req);
			if (m_Progress.isStopped()) return false;
			
			for (FileItem fi : ltItems) {
				if (fi.isFormField())
					m_Output.passField(fi.getFieldName(), fi.getString(sCharset));
				else if (fi.isInMemory())
					m_Output.passFile(fi.getName(), fi.get());
				else
					m_Output.passFile(fi);
			}
			m_Output.done();
			m_Progress.setStatus(UploadProgress.STATUS_DONE);
			return true;
		} catch (Exception e) {
			if (!m_Progress.isStopped()) {
				e.printStackTrace();
			}
			m_Progress.setStatus(UploadProgress.STATUS_FAILED);
			return false;
		} finally {
			for (int i=0; ltItems != null && i<ltItems.size(); i++) {
				ltItems.get(i).delete();
			}
		}
	}
	
	/**
	 * bStop asks the running upload to stop.
	 */
	public UploadProgress.UploadStatus getStatus(boolean bStop) {
		return m_Progress.getStatus(bStop);
	}
}
