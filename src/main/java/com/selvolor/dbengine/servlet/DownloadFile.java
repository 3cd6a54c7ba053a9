/*
 * Serves files from the storage folder as downloads. init reads the folder path from Manager once.
 * doGet maps the filename parameter to a path beneath it, sets a MIME type and an attachment
 * header, then streams the bytes through the two writeOutput methods. A request with no filename,
 * or with a .. path segment, ends with an empty response.
 */
package com.selvolor.dbengine.servlet;

import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.util.Utilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Streams a file from the storage folder to the client as an attachment.
 */
public class DownloadFile extends HttpServlet {
    private static final String CONTENT_TYPE = "text/html";
    /**
     * Set in init and prefixed to every requested name, so doGet depends on init having run.
     */
    private String STORAGE_ROOT;

    /**
     * Initialize global variables
     */
    public void init() throws ServletException {
        Manager.getInstance();
        STORAGE_ROOT = Manager.getStorageFolder();
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String sFilename = request.getParameter("filename");
        if(sFilename==null) {
            return;
        }
        // Refuse paths that climb out of the storage folder.
        if(("/" + sFilename.replace('\\', '/') + "/").contains("/../")) {
            // Backslashes become slashes and the name is wrapped in slashes first, so "a/../b"
            // becomes "/a/../b/" and is refused, while "a..b" passes.
            return;
        }

        String mimeType = Utilities.getMimeType(sFilename);
        response.setContentType(mimeType);
        // Example: "docs/r.pdf" gives "r.pdf" for the header. A name without a slash gives index
        // -1, so the whole name is used.
        int nIndex = sFilename.lastIndexOf("/");
        response.setHeader("Content-Disposition", "attachment;filename=\"" + sFilename.substring(nIndex+1)+"\"");
        writeOutput(STORAGE_ROOT + '/' + sFilename, response);
    }

    /**
     * Logs and returns false when the file cannot be opened or copied.
     */
    private boolean writeOutput(String sFilePathName, HttpServletResponse response) {
        try{
            InputStream ins = new FileInputStream(sFilePathName);
            writeOutput(ins, response);
            ins.close();
            return true;
        }
        catch (IOException e) {
            System.out.println("Could not load file -- " + sFilePathName);
        }
        return false;
    }

    private void writeOutput(InputStream ins, HttpServletResponse response) throws IOException {
        OutputStream sos = response.getOutputStream();
        Utilities.writeOutput(ins, sos);
        sos.close();
    }

    /**
     * Clean up resources
     */
    public void destroy() {
    }
}
