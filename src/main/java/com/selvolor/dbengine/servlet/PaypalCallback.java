/*
 * Handles PayPal callbacks chosen by the action parameter and writes an HTML reply for each.
 * Accepted actions fill a CommunityPaypalInfo from the request, convert the payment or
 * subscription date, and parse buyer, seller, shop, item type and quantity from the custom field.
 * A notify is recorded through CommunityPaypal.notify. When the returned record has m_bFirstTime
 * set, seller 1 and shop 42, 44 or 45 also get a storage quota, and shop 45 gets a subdomain
 * record as well. Template letters are read from the AutoResponseLetter table by subject, and
 * getRealContent replaces their [$name$] tokens with fields of the payment info.
 */
package com.selvolor.dbengine.servlet;

import com.selvolor.dbengine.database.CommunityPaypal;
import com.selvolor.dbengine.database.CommunityQuota;
import com.selvolor.dbengine.database.CommunitySubdomain;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.model.CommunityPaypalInfo;
import com.selvolor.dbengine.model.CommunityQuotaInfo;
import com.selvolor.dbengine.model.CommunitySubdomainInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.util.Utilities;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PaypalCallback extends HttpServlet {
    private static final String CONTENT_TYPE = "text/html";
    /**
     * Uses the 24-hour HH pattern; it parses payment_date or subscr_date into submit_date.
     */
    private static final String DATETIMEFORMAT = "HH:mm:ss MMM dd, yyyy z";
    /**
     * [$subject$] is replaced by one of the subjects below. The query reads the letter content
     * under the auto-response named 'PayPal Templates'.
     */
    private static final String TEMPLATE_QUERY = "SELECT Content FROM AutoResponseLetter where Subject='[$subject$]' and AutoID = (select AutoID from AutoResponse where Name='PayPal Templates')";
    /**
     * Subjects for ItemType 1, 2 and 0, in that order, in the template branch.
     */
    private static final String TEMPLATE_STRORAGE = "Storage by PayPal";
    private static final String TEMPLATE_SUBDOMAIN = "SubDomain by PayPal";
    private static final String TEMPLATE_MYSHOP = "MyShop by PayPal";

    /**
     * Initialize global variables
     */
    public void init() throws ServletException {
    }

    /**
     * Process the HTTP Get request
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String sAction = request.getParameter("action");
        // The content type is set before the writer is taken, so the writer's encoding follows it.
        response.setContentType(CONTENT_TYPE);
        PrintWriter out = response.getWriter();
        out.println("<html>");
        // Only notify, return and cancel pass this check, in any case. Anything else gets the
        // unsupported page and returns at once.
        if(!"notify".equalsIgnoreCase(sAction) && !"return".equalsIgnoreCase(sAction) && !"cancel".equalsIgnoreCase(sAction)) {
            out.println("<html>");
            out.println("<head><title>The function is not supported.</title></head>");
            out.println("<body>");
            out.println("The function is not supported.<br>");
            out.println("Thanks.");
            return;
        }

        CommunityPaypal db = new CommunityPaypal();
        CommunityPaypalInfo info = CommunityPaypalInfo.getInstance(true);
        Utilities.fillObjectInfo(info, request);
        // payment_date wins over subscr_date. If neither is sent, submit_date keeps whatever value
        // it already had.
        if(request.getParameter("payment_date") != null) {
            info.submit_date =  Utilities.convertDate(DATETIMEFORMAT, request.getParameter("payment_date"));
        }
        else if(request.getParameter("subscr_date") != null) {
            info.submit_date =  Utilities.convertDate(DATETIMEFORMAT, request.getParameter("subscr_date"));
        }
        // With the sample value, splitting on commas gives five parts, and "
        // SellerID:2001".split(":")[1] yields "2001". More than three parts are needed before any
        // field is read, and each part read must contain a colon.
        String sCustomFields = request.getParameter("custom");     // BuyerID:1001, SellerID:2001, ShopID:12, ItemType:1, Quantity:5
        // Stays 1 unless a fifth custom part is present.
        int nQuantity=1;
        if(sCustomFields != null) {
            String []arFields = sCustomFields.split(",");
            if(arFields.length > 3) {
                info.BuyerID = Utilities.getInt(arFields[0].split(":")[1], 0);
                info.SellerID = Utilities.getInt(arFields[1].split(":")[1], 0);
                info.ShopID = Utilities.getInt(arFields[2].split(":")[1], 0);
                info.ItemType = Utilities.getShort(arFields[3].split(":")[1], (short)0);
                if(arFields.length > 4) {
                    nQuantity = Utilities.getInt(arFields[4].split(":")[1], 1);
                }
            }
        }

        if("notify".equalsIgnoreCase(sAction)) {
            System.out.println("It is new notify ="+ info.invoice+","+info.ShopID);
            // A missing or non-positive BuyerID is resolved by looking up the user with
            // payer_email. If no user is found, the value is left unchanged.
            if(info.BuyerID < 1) {
                Service service = new Service();
                CommunityUserInfo urInfo = service.getUserInfo(info.payer_email);
                if(urInfo != null){
                    info.BuyerID = urInfo.UserID;
                }
            }

            CommunityPaypalInfo ppInfo = db.notify(Service.getDomainName(), info);
            // The quota and subdomain work runs only when notify returns a record flagged
            // m_bFirstTime.
            if(ppInfo != null && ppInfo.m_bFirstTime) {   //  Just one time for a invoice
                // Example: SellerID 1 with ShopID 44 enters the storage branch, while SellerID 2
                // with ShopID 44 only logs a shop notify.
                if(info.SellerID == 1 && (info.ShopID == 42 || info.ShopID == 44|info.ShopID == 45)) {
                    System.out.println("It is my storage notify.");
                    CommunityQuotaInfo qtInfo = CommunityQuotaInfo.getInstance(true);
                    qtInfo.PaymentID = ppInfo.PaymentID;   //Payment Table reference
                    qtInfo.Type = 1;
                    qtInfo.UserID = info.BuyerID;
                    if(info.ShopID == 42) {
                        // 10*1024*1024 is 10485760 as an int, and the final *1024L is done in
                        // long, giving 10737418240 without int overflow.
                        qtInfo.Quantity = 10*1024*1024*1024L;     //10G
                        // Shops 42, 44 and 45 all grant the same size and differ only in expiry:
                        // 30, 92 and 365 days.
                        qtInfo.ExpiredDate = Utilities.getExpiredDateByDays(30);
                    }
                    else if(info.ShopID == 44) {
                        qtInfo.Quantity = 10*1024*1024*1024L;   //10G
                        qtInfo.ExpiredDate = Utilities.getExpiredDateByDays(92);
                    }
                    else {
                        qtInfo.Quantity = 10*1024*1024*1024L;    //10G
                        qtInfo.ExpiredDate = Utilities.getExpiredDateByDays(365);
                    }

                    CommunityQuota dbQuota = new CommunityQuota();
                    // The quota row is saved before the optional subdomain row, and it refers to
                    // the payment through PaymentID.
                    dbQuota.setItem(Service.getDomainName(), qtInfo, true);
                    if(info.ShopID == 45) {   // subdomain
                        CommunitySubdomainInfo subInfo = CommunitySubdomainInfo.getInstance(true);
                        subInfo.UserID = info.BuyerID;
                        // String concatenation writes "null" for a missing first or last name.
                        subInfo.YourName = info.first_name+" "+info.last_name;
                        subInfo.EMail = info.payer_email;
                        subInfo.TotalCharge = info.mc_gross;
                        subInfo.PayStatus = 1;
                        subInfo.ExpiredDate = Utilities.getExpiredDateByDays(365);
                        CommunitySubdomain dbSubDomain = new CommunitySubdomain();
                        dbSubDomain.setItem(Service.getDomainName(), subInfo, true);
                    }
                }
                else {
                    System.out.println("It is my shop notify.");
                }
            }
            out.println("<body>");
            out.println("<head><title>Invoice No:"+ppInfo.invoice+"</title></head>");
            out.println("We got your notify.");
        }
        else if ("return1".equalsIgnoreCase(sAction)) {
            out.println("<head><title>Thank you for finish payment through Paypal ("+info.invoice +")</title></head>");
            out.println("<body>");
            db.getItem(Service.getDomainName(), -1, info.invoice);

            String sContent = null;
            // ItemType picks the template: 1 for storage, 2 for subdomain, 0 for shop. Any other
            // value prints a plain thank-you.
            if(info.ItemType == 1) {
                sContent = getTemplateContent(db, TEMPLATE_STRORAGE);
                sContent = getRealContent(sContent, "[$", "$]", info);
            }
            else if(info.ItemType == 2) {
                sContent = getTemplateContent(db, TEMPLATE_SUBDOMAIN);
                sContent = getRealContent(sContent, "[$", "$]", info);
            }
            else if(info.ItemType == 0) {
                sContent = getTemplateContent(db, TEMPLATE_MYSHOP);
                sContent = getRealContent(sContent, "[$", "$]", info);
            }
            else {
                out.println("Thank you.");
            }
        }
        else {
            out.println("<html>");
            out.println("<head><title>The order is canceled</title></head>");
            out.println("<body>");
            out.println("Your order is canceled.<br>");
            out.println("Thanks.");
        }
        // Closes the page on every path except the unsupported-action early return.
        out.println("</body></html>");
    }

    /**
     * Clean up resources
     */
    public void destroy() {
    }

    /**
     * Example: subject "Storage by PayPal" puts Subject='Storage by PayPal' into the query. The
     * single value read is then passed through Utilities.convertHtml.
     */
    protected String getTemplateContent(CommunityPaypal db, String sSubject) {
        String sSql = Utilities.replaceContent(TEMPLATE_QUERY, "[$subject$]", sSubject);
        return Utilities.convertHtml(db.getOneFieldValue(Service.getDomainName(), sSql), false);
    }

    /**
     * Copies text between tokens unchanged and replaces each start-tag...end-tag token with
     * getTokenValue. For "Dear [$first_name$],", start 5 and end 17 append "Dear ", then the
     * first_name value, then "," from the tail.
     */
    protected String getRealContent(String sTemplate, String sStartTag, String sEndTag, CommunityPaypalInfo info) {
        StringBuffer sbContent = new StringBuffer();
        int nLastPos = 0;
        int nStart = sTemplate.indexOf(sStartTag);
        while(nStart != -1) {
            int nEnd = sTemplate.indexOf(sEndTag, nStart+sStartTag.length());
            if(nEnd != -1) {
                sbContent.append(sTemplate.substring(nLastPos, nStart));
                sbContent.append(getTokenValue(sTemplate.substring(nStart+sStartTag.length(), nEnd), info));
                nLastPos = nEnd + sEndTag.length();
                nStart = sTemplate.indexOf(sStartTag, nLastPos);
            }
            else {
                // A start tag with no matching end tag sets nStart to -1, which ends the loop. The
                // rest of the template, unclosed tag included, is copied as is.
                nStart = nEnd;
            }
        }

        // Appends the text after the last replaced token. For a template with no tokens, this
        // copies the whole template.
        if(nLastPos < (sTemplate.length())) {
            sbContent.append(sTemplate.substring(nLastPos));
        }

        return sbContent.toString();
    }

    /**
     * Looks up the named field on info via Utilities.getFieldData and turns it into text with
     * Utilities.getValue.
     */
    protected String getTokenValue(String sToken, CommunityPaypalInfo info) {
        return Utilities.getValue(Utilities.getFieldData(sToken, info));
    }

    /**
     * Writes an XML error document with the message inside a CDATA section.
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
     * Prints each parameter's first value to standard out, between start and finish markers.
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
     * Builds a sample letter, fills a sample payment record, and prints the text getRealContent
     * produces from them.
     */
    public static void main(String[] args) {
        PaypalCallback paypal = new PaypalCallback();
        String sInput = "Dear [$first_name$],\n";
        sInput = sInput + "You've sent a secure payment of [$payment_gross$] USD to the seller through PayPal to purchase the product of [$item_name$].\n";
        sInput = sInput + "You can check your invoice ([$invoice$]) and statement on your paypal account.\n";
        sInput = sInput + "The seller will ship [$item_name$] to:\n";
        sInput = sInput + "\n";
        sInput = sInput + "attn: [$address_name$]\n";
        sInput = sInput + "[$address_street$]\n";
        sInput = sInput + "[$address_city$], [$address_state$] [$address_zip$]\n";
        sInput = sInput + "[$address_country_code$]\n";
        sInput = sInput + "\n";
        sInput = sInput + "If you have any question, please directly contact the seller at [$receiver_email$].\n";
        sInput = sInput + "Thank you again for purchase the product through shop."+Service.getDomain()+".\n";
        sInput = sInput + "\n";
        sInput = sInput + "Service Team of "+Service.getDomain()+".\n";

        CommunityPaypalInfo info = CommunityPaypalInfo.getInstance(true);
        info.address_name = "Jane Sample";
        info.address_street = "100 Example Road";
        info.address_city = "Sampletown";
        info.address_state = "CA";
        info.address_zip = "90000";
        info.address_country_code = "US";
        info.invoice = "12345678";
        info.item_name = "Asian Suite";
        info.payment_gross = 398.95F;

        String sOutput =  paypal.getRealContent(sInput, "[$", "$]", info);

        System.out.println(sOutput);
    }
}
