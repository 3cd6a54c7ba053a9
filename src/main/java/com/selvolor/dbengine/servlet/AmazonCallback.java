/*
 * Receives Amazon payment callbacks, chooses a path by the action parameter, and answers each with
 * a small HTML page. For notify, doPost copies request parameters into a CommunityPaypalInfo
 * record. It splits the amount and the comma-separated custom field, then stores the record
 * through CommunityPaypal.addItem under the domain taken from custom. For return, it builds a
 * meta-refresh page that sends the browser to that domain's /prg/ac handler with either the
 * invoice or the error message. Cancel and unknown actions get a static page, and every request's
 * parameters are first printed to standard out.
 */
package com.selvolor.dbengine.servlet;

import com.selvolor.dbengine.database.CommunityPaypal;
import com.selvolor.dbengine.model.CommunityPaypalInfo;
import com.selvolor.dbengine.util.Utilities;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Title:  AmazonCallback</p>
 */
public class AmazonCallback extends HttpServlet {
    private static final String CONTENT_TYPE = "text/html";
    private static final String DATETIMEFORMAT = "hh:mm:ss MMM dd, yyyy z";
    /**
     * $TITLE and $REDIR are filled by replaceAll in doPost, and the zero-second Refresh tag makes
     * the browser follow $REDIR at once.
     */
    private static final String HTML_RETURNTEMPLATE = "<HTML>\n<HEAD>\n<TITLE>$TITLE</TITLE>\n<META http-equiv='Refresh' content='0; URL=$REDIR'>\n<META http-equiv='Content-Type' content='text/html; charset=utf-8'>\n</HEAD>\n<BODY bgcolor='#FFFFFF'>\n</BODY>\n</HTML>";
    /**
     * $TITLE and $HTMLCONTENT are the placeholders doPost substitutes for the static notify,
     * cancel and unsupported pages.
     */
    private static final String HTML_RESPONSETEMPLATE = "<HTML>\n<HEAD>\n<TITLE>$TITLE</TITLE>\n<META http-equiv='Content-Type' content='text/html; charset=utf-8'>\n</HEAD>\n<BODY bgcolor='#FFFFFF'>\n$HTMLCONTENT</BODY>\n</HTML>\n";

    /**
     * Initialize global variables
     */
    public void init() throws ServletException {
    }

