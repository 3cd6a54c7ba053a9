package com.selvolor.dbengine.servlet;

import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.entry.Service;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the web application before any servlet touches Service: gives Manager its log caller and
 * root folder ("root-folder", relative to the web application unless absolute), hands the mail
 * server ("email-server", ip:port) to Service, then starts Manager.
 */
public class WebStart implements ServletContextListener, Manager.ManagerInterface {

    public void contextInitialized(ServletContextEvent sce) {
        ServletContext context = sce.getServletContext();
        String sRootFolder = context.getInitParameter("root-folder");
        if (sRootFolder != null && !new File(sRootFolder).isAbsolute()) {
            sRootFolder = context.getRealPath(sRootFolder);
        }
        Manager.setCaller(this);
        Manager.setRootFolder(sRootFolder);
        Service.setEmailServer(context.getInitParameter("email-server"), null);
        Manager.getInstance();
    }

    public void contextDestroyed(ServletContextEvent sce) {
    }

    public void writeToLogFile(String sDomainName, int nLevel, String sSid, String sMsg) {
        System.out.println(sDomainName + '^' + sSid + '^' + nLevel + '^' + sMsg);
    }
}
