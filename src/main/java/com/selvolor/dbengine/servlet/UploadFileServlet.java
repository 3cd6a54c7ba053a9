/*
 * Accepts multipart file uploads and answers progress polls for them within the same HTTP session.
 * A request with action=status reports progress; any other request starts an upload. The
 * UploadFile is stored in the session under FILEUPLOAD_OBJECT before parsing begins, so a
 * concurrent status request can read it. Status requests remove it once its status code reaches 3
 * or more, or when count is "0". MyFileField receives the parsed fields and files and prints them
 * to the console.
 */
package com.selvolor.dbengine.servlet;

import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.fileupload.UploadFile;
import com.selvolor.dbengine.fileupload.UploadProgress;
import com.selvolor.dbengine.util.JsonSerializer;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;

public class UploadFileServlet extends HttpServlet
{
	private final String FILEUPLOAD_OBJECT = "FILEUPLOAD_OBJECT";
	/**
	 * 1024 * 1024 * 100 = 104,857,600 bytes (100 MiB), passed to startUpload as the maximum size;
	 * the product still fits in an int before widening.
	 */
	private final long UPLOAD_MAXSIZE = 1024 * 1024 * 100;
	/**
	 * 1 MiB, passed to startUpload as its threshold argument.
	 */
	private final int UPLOAD_MAXTHRESHOLDSIZE = 1024 * 1024;
	
	/**
	 * Callback handed to UploadFile that receives upload events; it keeps the object passed in,
	 * which doFileUpload supplies as an empty list.
	 */
	public class MyFileField implements UploadFile.FileFieldOutput
	{
		private Object m_Obj = null;
		
		public MyFileField(Object obj)
		{
			m_Obj = obj;
		}
		
		public Object getObject()
		{
			return m_Obj;
		}
		
		public void start(long nUploadSize, long nMaxSize)
		{
			System.out.println("Start to parse files by " + nUploadSize + "," + nMaxSize);
		}
		
		public void passField(String sName, String sValue)
		{
			System.out.println("Field: " + sName + "=" + sValue);
		}

		public void passFile(FileItem fi)
		{
		}
		
		public void passFile(String sFileName, byte[] btContent)
		{
			System.out.println("File: " + sFileName + "=" + btContent.length);
		}
		
		public void done()
		{
			System.out.println("Uploading is completed.");
			
		}
	}	
	
	/**
	 * GET is routed to the same handler, so progress polls may use either method.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doPost(request, response);
	}	
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		HttpSession session = request.getSession();
		
		// The literal-first equals treats a missing action parameter as an upload request.
		if ("status".equals(request.getParameter("action")))
		{
			doStatus(session, request, response);
		}
		else
		{
			doFileUpload(session, request, response);
		}
		
	}
	
	private void doFileUpload(HttpSession session, HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try
		{
			List objList = new ArrayList();
			UploadFile upload = new UploadFile(new MyFileField(objList));
			// Stored before startUpload so that status requests arriving while the parse runs can
			// find it; this replaces any earlier upload object in the session.
			session.setAttribute(FILEUPLOAD_OBJECT, upload);
			
			
			// Uploads are staged under the temp folder of the manager's root folder.
			upload.startUpload(request, UPLOAD_MAXSIZE, UPLOAD_MAXTHRESHOLDSIZE, Manager.getRootFolder() + "/temp");
			
		}
		catch(Exception e) {
			// Exceptions are only printed, so doPost returns normally without writing a response
			// body.
			e.printStackTrace();
		}
	}
	
	private void doStatus(HttpSession session, HttpServletRequest request, HttpServletResponse response) throws IOException 
	{ 
		// These headers stop browsers and proxies from caching, so each poll gets fresh status.
		response.addHeader("Expires", "0");
		response.addHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		response.addHeader("Cache-Control", "post-check=0, pre-check=0");
		response.addHeader("Pragma", "no-cache");
		PrintWriter out = response.getWriter();
		String sType = request.getParameter("type");
		String sCount = request.getParameter("count");
				
		// A count of "0" clears any leftover upload object; any other value, including a missing
		// count, reads the status.
		if (!"0".equals(sCount))
		{
			UploadFile upload = (UploadFile)session.getAttribute(FILEUPLOAD_OBJECT);
			if (upload != null) 
			{
				// Passes true only when the stop parameter equals "Yes", ignoring case.
				UploadProgress.UploadStatus status = upload.getStatus("Yes".equalsIgnoreCase(request.getParameter("stop")));
				// Writes the status as JSON; when no upload object is in the session, nothing is
				// written.
				JsonSerializer.serialize(out, status, false);
				
				// The rate is divided by 1024 and rounded, so 51200 prints as 50.
				System.out.println("Uploaded: " + status.bytesProcessed + " out of "
						+ status.sizeTotal + " bytes (" + status.percentComplete
						+ "%) " + Math.round(status.uploadRate / 1024.0) + " Kbs");
				
				// the upload has finished, so its tracking object is no longer needed
				if (status.currentStatus >= 3)
				{
					session.removeAttribute(FILEUPLOAD_OBJECT);
				}
			}
		}
		else
		{
			session.removeAttribute(FILEUPLOAD_OBJECT);
		}
	}
}
