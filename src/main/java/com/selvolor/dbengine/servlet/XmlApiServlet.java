/*
 * Answers every GET and POST of the XML API by handing the request and response to one XMLService,
 * made once when the servlet starts.
 */
package com.selvolor.dbengine.servlet;

import com.selvolor.dbengine.util.UrlMethod;
import com.selvolor.dbengine.xmlapi.XMLService;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The XML API: hands each GET and POST to XMLService.
 */
public class XmlApiServlet extends HttpServlet {
    private XMLService m_xmlService;

    public void init() throws ServletException {
        // Made here rather than per request, so each call reuses the same XMLService and its
        // UrlMethod.
        m_xmlService = new XMLService(new UrlMethod());
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A GET takes the POST path unchanged.
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        m_xmlService.doPost(request, response);
    }
}