    /**
     * Process the HTTP Get request
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST share one handler, so the callback behaves the same whichever method the
        // caller uses.
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        dumpAllParameters(request);      // dump all parameters for debug.

        String sAction = request.getParameter("action");
        String sHtmlContent = null;
        // Actions are matched ignoring case, and a missing action parameter is null, which matches
        // no branch and ends in the unsupported page.
        if("notify".equalsIgnoreCase(sAction)) {
            // Get community paypal information from the Amazon notification values.
            CommunityPaypalInfo info = CommunityPaypalInfo.getInstance(true);
            info.business = request.getParameter("recipientEmail");
            info.payment_status = request.getParameter("status");
            info.invoice = request.getParameter("referenceId");
            info.item_name = request.getParameter("paymentReason");
            String sPayAmout = request.getParameter("transactionAmount");    // "USD 500.00"
            if(sPayAmout != null) {
                // The amount is split at its first space: "USD 500.00" gives index 3, currency
                // "USD" and gross 500.0. With no space, or a leading space, both fields are left
                // as they were.
                int nIndex = sPayAmout.indexOf(" ");
                if(nIndex > 0) {
                    info.mc_currency = sPayAmout.substring(0, nIndex);
                    info.mc_gross = Utilities.getFloat(sPayAmout.substring(nIndex+1), 0F);
                }
            }
            info.item_number = request.getParameter("operation");
            info.custom = request.getParameter("custom");
            info.payer_email = request.getParameter("buyerEmail");
            info.address_name = request.getParameter("buyerName");
            info.txn_id = request.getParameter("transactionId");
            info.txn_type = "AmazonFPS";
            info.payment_type = request.getParameter("paymentMethod");
            // transactionDate is read as a long with 0 as the fallback and then turned into a date
            // by Utilities.getDateTime.
            info.submit_date = Utilities.getDateTime(Utilities.getLong(request.getParameter("transactionDate"), 0L));

            // This default domain is used only when the custom parameter is absent.
            String sDomainName = "www.shophost.example";
            if(info.custom != null) {
                // custom is read as domain, ShopID, quantity, SellerID, BuyerID. At least five
                // comma-separated parts are needed, or the array access throws
                // ArrayIndexOutOfBoundsException.
                String []arCustom = info.custom.split(",");
                sDomainName = arCustom[0];
                info.ShopID = Utilities.getInt(arCustom[1], 0);
                info.quantity = Utilities.getInt(arCustom[2], 1);
                info.SellerID = Utilities.getInt(arCustom[3], 0);
                info.BuyerID = Utilities.getInt(arCustom[4], 0);
            }

            CommunityPaypal pp = new CommunityPaypal();
            pp.addItem(sDomainName, info, true);

            String sTitle = "The function is not supported.";
            // The placeholder is escaped as \\$ because replaceAll takes a regex in which $ is an
            // anchor. The replacement side also treats $ and backslash specially.
            sHtmlContent = HTML_RESPONSETEMPLATE.replaceAll("\\$TITLE", sTitle);
            sHtmlContent = sHtmlContent.replaceAll("\\$HTMLCONTENT", "We got your notify.");
        }
        else if("cancel".equalsIgnoreCase(sAction)) {
            String sTitle = "The Cancel function is called.";
            sHtmlContent = HTML_RESPONSETEMPLATE.replaceAll("\\$TITLE", sTitle);
            sHtmlContent = sHtmlContent.replaceAll("\\$HTMLCONTENT", "You just cancel your order.");
        }
        else if("return".equalsIgnoreCase(sAction)){
            String sDomainName = "www.shophost.example";
            // Only the domain part of custom is used on return. It decides which host the browser
            // is redirected to.
            if(request.getParameter("custom") != null) {
                String []arCustom = request.getParameter("custom").split(",");
                sDomainName = arCustom[0];
            }

            String sStatus = request.getParameter("status");
            // status must be present, since equalsIgnoreCase is called on it directly. The codes
            // PS, PI and PR lead to the invoice redirect.
            if(sStatus.equalsIgnoreCase("PS") || sStatus.equalsIgnoreCase("PI") || sStatus.equalsIgnoreCase("PR")) {
                String sRedirectUrl = "http://"+ sDomainName+"/prg/ac?action=amazonreturn&invoice="+request.getParameter("referenceId");
                String sTitle = "The paypal return and redirect page.";
                sHtmlContent = HTML_RETURNTEMPLATE.replaceAll("\\$TITLE", sTitle);
                sHtmlContent = sHtmlContent.replaceAll("\\$REDIR", sRedirectUrl);
            }
            else {
                // Any other status redirects to the same handler, carrying errorMessage in place
                // of the invoice.
                String sRedirectUrl = "http://"+ sDomainName+"/prg/ac?action=amazonreturn"+"&error="+request.getParameter("errorMessage");
                String sTitle = "The paypal return and redirect page.";
                sHtmlContent = HTML_RETURNTEMPLATE.replaceAll("\\$TITLE", sTitle);
                sHtmlContent = sHtmlContent.replaceAll("\\$REDIR", sRedirectUrl);
            }
        }
        else {
            String sTitle = "The function is not supported.";
            sHtmlContent = HTML_RESPONSETEMPLATE.replaceAll("\\$TITLE", sTitle);
            sHtmlContent = sHtmlContent.replaceAll("\\$HTMLCONTENT", "The function is not supported.");
        }

        // The content type is set before getWriter is called, because the writer's encoding is
        // fixed once it is obtained.
        response.setContentType(CONTENT_TYPE);
        PrintWriter out = response.getWriter();
        out.print(sHtmlContent);
    }

    /**
     * Clean up resources
     */
    public void destroy() {
    }

    /**
     * Resolves a template token by handing the field data Utilities.getFieldData finds for it on
     * info to Utilities.getValue.
     */
    protected String getTokenValue(String sToken, CommunityPaypalInfo info) {
        return Utilities.getValue(Utilities.getFieldData(sToken, info));
    }

    /**
     * Writes an XML error document with the message wrapped in a CDATA section.
     */
    protected void error(HttpServletRequest request, HttpServletResponse response, String message) throws IOException {
        response.setContentType("text/xml");
        PrintWriter writer = response.getWriter();
        writer.print("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        writer.print("<response status=\"error\"><![CDATA[");
        writer.print(message);
        writer.print("]]></response>");
    }

    /**
     * getParameter gives only the first value of a multi-valued parameter, so only that value is
     * printed for each name.
     */
    public static void dumpAllParameters(HttpServletRequest request) {
        System.out.println("Beging to dump request object="+ request);
        Enumeration names = request.getParameterNames();
        String sName;
        while(names.hasMoreElements()){
            sName = (String)names.nextElement();
            System.out.println(sName + " = " + request.getParameter(sName));
        }

        System.out.println("Finish dump request object.");
    }

    /**
     * Only constructs an instance; nothing is run.
     */
    public static void main(String[] args) {
        AmazonCallback paypal = new AmazonCallback();
    }
}
