/*
 * Serves an XML-over-HTTP API for a member community site: one POST handler reads an XML request,
 * dispatches on its action name, and streams back an XML envelope of service_provider and
 * service_response elements. The request text comes from the xml_request parameter or, failing
 * that, from the raw body. RequestParser parses it, and its public fields (action, session id,
 * parsed item objects) drive every branch. Apart from login, each action needs a live session,
 * found through the inherited Service methods. Private render helpers turn model lists into XML
 * fragments and build item links through the shared UrlMethod. Output goes straight to the
 * response writer, so status and data elements appear in the order each branch prints them.
 */
package com.selvolor.dbengine.xmlapi;

import com.maxmind.geoip.Location;
import com.maxmind.geoip.regionName;
import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.database.CommunityActionEvent;
import com.selvolor.dbengine.database.CommunityClub;
import com.selvolor.dbengine.database.CommunityFavorite;
import com.selvolor.dbengine.database.CommunityFile;
import com.selvolor.dbengine.database.CommunityProxyServer;
import com.selvolor.dbengine.database.CommunityStorage;
import com.selvolor.dbengine.database.CommunitySubdomain;
import com.selvolor.dbengine.database.CommunityTrack;
import com.selvolor.dbengine.database.CommunityTrackEvent;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.internet.HttpConnection;
import com.selvolor.dbengine.model.CommunityActionEventInfo;
import com.selvolor.dbengine.model.CommunityBlogInfo;
import com.selvolor.dbengine.model.CommunityClubInfo;
import com.selvolor.dbengine.model.CommunityFavoriteInfo;
import com.selvolor.dbengine.model.CommunityFileInfo;
import com.selvolor.dbengine.model.CommunityMessageInfo;
import com.selvolor.dbengine.model.CommunityPageInfo;
import com.selvolor.dbengine.model.CommunityPaypalInfo;
import com.selvolor.dbengine.model.CommunityPlayInfo;
import com.selvolor.dbengine.model.CommunityProxyServerInfo;
import com.selvolor.dbengine.model.CommunityQAInfo;
import com.selvolor.dbengine.model.CommunityQuizInfo;
import com.selvolor.dbengine.model.CommunityShopInfo;
import com.selvolor.dbengine.model.CommunityStorageInfo;
import com.selvolor.dbengine.model.CommunitySubdomainInfo;
import com.selvolor.dbengine.model.CommunityTrackEventInfo;
import com.selvolor.dbengine.model.CommunityTrackInfo;
import com.selvolor.dbengine.model.CommunityUsageInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.util.JsonSerializer;
import com.selvolor.dbengine.util.UrlMethod;
import com.selvolor.dbengine.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Gets DOMAINNAME and the session, user, club, list, location and configuration methods it calls,
 * whether through super or unqualified, by inheritance from Service. Only link building and
 * per-user table lists go through the UrlMethod field.
 */
public class XMLService extends Service
{
    /**
     * Link builder and per-user table query helper, stored once by the constructor. getMyTableList
     * and every render method that computes a Url through getUrlFavorite, getUrlTrack, getUrlFile
     * and the like call it.
     */
    private UrlMethod m_urlm;
    
    public XMLService(UrlMethod urlm)
    {
        m_urlm = urlm;
    }
    
    /**
     * Handles one request end to end and returns the parsed request, so the caller can read
     * outcome fields such as bSuccess and userInfo. Only the favorite, club, track and track-event
     * add actions set them. Null is returned when the request is empty or cannot be parsed. The
     * XML prolog and opening tags are written before any check, so each of the three exits must
     * close both service_response and service_provider, as the two early returns and the closing
     * lines do.
     */
    public RequestParser doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        CommunityUserInfo info = null;
        
        // A request parameter takes precedence and the raw body is read only when the parameter is
        // absent, so a request carrying both uses the parameter and leaves the body unread.
        String sXmlRequest = request.getParameter("xml_request");
        if (sXmlRequest == null) {
            sXmlRequest = getXmlRequest(request);
            System.out.println("-----------------------------------------It is getting from http body.----------------------------------------------------");
        }
        // The content type is set before the writer is obtained because the servlet API takes the
        // response character encoding into account only until getWriter is called.
        response.setContentType("text/xml");
        PrintWriter writer = response.getWriter();
        
        // The envelope opening is written unconditionally, so even the error statuses below arrive
        // wrapped in service_provider and service_response.
        writer.print("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        writer.print("<service_provider>\n");
        writer.print(" <service_response>\n");

        // A missing request, or one of only whitespace, is answered with status 1004 and no data,
        // and no parsing or logging takes place for it.
        if (sXmlRequest == null || sXmlRequest.trim().length() == 0) {
            outputStatus(writer, 1004, "No XML request was sent.");
            writer.print(" </service_response>\n");
            writer.print("</service_provider>");
            
            return null;
        }
        
        // Parsing fills the public fields of the RequestParser. A false result marks text that
        // could not be parsed, and that case is reported only after the client address has been
        // worked out and logged.
        RequestParser xmls = new RequestParser();
        boolean bRet = xmls.startParse(sXmlRequest, false);
        String sClientIp = null;
        
        // When the x-forwarded-for header is present it is used as the client address instead of
        // the socket peer, and it is stored exactly as sent, so a header listing several addresses
        // is kept whole. The log line is written before the parse result is checked, so
        // request_action may not be filled for malformed input.
        if (request.getHeader("x-forwarded-for") != null) {
            Manager.writeToLogFile(DOMAINNAME, 0x1001, "XMLService", "A XML request (" + xmls.request_action + ") is coming from " + request.getHeader("x-forwarded-for"));
            sClientIp = request.getHeader("x-forwarded-for");
        } else {
            Manager.writeToLogFile(DOMAINNAME, 0x1001, "XMLService", "A XML request (" + xmls.request_action + ") is coming from " + request.getRemoteAddr());
            sClientIp = request.getRemoteAddr();
        }
        // Malformed requests get status 1009. The raw request text is logged with the HTTP method
        // so the failing input can be inspected later.
        if (!bRet) {
            outputStatus(writer, 1009, "XML request was not well-formated, Plase check it and try again.");
            writer.print(" </service_response>\n");
            writer.print("</service_provider>");
            
            Manager.writeToLogFile(DOMAINNAME, 16385, "XMLService", "The XML is not well formatted with " + request.getMethod() + ".\n" + sXmlRequest);
            
            return null;
        }
        
        // Login is the only action served without an existing session. Like every other branch,
        // the action name is matched case-insensitively, so LOGIN and Login behave the same.
        if ("login".equalsIgnoreCase(xmls.request_action)) {
            String sAccount  = xmls.account_name;
            String sPassword = xmls.account_password;
            
            // Signs in with the account name and password from the request, plus both the address
            // observed here and the client-reported local address. The status line is printed
            // whatever the outcome, and user data follows only when the error number is 0.
            Result ret = super.userSignIn(sAccount, sPassword, sClientIp, xmls.local_ip, (short)2);
            
            outputStatus(writer, ret.getErrorNo(), ret.getError());
            
            if (ret.getErrorNo() == 0) {
                info = (CommunityUserInfo)ret.getInfoObject();
                // The network details are copied onto the returned user object after sign-in, so
                // the RemoteIP line written below reflects this request.
                info.m_sClientIp = sClientIp;
                info.m_sLocalIp = xmls.local_ip;
                info.m_sLocalPort = xmls.local_port;
                writer.print(Utilities.getXmlLine("session_id", info.m_sSid));
                // An ajax agent receives the user object as JSON inside a CDATA section, with the
                // object's toString text in the model attribute. Any other agent gets XML
                // elements, the RemoteIP line and, when one exists, the latest usage record.
                if ("ajax".equalsIgnoreCase(xmls.request_agent)) {
                    writer.print("<response_data model=\"" + ret.getInfoObject().toString() + "\"><![CDATA[");
                    JsonSerializer.serialize(writer, ret.getInfoObject(), false);
                    writer.print("]]></response_data>");
                } else {
                    writer.print(JsonSerializer.getObjectXml(ret.getInfoObject()));
                    writer.print(Utilities.getXmlLine("RemoteIP", info.m_sClientIp));
                    
                    CommunityUsageInfo ugInfo = getLatestUsage(info.UserID, (short)2);
                    if (ugInfo != null) {
                        writer.print(JsonSerializer.getObjectXml(ugInfo));
                    }
                }
            }
        } else {
            // Every other action resolves the session id to a user first. A null result means no
            // valid session, and the whole dispatch below is skipped in favour of status 1001.
            CommunityUserInfo urInfo = super.userInfo(xmls.session_id);
            
            if (urInfo != null)
            {
                // viewInfo is the user whose data the list actions show, and urInfo is the user
                // asking. When user_code names a known user, viewInfo switches to that user;
                // nAccessMode stays 0 if the code matches the caller's own code case-insensitively
                // and becomes 1 otherwise, and the table list queries receive it. An unknown
                // user_code leaves the caller as the viewed user with mode 0.
                short nAccessMode = 0;
                CommunityUserInfo viewInfo = urInfo;
                if (xmls.user_code != null) {
                    CommunityUserInfo ownerInfo = super.getUserInfoByMD5(xmls.user_code);
                    if (ownerInfo != null) {
                        if (!xmls.user_code.equalsIgnoreCase(urInfo.UserCode)) {
                            nAccessMode = 1; // the login user is not the owner of the user code
                        }
                        viewInfo = ownerInfo;
                    }
                }
                
                // Looks users up by the email, MD5 and id fields of the request and renders them
                // as Member_Info blocks. A null or empty result gives status 1002.
                if ("getmemberlist".equalsIgnoreCase(xmls.request_action)) {
                    List ltUser = super.userInfoList(xmls.account_email, xmls.account_md5, xmls.account_id);
                    
                    if (ltUser != null && ltUser.size() > 0) {
                        writer.print(getMemberList(ltUser, true));
                    } else {
                        outputStatus(writer, 1002, "No online session for this email was found.");
                    }
                } else if ("getmemberinfo".equalsIgnoreCase(xmls.request_action)) {
                    // Uses the session user's id, not viewInfo, so a user_code in the request has
                    // no effect on this action.
                    CommunityUserInfo memberInfo = super.getUserInfo(urInfo.UserID);
                    if (memberInfo != null) {
                        StringBuffer sbInfo = new StringBuffer();
                        getMemberInfo(sbInfo, memberInfo, true);
                        writer.print(sbInfo.toString()); 
                    } else {
                        outputStatus(writer, 1002, "No member inforamtion was found.");
                    }
                } else if ("getfriendlist".equalsIgnoreCase(xmls.request_action)) {
                    // Lists only the caller's own friends. They are rendered as Friend_Info blocks
                    // because bMember is false.
                    List ltUser = super.getFriendList(urInfo.UserID, 0);
                    
                    if (ltUser != null && ltUser.size() > 0) {
                        writer.print(getMemberList(ltUser, false));
                    } else {
                        outputStatus(writer, 1003, "No any friend was found.");
                    }
                } else if ("getfriendedlist".equalsIgnoreCase(xmls.request_action)) {
                    // Unlike getfriendlist, this branch follows the viewed user and passes the
                    // access mode on to the table query.
                    List ltUser = getMyTableList(viewInfo.UserID, (short)8, nAccessMode); // it means I was invited as a friend.
                    
                    if (ltUser != null && ltUser.size() > 0) {
                        writer.print(getMemberList(ltUser, false));
                    } else {
                        outputStatus(writer, 1003, "No any friend was found.");
                    }
                } else if ("Addfavorite".equalsIgnoreCase(xmls.request_action)) {
                    // The favorite object comes from the parsed XML. Its id is reset and its owner
                    // forced to the session user before the insert, so a FavoriteID or UserID sent
                    // by the client is ignored. A positive id from addItem means success, and the
                    // stored object is echoed back through the favorite renderer; otherwise the
                    // database error text goes out with status 1003.
                    if (xmls.ftInfo == null) {
                        outputStatus(writer, 1002, "It could not find object information for Community Favorite.");
                    } else {
                        xmls.ftInfo.FavoriteID = -1;
                        xmls.ftInfo.UserID = urInfo.UserID;
                        CommunityFavorite db = new CommunityFavorite();
                        xmls.ftInfo.FavoriteID = db.addItem(DOMAINNAME, xmls.ftInfo, true);
                        
                        if (xmls.ftInfo.FavoriteID > 0) {
                            List ltFavorite = new ArrayList();
                            ltFavorite.add(xmls.ftInfo);
                            writer.print(getFavoriteList(ltFavorite, urInfo));
                            xmls.bSuccess = true;
                            xmls.userInfo = urInfo;
                        } else {
                            outputStatus(writer, 1003, db.getLastError());
                        }
                    }
                } else if ("getfavoritelist".equalsIgnoreCase(xmls.request_action)) {
                    // Table type 1 is the favorite type, matching getActionEventUrl. Items are
                    // rendered with viewInfo, so their links and UserCode belong to the owner
                    // being viewed, not necessarily the caller.
                    List ltFavorite = getMyTableList(viewInfo.UserID, (short)1, nAccessMode);
                    
                    if (ltFavorite != null && ltFavorite.size() > 0) {
                        writer.print(getFavoriteList(ltFavorite, viewInfo));
                    } else {
                        outputStatus(writer, 1003, "No any favorite was found.");
                    }
                } else if ("getFavoriteListByClubs".equalsIgnoreCase(xmls.request_action)) {
                    // Favorites reached through the caller's clubs, rendered in the short form
                    // that carries only id, link and PostToID.
                    List ltFavorite = getFavoriteListByClub(urInfo.UserID, -1, 0, -1, 0, false);
                    
                    if (ltFavorite != null && ltFavorite.size() > 0) {
                        writer.print(getFavoriteUrlList(ltFavorite, urInfo));
                    } else {
                        outputStatus(writer, 1003, "No any favorite was found.");
                    }
                } else if ("getbloglist".equalsIgnoreCase(xmls.request_action)) {
                    // Type 3 is the blog type here, as in getActionEventUrl. The shop (2), QA (4),
                    // quiz (16), page (7) and track (18) branches follow the same pattern of
                    // query, empty check and render.
                    List ltBlog = getMyTableList(viewInfo.UserID, (short)3, nAccessMode);
                    
                    if (ltBlog != null && ltBlog.size() > 0) {
                        writer.print(getBlogList(ltBlog, viewInfo));
                    } else {
                        outputStatus(writer, 1003, "No any blog was found.");
                    }
                } else if ("getshoplist".equalsIgnoreCase(xmls.request_action)) {
                    // Shop items of the viewed user, rendered with that user's info so links and
                    // UserCode match the owner.
                    List ltShop = getMyTableList(viewInfo.UserID, (short)2, nAccessMode);
                    
                    if (ltShop != null && ltShop.size() > 0) {
                        writer.print(getShopList(ltShop, viewInfo));
                    } else {
                        outputStatus(writer, 1003, "No any shop item was found.");
                    }
                } else if ("getqalist".equalsIgnoreCase(xmls.request_action)) {
                    // QA items of the viewed user. A null or empty list gives status 1003.
                    List ltQA = getMyTableList(viewInfo.UserID, (short)4, nAccessMode);
                    
                    if (ltQA != null && ltQA.size() > 0) {
                        writer.print(getQAList(ltQA, viewInfo));
                    } else {
                        outputStatus(writer, 1003, "No any QA item was found.");
                    }
                } else if ("getquizlist".equalsIgnoreCase(xmls.request_action)) {
                    // Quiz items, table type 16, of the viewed user, rendered through getQuizList.
                    List ltQuiz = getMyTableList(viewInfo.UserID, (short)16, nAccessMode);
                    
                    if (ltQuiz != null && ltQuiz.size() > 0) {
                        writer.print(getQuizList(ltQuiz, viewInfo));
                    } else {
                        outputStatus(writer, 1003, "No any QA item was found.");
                    }
                } else if ("getfilelist".equalsIgnoreCase(xmls.request_action)) {
                    // Files are listed only when the caller views their own data. Any nonzero
                    // access mode gives the not-found status even when the query returned rows.
                    List ltFile = getMyTableList(viewInfo.UserID, (short)5, nAccessMode);
                    
                    if (nAccessMode != 0 || ltFile == null || ltFile.size() <= 0) {
                        outputStatus(writer, 1003, "No any file was found.");
                    } else {
                        writer.print(getFileList(ltFile, viewInfo));
                    }
                } else if ("getpagelist".equalsIgnoreCase(xmls.request_action)) {
                    // Page items, table type 7, of the viewed user, each carrying its RSS XML and
                    // a link built by UrlMethod.
                    List ltPage = getMyTableList(viewInfo.UserID, (short)7, nAccessMode);
                    
                    if (ltPage != null && ltPage.size() > 0) {
                        writer.print(getPageList(ltPage, viewInfo));
                    } else {
                        outputStatus(writer, 1003, "No any page was found.");
                    }
                } else if ("getmessagelist".equalsIgnoreCase(xmls.request_action)) {
                    // Messages follow the same rule as files: another user's messages are never
                    // rendered, because a nonzero access mode short-circuits to status 1003.
                    List ltMessage = getMyTableList(viewInfo.UserID, (short)6, nAccessMode);
                    
                    if (nAccessMode != 0 || ltMessage == null || ltMessage.size() <= 0) {
                        outputStatus(writer, 1003, "No any message was found.");
                    } else {
                        writer.print(getMessageList(ltMessage, viewInfo));
                    }
                } else if ("addplaylistitem".equalsIgnoreCase(xmls.request_action)) {
                    // The play item is bound to the session user and handed to addPlay. On success
                    // the item is echoed with the PlayID present on the object after the call.
                    if (xmls.pyInfo == null) {
                        outputStatus(writer, 1002, "It could not find object information for Community Play.");
                    } else {
                        xmls.pyInfo.UserID = urInfo.UserID;
                        Result ret = super.addPlay(xmls.pyInfo);
                        
                        if (ret.getErrorNo() == 0) {
                            outputStatus(writer, 0, "");
                            writer.print("<PlayListItem_Info>\n");
                            writer.print(Utilities.getXmlLine("PlayID", "" + xmls.pyInfo.PlayID));
                            writer.print(Utilities.getXmlLine("Type", "" + xmls.pyInfo.Type));
                            writer.print(Utilities.getXmlLine2("Title", xmls.pyInfo.Title));
                            writer.print(Utilities.getXmlLine2("Url", xmls.pyInfo.Url));
                            writer.print(Utilities.getXmlLine("CreateDate", Utilities.getDateValue(xmls.pyInfo.CreateDate, 19)));
                            writer.print("</PlayListItem_Info>\n");
                        } else {
                            outputStatus(writer, 1003, ret.getError());
                        }
                    }
                } else if ("getplaylist".equalsIgnoreCase(xmls.request_action)) {
                    // There is no empty check here, so an empty play list produces neither item
                    // elements nor a status block.
                    List ltPlay = super.getPlayList(urInfo.UserID, 0, -1);
                    
                    writer.print(getPlayList(ltPlay, urInfo));
                } else if ("getpaypallist".equalsIgnoreCase(xmls.request_action)) {
                    // Each paypal record is written as generic XML through
                    // JsonSerializer.getObjectXml, one after another, with no wrapping element
                    // around the sequence.
                    List ltPaypal = super.getPaypalList(urInfo.UserID, 0, -1, null);
                    
                    if (ltPaypal != null && ltPaypal.size() > 0) {
                        CommunityPaypalInfo ppInfo = null;
                        for (int i = 0; i < ltPaypal.size(); i++) {
                            ppInfo = (CommunityPaypalInfo)ltPaypal.get(i);
                            writer.print(JsonSerializer.getObjectXml(ppInfo));
                        }
                    } else {
                        outputStatus(writer, 1003, "No any paypal item was found.");
                    }
                } else if ("deleteplaylistitem".equalsIgnoreCase(xmls.request_action)) {
                    // The playid is read through Utilities.getInt with -1 as its fallback. Any
                    // nonzero result from deletePlay is reported as 1002 with a fixed message
                    // rather than the Result's own error text.
                    Result ret = deletePlay(urInfo.UserID, Utilities.getInt(xmls.playid, -1));
                    
                    if (ret.getErrorNo() == 0) {
                        outputStatus(writer, 0, null);
                    } else {
                        outputStatus(writer, 1002, "It could not find the record to delete.");
                    }
                } else if ("AddActionEvent".equalsIgnoreCase(xmls.request_action)) {
                    // The event is attributed to the session user. addItem returns only a boolean,
                    // so a failure carries a fixed message rather than a database error.
                    if (xmls.aeInfo == null) {
                        outputStatus(writer, 1002, "It could not find object information for Community Action.");
                    } else {
                        xmls.aeInfo.UserID = urInfo.UserID;
                        bRet = new CommunityActionEvent().addItem(DOMAINNAME, xmls.aeInfo);
                        
                        if (bRet) {
                            outputStatus(writer, 0, "");
                        } else {
                            outputStatus(writer, 1003, "There are an error in adding action.");
                        }
                    }
                } else if ("GetActionEventList".equalsIgnoreCase(xmls.request_action)) {
                    // The look-back window falls back to 7 days. For example, a request with no
                    // event day value calls getEventList with the user id and 7.
                    int nDays = Utilities.getInt(xmls.request_eventday, 7);
                    List ltActionEvent = getEventList(urInfo.UserID, nDays);
                    
                    if (ltActionEvent != null && ltActionEvent.size() > 0) {
                        writer.print(getActionEventList(ltActionEvent, urInfo));
                    } else {
                        outputStatus(writer, 1003, "No any record was found.");
                    }
                } else if ("CreateSearchClub".equalsIgnoreCase(xmls.request_action)) {
                    // Club creation replaces the id, owner, AccessMode, PageLayout and AutoFeed
                    // with fixed values, whatever the request held. A positive id from addItem is
                    // the success test, and the new club is echoed through the club renderer.
                    if (xmls.cbInfo == null) {
                        outputStatus(writer, 1002, "It could not find object information for Community Club");
                    } else {
                        xmls.cbInfo.ClubID = -1;
                        xmls.cbInfo.UserID = urInfo.UserID;
                        xmls.cbInfo.AccessMode = 1;
                        xmls.cbInfo.PageLayout = 3;
                        xmls.cbInfo.AutoFeed = 1;
                        CommunityClub db = new CommunityClub();
                        xmls.cbInfo.ClubID = db.addItem(DOMAINNAME, xmls.cbInfo, true);
                        
                        if (xmls.cbInfo.ClubID > 0) {
                            List ltClub = new ArrayList();
                            ltClub.add(xmls.cbInfo);
                            writer.print(getClubList(ltClub, urInfo));
                            xmls.bSuccess = true;
                            xmls.userInfo = urInfo;
                        } else {
                            outputStatus(writer, 1005, db.getLastError());
                        }
                    }
                } else if ("GetClubList".equalsIgnoreCase(xmls.request_action)) {
                    // This six-argument getClubList is the inherited query. It is told apart by
                    // signature from the private two-argument renderer it feeds, since Java picks
                    // each overload by its argument types.
                    List ltClub = getClubList(urInfo.UserID, 0, -1, (short)0, (short)4, true);
                    
                    if (ltClub != null && ltClub.size() > 0) {
                        writer.print(getClubList(ltClub, urInfo));
                    } else {
                        outputStatus(writer, 1003, "No any record was found.");
                    }
                } else if ("getSearchList".equalsIgnoreCase(xmls.request_action)) {
                    // Passes -1 where the GetClubList branch passes the caller's id. The clubs are
                    // still rendered with the caller's info for link building.
                    List ltClub = getClubTotalList(-1, 0, -1, (short)0, (short)1, true);
                    
                    if (ltClub != null && ltClub.size() > 0) {
                        writer.print(getClubList(ltClub, urInfo));
                    } else {
                        outputStatus(writer, 1003, "No any record was found.");
                    }
                } else if ("updateSubdomain".equalsIgnoreCase(xmls.request_action)) {
                    // Loads the stored subdomain by the requested SubID before any change, so
                    // ownership can be checked. Missing parsed data gives 1002, and an unknown
                    // SubID or one owned by another user gives 1003. Only after that check is
                    // UserID forced to the caller and the update applied.
                    CommunitySubdomainInfo oldInfo = (xmls.subInfo == null ? null : new CommunitySubdomain().getItem(DOMAINNAME, xmls.subInfo.SubID, null));
                    if (xmls.subInfo == null) {
                        outputStatus(writer, 1002, "It could not find object information for Subdomain.");
                    } else if (oldInfo == null || oldInfo.UserID != urInfo.UserID) {
                        outputStatus(writer, 1003, "No sub-domain of this member was found.");
                    } else {
                        xmls.subInfo.UserID = urInfo.UserID;
                        Result ret = updateSubDomain(xmls.subInfo);
                        
                        if (ret.getErrorNo() == 0) {
                            // The response echoes the updated record carried in the Result, not
                            // the request object, so values changed during the update are what the
                            // client sees.
                            CommunitySubdomainInfo newInfo = (CommunitySubdomainInfo)ret.getInfoObject();
                            
                            outputStatus(writer, 0, "");
                            writer.print("<SubDomain_Info>\n");
                            writer.print(Utilities.getXmlLine("SubID", "" + newInfo.SubID));
                            writer.print(Utilities.getXmlLine("UserID", "" + newInfo.UserID));
                            writer.print(Utilities.getXmlLine("EMail", "" + newInfo.EMail));
                            writer.print(Utilities.getXmlLine("Name", newInfo.Name));
                            writer.print(Utilities.getXmlLine2("HomeUrl", newInfo.HomeUrl));
                            writer.print(Utilities.getXmlLine("ExpiredDate", Utilities.getDateValue(newInfo.ExpiredDate, 19)));
                            writer.print(Utilities.getXmlLine("CreateDate", Utilities.getDateValue(newInfo.CreateDate, 19)));
                            writer.print("</SubDomain_Info>\n");
                        } else {
                            outputStatus(writer, 1003, ret.getError());
                        }
                    }
                } else if ("isSubDomainAvailable".equalsIgnoreCase(xmls.request_action)) {
                    // Availability is written as the text true or false inside SubDomain_Check.
                    // The status is 0 whether or not the name is free.
                    bRet = isDomainAvailable(DOMAINNAME, xmls.subdomain_name);
                    outputStatus(writer, 0, "");
                    writer.print("<SubDomain_Check>\n");
                    writer.print(Utilities.getXmlLine("Available", "" + bRet));
                    writer.print("</SubDomain_Check>\n");
                } else if ("getItemList".equalsIgnoreCase(xmls.request_action)) {
                    // The table type falls back to 1 and the count to 20 when the request omits
                    // them. getItemList returns a complete ItemList element, so no separate status
                    // is written.
                    writer.print(getItemList(urInfo, Utilities.getInt(xmls.table_type, 1),
                                                    Utilities.getInt(xmls.item_count, 20)));
                } else if ("GetAlltemsByClub".equalsIgnoreCase(xmls.request_action)) {
                    // The club id and count both fall back to 0. The returned text holds eight
                    // ItemList elements, one per content type.
                    writer.print(getAllItemList(urInfo, Utilities.getInt(xmls.club_id, 0),
                                                     Utilities.getInt(xmls.item_count, 0)));
                } else if ("getSubDomainList".equalsIgnoreCase(xmls.request_action)) {
                    // Subdomains owned by the session user only, rendered without the UserID line.
                    List ltSubDomain = getSubDomainList(urInfo.UserID, 0, -1);
                    
                    if (ltSubDomain != null && ltSubDomain.size() > 0) {
                        writer.print(outputSubdomainList(ltSubDomain, urInfo));
                    } else {
                        outputStatus(writer, 1003, "No any sub-domain item was found.");
                    }
                } else if ("uploadfile".equalsIgnoreCase(xmls.request_action)) {
                    // Uploads need both a parsed file object and a non-empty Base64 payload. A
                    // null result from uploadFile means the insert produced no usable id and is
                    // reported as 1004.
                    if (xmls.flInfo == null) {
                        outputStatus(writer, 1002, "It could not find object information for Community File.");
                    } else if (xmls.flInfo.m_Base64 == null || xmls.flInfo.m_Base64.length() == 0) {
                        outputStatus(writer, 1003, "There are no file content in Community File.");
                    } else {
                        xmls.flInfo.UserID = urInfo.UserID;
                        String sResponse = uploadFile(xmls.flInfo);
                        
                        if (sResponse != null) {
                            writer.print(sResponse);
                        } else {
                            outputStatus(writer, 1004, "There are a problem when save File object.");
                        }
                    }
                } else if ("AddTrack".equalsIgnoreCase(xmls.request_action)) {
                    if (xmls.tkInfo == null) {
                        outputStatus(writer, 1002, "It could not find object information for Community Track.");
                    } else {
                        // As with favorites and clubs, the id is reset and the owner and
                        // AccessMode are forced before the insert, so these client values are
                        // ignored.
                        xmls.tkInfo.TrackID = -1;
                        xmls.tkInfo.UserID = urInfo.UserID;
                        xmls.tkInfo.AccessMode = 8;
                        CommunityTrack db = new CommunityTrack();
                        xmls.tkInfo.TrackID = db.addItem(DOMAINNAME, xmls.tkInfo, true);
                        
                        if (xmls.tkInfo.TrackID > 0) {
                            List ltTrack = new ArrayList();
                            ltTrack.add(xmls.tkInfo);
                            writer.print(getTrackList(ltTrack, urInfo));
                            xmls.bSuccess = true;
                            xmls.userInfo = urInfo;
                        } else {
                            outputStatus(writer, 1003, db.getLastError());
                        }
                    }
                } else if ("AddTrackEvents".equalsIgnoreCase(xmls.request_action)) {
                    // Each parsed event is stored on its own. A blank EventDate is replaced with
                    // the current date and time, while a non-blank one gets a fixed 12:00:00 time
                    // appended, so a date-only value is expected from the client. The success
                    // status and the count in its message come from the list size.
                    CommunityTrackEventInfo teInfo = null;
                    CommunityTrackEvent db = null;
                    for (int i = 0; xmls.ltTrackEvent != null && i < xmls.ltTrackEvent.size(); i++) {
                        teInfo = (CommunityTrackEventInfo)xmls.ltTrackEvent.get(i);
                        if (teInfo.EventDate == null || teInfo.EventDate.trim().length() == 0) {
                            teInfo.EventDate = Utilities.getTodayDateTime();
                        } else {
                            teInfo.EventDate += " 12:00:00";
                        }
                        db = new CommunityTrackEvent();
                        db.addItem(DOMAINNAME, teInfo, true);
                    }
                    
                    if (xmls.ltTrackEvent != null && xmls.ltTrackEvent.size() > 0) {
                        outputStatus(writer, 0, "It was successful to add Track Event with total " + xmls.ltTrackEvent.size());
                        xmls.bSuccess = true;
                        xmls.userInfo = urInfo;
                    } else {
                        outputStatus(writer, 1004, "It was failed to add Events.");
                    }
                } else if ("GetTrackList".equalsIgnoreCase(xmls.request_action)) {
                    // Track items, table type 18, of the viewed user, using the same type number
                    // as the track branch of getItemList.
                    List ltTrack = getMyTableList(viewInfo.UserID, (short)18, nAccessMode);
                    if (ltTrack != null && ltTrack.size() > 0) {
                        writer.print(getTrackList(ltTrack, viewInfo));
                    } else {
                        outputStatus(writer, 1003, "No any track was found.");
                    }
                } else if ("GetTrackEvents".equalsIgnoreCase(xmls.request_action)) {
                    // Events are read for the requested track and event ids, each falling back to
                    // 0 when the request omits it.
                    CommunityTrackEvent db = new CommunityTrackEvent();
                    List ltTrackEvent = db.getListRange(DOMAINNAME, Utilities.getInt(xmls.trackid, 0), Utilities.getInt(xmls.eventid, 0), 0, -1, (short)7, (short)-1);
                    if (ltTrackEvent != null && ltTrackEvent.size() > 0) {
                        writer.print(getTrackEventList(ltTrackEvent, urInfo));
                    } else {
                        outputStatus(writer, 1003, "No any track event was found.");
                    }
                } else if ("GetUserLocation".equalsIgnoreCase(xmls.request_action)) {
                    // A domain_name in the request overrides the caller's address, so a client can
                    // look up any host or address it names. Otherwise the address taken from
                    // x-forwarded-for or the socket is used. A null location gives status 1009.
                    String sDomainOrIp = sClientIp;
                    if (xmls.domain_name != null && xmls.domain_name.length() > 0) {
                        sDomainOrIp = xmls.domain_name;
                    }
                    
                    Location lt = Service.getLocationByIp(sDomainOrIp);
                    if (lt != null) {
                        writer.print(getUserLocation(lt, sDomainOrIp));
                    } else {
                        outputStatus(writer, 1009, "The user location could not found.");
                    }
                } else if ("keepmelive".equalsIgnoreCase(xmls.request_action)) {
                    // Calls userAccess on the session id. The session was already checked above,
                    // so this branch only ever reports status 0.
                    super.userAccess(xmls.session_id);
                    outputStatus(writer, 0, null);
                } else if ("getstoragestat".equalsIgnoreCase(xmls.request_action)) {
                    // The storage summary is written as a bare Storage_Stat element, without a
                    // status block.
                    String sStat = getStorageStat(urInfo);
                    writer.print(sStat);
                } else if ("getProxyInfo".equalsIgnoreCase(xmls.request_action)) {
                    // Asks CommunityProxyServer for a proxy tied to this user, session and client
                    // address. When none comes back, the proxy-ip and proxy-port configuration
                    // values are sent instead, each falling back to an empty string. No status
                    // block is written for this action.
                    CommunityProxyServerInfo psInfo = CommunityProxyServer.connect(DOMAINNAME, urInfo.UserID, xmls.session_id, sClientIp);
                    writer.print("<ProxyServer_Info>\n");
                    if (psInfo != null) {
                        writer.print(Utilities.getXmlLine("IP", psInfo.IP));
                        writer.print(Utilities.getXmlLine("Port", "" + psInfo.Port));
                    } else {
                        writer.print(Utilities.getXmlLine("IP", getConfigFileValue("proxy-ip", "")));
                        writer.print(Utilities.getXmlLine("Port", getConfigFileValue("proxy-port", "")));
                    }
                    writer.print("</ProxyServer_Info>\n");
                } else if ("DisconnectProxy".equalsIgnoreCase(xmls.request_action)) {
                    // The disconnect writes its status inside its own wrapper element, unlike most
                    // actions, whose status sits directly under service_response.
                    CommunityProxyServer.disconnect(DOMAINNAME, urInfo.UserID, xmls.session_id);
                    writer.print("<ProxyServer_Disconnect>\n");
                    outputStatus(writer, 0, "");
                    writer.print("</ProxyServer_Disconnect>\n");
                } else if ("logout".equalsIgnoreCase(xmls.request_action)) {
                    // The sign-out result is stored in bRet, but the status written is 0 either
                    // way.
                    bRet = super.userSignOut(xmls.session_id, (short)1);
                    outputStatus(writer, 0, null);
                } else {
                    // Unknown actions echo their name in a 1000 status. The name is passed through
                    // Utilities.getValue first.
                    outputStatus(writer, 1000, "The funtion (" + Utilities.getValue(xmls.request_action) + ")" + " is not supported.");
                }
            } else {
                outputStatus(writer, 1001, "You were not login or your login was expired.");
            }
        }
        
        writer.print(" </service_response>\n");
        writer.print("</service_provider>");
        
        // Handing back the parser lets the caller see which action ran and, for add actions,
        // whether it succeeded and for which user.
        return xmls;
    }

    private int addFavorite(CommunityFavoriteInfo info, String sSid)
    {
        StringBuffer sbUrl = new StringBuffer();
        
        sbUrl.append("http://member." + getDomain() + "/prg/ac?do=@ad&ty=fav");
        if (info.Title != null) {
            sbUrl.append("&favorite_title=" + info.Title);
        }
        if (info.Url != null) {
            sbUrl.append("&favorite_url=" + info.Url);
        }
        if (info.Embed != null) {
            sbUrl.append("&favorite_embeded=" + info.Embed);
        }
        if (info.Category != null) {
            sbUrl.append("&favorite_category=" + info.Category);
        } else {
            sbUrl.append("&favorite_category=web");
        }
        if (info.Content != null) {
            sbUrl.append("&favorite_description=" + info.Content);
        }
        if (info.m_Tag != null) {
            sbUrl.append("&favorite_tag=" + info.m_Tag);
        }
        sbUrl.append("&sid=" + sSid);
        
        HttpConnection httpClient = new HttpConnection();
        httpClient.getHttpContent(sbUrl.toString(), false, 120);
        
        CommunityFavorite db = new CommunityFavorite();
        info.FavoriteID = db.getID(DOMAINNAME, "select max(FavoriteID) from CommunityFavorite");
        return info.FavoriteID;
    }
    
    /**
     * Appends one block per user into a single buffer. bMember picks Member_Info or Friend_Info
     * tags for every entry alike.
     */
    private String getMemberList(List ltUser, boolean bMember)
    {
        StringBuffer sbInfo = new StringBuffer();
        CommunityUserInfo info = null;
        
        for (int i = 0; i < ltUser.size(); i++) {
            info = (CommunityUserInfo)ltUser.get(i);
            getMemberInfo(sbInfo, info, bMember);
        }
        
        return sbInfo.toString();
    }

    /**
     * Writes one user's identity, session timing and network fields. FriendType appears only when
     * it is zero or positive, so negative values are left out.
     */
    private void getMemberInfo(StringBuffer sbInfo, CommunityUserInfo info, boolean bMember)
    {
        if (bMember) {
            sbInfo.append("<Member_Info>\n");
        } else {
            sbInfo.append("<Friend_Info>\n");
        }
        sbInfo.append(Utilities.getXmlLine("EMail", info.EMail));
        sbInfo.append(Utilities.getXmlLine("UserID", "" + info.UserID));
        sbInfo.append(Utilities.getXmlLine("UserCode", info.UserCode));
        sbInfo.append(Utilities.getXmlLine("FirstName", info.FirstName));
        sbInfo.append(Utilities.getXmlLine("LastName", info.LastName));
        sbInfo.append(Utilities.getXmlLine("NickName", info.NickName));
        sbInfo.append(Utilities.getXmlLine("UserType", "" + info.UserType));
        sbInfo.append(Utilities.getXmlLine("SessionId", info.m_sSid));
        sbInfo.append(Utilities.getXmlLine("SignInTime", "" + info.m_nSignInTime));
        sbInfo.append(Utilities.getXmlLine("LastAccessTime", "" + info.m_nLastAccessTime));
        sbInfo.append(Utilities.getXmlLine("RemoteIP", info.m_sClientIp));
        sbInfo.append(Utilities.getXmlLine("LocalIP", info.m_sLocalIp));
        sbInfo.append(Utilities.getXmlLine("LocalPort", info.m_sLocalPort));
        if (info.m_FriendType >= 0) {
            sbInfo.append(Utilities.getXmlLine("FriendType", "" + info.m_FriendType));
        }
        if (bMember) {
            sbInfo.append("</Member_Info>\n");
        } else {
            sbInfo.append("</Friend_Info>\n");
        }
    }
    
    /**
     * Public pass-through to UrlMethod. The access mode is forwarded unchanged, so any filtering
     * by it happens there.
     */
    public List getMyTableList(int nUserId, short nTableType, short nAccessMode)
    {
        return m_urlm.getMyTableList(nUserId, nTableType, nAccessMode);
    }
    
    /**
     * Full favorite rendering. The Url is rebuilt by UrlMethod from the item and the user passed
     * in, and UserCode comes from that user rather than from each item, so every entry carries
     * that one user's code.
     */
    private String getFavoriteList(List ltFavorite, CommunityUserInfo urInfo)
    {
        StringBuffer sbInfo = new StringBuffer();
        CommunityFavoriteInfo info = null;
        
        for (int i = 0; i < ltFavorite.size(); i++) {
            info = (CommunityFavoriteInfo)ltFavorite.get(i);
            sbInfo.append("<Favorite_Info>\n");
            sbInfo.append(Utilities.getXmlLine("FavoriteID", "" + info.FavoriteID));
            sbInfo.append(Utilities.getXmlLine2("Content", info.Content));
            sbInfo.append(Utilities.getXmlLine2("Embed", info.Embed));
            sbInfo.append(Utilities.getXmlLine2("Category", info.Category));
            sbInfo.append(Utilities.getXmlLine2("Title", info.Title));
            sbInfo.append(Utilities.getXmlLine("AccessMode", "" + info.AccessMode));
            sbInfo.append(Utilities.getXmlLine2("Tag", info.m_Tag));
            sbInfo.append(Utilities.getXmlLine2("Url", m_urlm.getUrlFavorite(info, urInfo)));
            sbInfo.append(Utilities.getXmlLine("UserCode", urInfo.UserCode));
            sbInfo.append(Utilities.getXmlLine("PostToID", "" + info.PostToID));
            sbInfo.append(Utilities.getXmlLine("CreateDate", Utilities.getDateValue(info.CreateDate, 19)));
            sbInfo.append("</Favorite_Info>\n");
        }
        
        return sbInfo.toString();
    }
    
    /**
     * Short favorite form, used for the club-based list, with only id, computed link and PostToID
     * per item.
     */
    private String getFavoriteUrlList(List ltFavorite, CommunityUserInfo urInfo)
    {
        StringBuffer sbInfo = new StringBuffer();
        CommunityFavoriteInfo info = null;
        
        for (int i = 0; i < ltFavorite.size(); i++) {
            info = (CommunityFavoriteInfo)ltFavorite.get(i);
            sbInfo.append("<Favorite_Info>\n");
            sbInfo.append(Utilities.getXmlLine("FavoriteID", "" + info.FavoriteID));
            sbInfo.append(Utilities.getXmlLine2("Url", m_urlm.getUrlFavorite(info, urInfo)));
            sbInfo.append(Utilities.getXmlLine("PostToID", "" + info.PostToID));
            sbInfo.append("</Favorite_Info>\n");
        }
        
        return sbInfo.toString();
    }
    
    /**
     * Track rendering. The link is built by UrlMethod from the track and the given user, and the
     * user's UserCode is repeated in every Track_Info block.
     */
    private String getTrackList(List ltTrack, CommunityUserInfo urInfo)
    {
        StringBuffer sbInfo = new StringBuffer();
        CommunityTrackInfo info = null;
        
        for (int i = 0; i < ltTrack.size(); i++) {
            info = (CommunityTrackInfo)ltTrack.get(i);
            sbInfo.append("<Track_Info>\n");
            sbInfo.append(Utilities.getXmlLine("TrackID", "" + info.TrackID));
            sbInfo.append(Utilities.getXmlLine2("Title", info.Title));
            sbInfo.append(Utilities.getXmlLine("MachineID", info.MachineID));
            sbInfo.append(Utilities.getXmlLine("UserDomainName", info.UserDomainName));
            sbInfo.append(Utilities.getXmlLine("UserName", info.UserName));
            sbInfo.append(Utilities.getXmlLine("Style", info.Style));
            sbInfo.append(Utilities.getXmlLine("AccessMode", "" + info.AccessMode));
            sbInfo.append(Utilities.getXmlLine2("Tag", info.m_Tag));
            sbInfo.append(Utilities.getXmlLine2("Url", m_urlm.getUrlTrack(info, urInfo)));
            sbInfo.append(Utilities.getXmlLine("UserCode", urInfo.UserCode));
            sbInfo.append(Utilities.getXmlLine("PostToID", "" + info.PostToID));
            sbInfo.append(Utilities.getXmlLine("CreateDate", Utilities.getDateValue(info.CreateDate, 19)));
            sbInfo.append("</Track_Info>\n");
        }
        
        return sbInfo.toString();
    }
    
    /**
     * Track events carry no links. EventDate is formatted through getDateValue with 10, while the
     * other dates in this class use 19.
     */
    private String getTrackEventList(List ltTrackEvent, CommunityUserInfo urInfo)
    {
        StringBuffer sbInfo = new StringBuffer();
        CommunityTrackEventInfo info = null;
        
        for (int i = 0; i < ltTrackEvent.size(); i++) {
            info = (CommunityTrackEventInfo)ltTrackEvent.get(i);
            sbInfo.append("<TrackEvent_Info>\n");
            sbInfo.append(Utilities.getXmlLine("EventID", "" + info.EventID));
            sbInfo.append(Utilities.getXmlLine("TrackID", "" + info.TrackID));
            sbInfo.append(Utilities.getXmlLine2("Description", info.Description));
            sbInfo.append(Utilities.getXmlLine2("FilePath", info.FilePath));
            sbInfo.append(Utilities.getXmlLine2("Company", info.Company));
            sbInfo.append(Utilities.getXmlLine("Size", "" + info.Size));
            sbInfo.append(Utilities.getXmlLine2("MD5", info.MD5));
            sbInfo.append(Utilities.getXmlLine("ExecuteTime", info.ExecuteTime));
            sbInfo.append(Utilities.getXmlLine("CreateTime", info.CreateTime));
            sbInfo.append(Utilities.getXmlLine("ModifiedTime", info.ModifiedTime));
            sbInfo.append(Utilities.getXmlLine("NewFile", "" + info.NewFile));
            sbInfo.append(Utilities.getXmlLine("EventDate", Utilities.getDateValue(info.EventDate, 10)));
            sbInfo.append("</TrackEvent_Info>\n");
        }
        
        return sbInfo.toString();
    }
    
    /**
     * Maps a GeoIP Location to XML. RegionName is resolved from the country and region codes
     * through the library's regionName lookup, and the numeric fields are turned into text by
     * string concatenation.
     */
    private String getUserLocation(Location lt, String sClientIp)
    {
        StringBuffer sbInfo = new StringBuffer();
        
        sbInfo.append("<UserLocation_Info>\n");
        sbInfo.append(Utilities.getXmlLine("IP", lt.ip));
        sbInfo.append(Utilities.getXmlLine("CountryCode", lt.countryCode));
        sbInfo.append(Utilities.getXmlLine("CountryName", lt.countryName));
        sbInfo.append(Utilities.getXmlLine("Region", lt.region));
        sbInfo.append(Utilities.getXmlLine("RegionName", regionName.regionNameByCode(lt.countryCode, lt.region)));
        sbInfo.append(Utilities.getXmlLine("City", lt.city));
        sbInfo.append(Utilities.getXmlLine("PostalCode", lt.postalCode));
        sbInfo.append(Utilities.getXmlLine2("AreaCode", "" + lt.area_code));
        sbInfo.append(Utilities.getXmlLine("Longitude", "" + lt.longitude));
        sbInfo.append(Utilities.getXmlLine("Latitude", "" + lt.latitude));
        sbInfo.append(Utilities.getXmlLine("Latitude", "" + lt.latitude));
        sbInfo.append(Utilities.getXmlLine("timezone", lt.timezone));
        sbInfo.append("</UserLocation_Info>\n");
        
        return sbInfo.toString();
    }

    /**
     * Blog rendering, with Subject as the headline and a link built by UrlMethod for the given
     * user.
     */
    private String getBlogList(List ltBlog, CommunityUserInfo urInfo)
    {
        StringBuffer sbInfo = new StringBuffer();
        CommunityBlogInfo info = null;
        
        for (int i = 0; i < ltBlog.size(); i++) {
            info = (CommunityBlogInfo)ltBlog.get(i);
            sbInfo.append("<Blog_Info>\n");
            sbInfo.append(Utilities.getXmlLine("BlogID", "" + info.BlogID));
            sbInfo.append(Utilities.getXmlLine2("Subject", info.Subject));
            sbInfo.append(Utilities.getXmlLine("AccessMode", "" + info.AccessMode));
            sbInfo.append(Utilities.getXmlLine2("Tag", info.m_Tag));
            sbInfo.append(Utilities.getXmlLine2("Url", m_urlm.getUrlBlog(info, urInfo)));
            sbInfo.append(Utilities.getXmlLine("UserCode", urInfo.UserCode));
            sbInfo.append(Utilities.getXmlLine("CreateDate", Utilities.getDateValue(info.CreateDate, 19)));
            sbInfo.append("</Blog_Info>\n");
        }
        
        return sbInfo.toString();
    }

    /**
     * Shop rendering. Each item carries title, description, access mode, tag, a computed link and
     * the given user's UserCode.
     */
    private String getShopList(List ltShop, CommunityUserInfo urInfo)
    {
        StringBuffer sbInfo = new StringBuffer();
        CommunityShopInfo info = null;
        
        for (int i = 0; i < ltShop.size(); i++) {
            info = (CommunityShopInfo)ltShop.get(i);
            sbInfo.append("<Shop_Info>\n");
            sbInfo.append(Utilities.getXmlLine("ShopID", "" + info.ShopID));
            sbInfo.append(Utilities.getXmlLine2("Title", info.Title));
            sbInfo.append(Utilities.getXmlLine2("Descripton", info.Description));
            sbInfo.append(Utilities.getXmlLine("AccessMode", "" + info.AccessMode));
            sbInfo.append(Utilities.getXmlLine2("Tag", info.m_Tag));
            sbInfo.append(Utilities.getXmlLine2("Url", m_urlm.getUrlShop(info, urInfo)));
            sbInfo.append(Utilities.getXmlLine("UserCode", urInfo.UserCode));
            sbInfo.append(Utilities.getXmlLine("CreateDate", Utilities.getDateValue(info.CreateDate, 19)));
            sbInfo.append("</Shop_Info>\n");
        }
        
        return sbInfo.toString();
    }

    /**
     * QA rendering, following the blog pattern, with Subject as the headline and a UrlMethod link.
     */
    private String getQAList(List ltQA, CommunityUserInfo urInfo)
    {
        StringBuffer sbInfo = new StringBuffer();
        CommunityQAInfo info = null;
        
        for (int i = 0; i < ltQA.size(); i++) {
            info = (CommunityQAInfo)ltQA.get(i);
            sbInfo.append("<QA_Info>\n");
            sbInfo.append(Utilities.getXmlLine("QAID", "" + info.QAID));
            sbInfo.append(Utilities.getXmlLine2("Subject", info.Subject));
            sbInfo.append(Utilities.getXmlLine("AccessMode", "" + info.AccessMode));
            sbInfo.append(Utilities.getXmlLine2("Tag", info.m_Tag));
            sbInfo.append(Utilities.getXmlLine2("Url", m_urlm.getUrlQA(info, urInfo)));
            sbInfo.append(Utilities.getXmlLine("UserCode", urInfo.UserCode));
            sbInfo.append(Utilities.getXmlLine("CreateDate", Utilities.getDateValue(info.CreateDate, 19)));
            sbInfo.append("</QA_Info>\n");
        }
        
        return sbInfo.toString();
    }

    /**
     * File rendering. The stored name is shown from after its first underscore, and no UserCode
     * line is written.
     */
    private String getFileList(List ltFile, CommunityUserInfo urInfo)
    {
        StringBuffer sbInfo = new StringBuffer();
        CommunityFileInfo info = null;
        
        for (int i = 0; i < ltFile.size(); i++) {
            info = (CommunityFileInfo)ltFile.get(i);
            sbInfo.append("<File_Info>\n");
            sbInfo.append(Utilities.getXmlLine("FileID", "" + info.FileID));
            String sName = info.Name;
            if (sName != null) {
                // indexOf returns -1 when there is no underscore, so substring(0) keeps the full
                // name. For example, 12_report.pdf becomes report.pdf, and report.pdf stays
                // unchanged.
                int nIndex = sName.indexOf("_");
                sName = sName.substring(nIndex + 1);
            }
            sbInfo.append(Utilities.getXmlLine2("Name", sName));
            sbInfo.append(Utilities.getXmlLine("AccessMode", "" + info.AccessMode));
            sbInfo.append(Utilities.getXmlLine2("Tag", info.m_Tag));
            sbInfo.append(Utilities.getXmlLine2("Url", m_urlm.getUrlFile(info, urInfo)));
            sbInfo.append(Utilities.getXmlLine("CreateDate", Utilities.getDateValue(info.CreateDate, 19)));
            sbInfo.append("</File_Info>\n");
        }
        
        return sbInfo.toString();
    }

    /**
     * Page rendering, including the stored RSSXml text and a link built by UrlMethod.
     */
    private String getPageList(List ltPage, CommunityUserInfo urInfo)
    {
        StringBuffer sbInfo = new StringBuffer();
        CommunityPageInfo info = null;
        
        for (int i = 0; i < ltPage.size(); i++) {
            info = (CommunityPageInfo)ltPage.get(i);
            sbInfo.append("<Page_Info>\n");
            sbInfo.append(Utilities.getXmlLine("PageID", "" + info.PageID));
            sbInfo.append(Utilities.getXmlLine("PageType", "" + info.PageType));
            sbInfo.append(Utilities.getXmlLine("Tag", info.m_Tag));
            sbInfo.append(Utilities.getXmlLine2("Title", info.Title));
            sbInfo.append(Utilities.getXmlLine2("Url", m_urlm.getUrlPage(info, urInfo)));
            sbInfo.append(Utilities.getXmlLine2("RSSXml", info.RSSXml));
            sbInfo.append(Utilities.getXmlLine("UserCode", urInfo.UserCode));
            sbInfo.append(Utilities.getXmlLine("CreateDate", Utilities.getDateValue(info.CreateDate, 19)));
            sbInfo.append("</Page_Info>\n");
        }
        
        return sbInfo.toString();
    }

    /**
     * Quiz rendering. Like files, it writes no UserCode line.
     */
    private String getQuizList(List ltQuiz, CommunityUserInfo urInfo)
    {
        StringBuffer sbInfo = new StringBuffer();
        CommunityQuizInfo info = null;
        
        for (int i = 0; i < ltQuiz.size(); i++) {
            info = (CommunityQuizInfo)ltQuiz.get(i);
            sbInfo.append("<Quiz_Info>\n");
            sbInfo.append(Utilities.getXmlLine("QuizID", "" + info.QuizID));
            sbInfo.append(Utilities.getXmlLine2("Title", info.Title));
            sbInfo.append(Utilities.getXmlLine("AccessMode", "" + info.AccessMode));
            sbInfo.append(Utilities.getXmlLine2("Tag", info.m_Tag));
            sbInfo.append(Utilities.getXmlLine2("Url", m_urlm.getUrlQuiz(info, urInfo)));
            sbInfo.append(Utilities.getXmlLine("CreateDate", Utilities.getDateValue(info.CreateDate, 19)));
            sbInfo.append("</Quiz_Info>\n");
        }
        
        return sbInfo.toString();
    }

    /**
     * Message rendering. Content is concatenated with an empty string, so a null content is
     * written as the text null.
     */
    private String getMessageList(List ltMessage, CommunityUserInfo urInfo)
    {
        StringBuffer sbInfo = new StringBuffer();
        CommunityMessageInfo info = null;
        
        for (int i = 0; i < ltMessage.size(); i++) {
            info = (CommunityMessageInfo)ltMessage.get(i);
            sbInfo.append("<Message_Info>\n");
            sbInfo.append(Utilities.getXmlLine("MessageID", "" + info.MessageID));
            sbInfo.append(Utilities.getXmlLine2("Subject", info.Subject));
            sbInfo.append(Utilities.getXmlLine("ReadFlag", "" + info.ReadFlag));
            sbInfo.append(Utilities.getXmlLine("ReadDate", "" + info.ReadDate));
            sbInfo.append(Utilities.getXmlLine2("Content", "" + info.Content));
            sbInfo.append(Utilities.getXmlLine2("Url", m_urlm.getUrlMessage(info, urInfo)));
            sbInfo.append(Utilities.getXmlLine("CreateDate", Utilities.getDateValue(info.CreateDate, 19)));
            sbInfo.append("</Message_Info>\n");
        }
        
        return sbInfo.toString();
    }

    /**
     * Action event rendering. Each link comes from getActionEventUrl, which loads the referenced
     * record, so there is one extra lookup per event.
     */
    private String getActionEventList(List ltActionEvent, CommunityUserInfo urInfo)
    {
        StringBuffer sbInfo = new StringBuffer();
        CommunityActionEventInfo info = null;
        
        for (int i = 0; i < ltActionEvent.size(); i++) {
            info = (CommunityActionEventInfo)ltActionEvent.get(i);
            sbInfo.append("<ActionEvent_Info>\n");
            sbInfo.append(Utilities.getXmlLine("ActionID", "" + info.ActionID));
            sbInfo.append(Utilities.getXmlLine2("Event", "" + info.Event));
            sbInfo.append(Utilities.getXmlLine("TableType", "" + info.TableType));
            sbInfo.append(Utilities.getXmlLine("ReferenceId", "" + info.ReferenceID));
            sbInfo.append(Utilities.getXmlLine("AccessMode", "" + info.AccessMode));
            sbInfo.append(Utilities.getXmlLine2("Url", getActionEventUrl(info, urInfo)));
            sbInfo.append(Utilities.getXmlLine("CreateDate", Utilities.getDateValue(info.CreateDate, 19)));
            sbInfo.append("</ActionEvent_Info>\n");
        }
        
        return sbInfo.toString();
    }
    
    /**
     * Club rendering. Title is concatenated with an empty string, so a null title is written as
     * the text null, while Description is passed as is.
     */
    private String getClubList(List ltClub, CommunityUserInfo urInfo)
    {
        StringBuffer sbInfo = new StringBuffer();
        CommunityClubInfo info = null;
        
        for (int i = 0; i < ltClub.size(); i++) {
            info = (CommunityClubInfo)ltClub.get(i);
            sbInfo.append("<Club_Info>\n");
            sbInfo.append(Utilities.getXmlLine("ClubID", "" + info.ClubID));
            sbInfo.append(Utilities.getXmlLine2("Title", "" + info.Title));
            sbInfo.append(Utilities.getXmlLine2("Description", info.Description));
            sbInfo.append(Utilities.getXmlLine2("Tag", info.m_Tag));
            sbInfo.append(Utilities.getXmlLine2("Url", m_urlm.getUrlClub(info, urInfo)));
            sbInfo.append(Utilities.getXmlLine("AccessMode", "" + info.AccessMode));
            sbInfo.append(Utilities.getXmlLine("AutoFeed", "" + info.AutoFeed));
            sbInfo.append(Utilities.getXmlLine("MemberPolicyEmail", info.MemberPolicyEmail));
            sbInfo.append(Utilities.getXmlLine("MemberPolicyMemberType", "" + info.MemberPolicyMemberType));
            sbInfo.append(Utilities.getXmlLine("CreateDate", Utilities.getDateValue(info.CreateDate, 19)));
            sbInfo.append("</Club_Info>\n");
        }
        
        return sbInfo.toString();
    }
    
    /**
     * Loads the item an action event refers to and picks the URL builder by TableType: 1 favorite,
     * 2 shop, 3 blog, 4 QA, 5 file, 6 message, 7 page, 9 club and 16 quiz. For example, TableType
     * 5 casts the detail to CommunityFileInfo and calls getUrlFile. A missing item or any other
     * type, such as 18, yields an empty string.
     */
    private String getActionEventUrl(CommunityActionEventInfo info, CommunityUserInfo urInfo)
    {
        Object objInfo = getEventDetail(info);
        
        if (objInfo != null) {
            if (info.TableType == 1) {
                return m_urlm.getUrlFavorite((CommunityFavoriteInfo)objInfo, urInfo);
            } else if (info.TableType == 2) {
                return m_urlm.getUrlShop((CommunityShopInfo)objInfo, urInfo);
            } else if (info.TableType == 3) {
                return m_urlm.getUrlBlog((CommunityBlogInfo)objInfo, urInfo);
            } else if (info.TableType == 4) {
                return m_urlm.getUrlQA((CommunityQAInfo)objInfo, urInfo);
            } else if (info.TableType == 7) {
                return m_urlm.getUrlPage((CommunityPageInfo)objInfo, urInfo);
            } else if (info.TableType == 5) {
                return m_urlm.getUrlFile((CommunityFileInfo)objInfo, urInfo);
            } else if (info.TableType == 16) {
                return m_urlm.getUrlQuiz((CommunityQuizInfo)objInfo, urInfo);
            } else if (info.TableType == 6) {
                return m_urlm.getUrlMessage((CommunityMessageInfo)objInfo, urInfo);
            } else if (info.TableType == 9) {
                return m_urlm.getUrlClub((CommunityClubInfo)objInfo, urInfo);
            }
        }
        
        return "";
    }

    /**
     * Builds one ItemList of a single content type, limited to nMaxCount, passing -1 where the
     * other call sites pass a user id. Type 1 lists favorites and 21 favorites by club; 9 and 22
     * both list clubs and differ only in the flag given to getClubTotalList. Any other type
     * returns an empty ItemList that still carries its attributes.
     */
    private String getItemList(CommunityUserInfo urInfo, int nTableType, int nMaxCount)
    {
        StringBuffer sbInfo = new StringBuffer();
        
        // The attributes echo the requested type and count. For example, type 3 with count 20
        // opens ItemList TableType="3" MaxCount="20".
        sbInfo.append("<ItemList TableType=\"" + nTableType + "\"" +
                       " MaxCount=\"" + nMaxCount + "\">\n");
        
        if (nTableType == 1 || nTableType == 21) {
            List ltItem = null;
            
            if (nTableType == 1) {
                ltItem = getFavoriteList(-1, 0, nMaxCount, null, (short)1, (short)-1, true, false);
            } else {
                ltItem = getFavoriteListByClub(-1, -1, 0, nMaxCount, 1, true);
            }
            
            // One user lookup is made per item to fill MD5 with the owner's UserCode, or with
            // empty text when the owner cannot be loaded.
            for (int i = 0; i < ltItem.size(); i++) {
                CommunityFavoriteInfo info = (CommunityFavoriteInfo)ltItem.get(i);
                CommunityUserInfo userInfo = getUserInfo(info.UserID);
                sbInfo.append("<Item>\n");
                sbInfo.append(Utilities.getXmlLine("Id", "" + info.FavoriteID));
                sbInfo.append(Utilities.getXmlLine("MD5", userInfo != null ? userInfo.UserCode : ""));
                sbInfo.append(Utilities.getXmlLine2("Title", info.Title));
                sbInfo.append(Utilities.getXmlLine2("Url", m_urlm.getUrlFavorite(info, urInfo)));
                sbInfo.append(Utilities.getXmlLine2("Tag", info.m_Tag));
                sbInfo.append("</Item>\n");
            }
        } else if (nTableType == 2) {
            List ltItem = getShopList(-1, 0, nMaxCount, null, (short)1, (short)-1, true, false);
            
            for (int i = 0; i < ltItem.size(); i++) {
                CommunityShopInfo info = (CommunityShopInfo)ltItem.get(i);
                CommunityUserInfo userInfo = getUserInfo(info.UserID);
                sbInfo.append("<Item>\n");
                sbInfo.append(Utilities.getXmlLine("Id", "" + info.ShopID));
                sbInfo.append(Utilities.getXmlLine("MD5", userInfo != null ? userInfo.UserCode : ""));
                sbInfo.append(Utilities.getXmlLine2("Title", info.Title));
                sbInfo.append(Utilities.getXmlLine2("Url", m_urlm.getUrlShop(info, urInfo)));
                sbInfo.append(Utilities.getXmlLine2("Tag", info.m_Tag));
                sbInfo.append("</Item>\n");
            }
        } else if (nTableType == 3) {
            List ltItem = getBlogList(-1, 0, nMaxCount, (short)1, (short)-1, true, false);
            
            for (int i = 0; i < ltItem.size(); i++) {
                CommunityBlogInfo info = (CommunityBlogInfo)ltItem.get(i);
                CommunityUserInfo userInfo = getUserInfo(info.UserID);
                sbInfo.append("<Item>\n");
                sbInfo.append(Utilities.getXmlLine("Id", "" + info.BlogID));
                sbInfo.append(Utilities.getXmlLine("MD5", userInfo != null ? userInfo.UserCode : ""));
                sbInfo.append(Utilities.getXmlLine2("Title", info.Subject));
                // Blog items use their stored Url. QA, page and club items send an empty Url, quiz
                // and file items send none, and track items put UserDomainName in the Url element.
                sbInfo.append(Utilities.getXmlLine2("Url", info.Url));
                sbInfo.append(Utilities.getXmlLine2("Tag", info.m_Tag));
                sbInfo.append("</Item>\n");
            }
        } else if (nTableType == 4) {
            List ltItem = getQAList(-1, 0, nMaxCount, (short)1, (short)-1, true, false);
            
            for (int i = 0; i < ltItem.size(); i++) {
                CommunityQAInfo info = (CommunityQAInfo)ltItem.get(i);
                CommunityUserInfo userInfo = getUserInfo(info.UserID);
                sbInfo.append("<Item>\n");
                sbInfo.append(Utilities.getXmlLine("Id", "" + info.QAID));
                sbInfo.append(Utilities.getXmlLine("MD5", userInfo != null ? userInfo.UserCode : ""));
                sbInfo.append(Utilities.getXmlLine2("Title", info.Subject));
                sbInfo.append(Utilities.getXmlLine2("Url", ""));
                sbInfo.append(Utilities.getXmlLine2("Tag", info.m_Tag));
                sbInfo.append("</Item>\n");
            }
        } else if (nTableType == 7) {
            List ltItem = getPageList(-1, 0, nMaxCount, 7, null, (short)1, true, false);
            
            for (int i = 0; i < ltItem.size(); i++) {
                CommunityPageInfo info = (CommunityPageInfo)ltItem.get(i);
                CommunityUserInfo userInfo = getUserInfo(info.UserID);
                sbInfo.append("<Item>\n");
                sbInfo.append(Utilities.getXmlLine("Id", "" + info.PageID));
                sbInfo.append(Utilities.getXmlLine("MD5", userInfo != null ? userInfo.UserCode : ""));
                sbInfo.append(Utilities.getXmlLine2("Title", info.Title));
                sbInfo.append(Utilities.getXmlLine2("Url", ""));
                sbInfo.append(Utilities.getXmlLine2("Tag", info.m_Tag));
                sbInfo.append("</Item>\n");
            }
        } else if (nTableType == 5) {
            List ltItem = getFileList(-1, 0, nMaxCount, (short)1, true);
            
            for (int i = 0; i < ltItem.size(); i++) {
                CommunityFileInfo info = (CommunityFileInfo)ltItem.get(i);
                CommunityUserInfo userInfo = getUserInfo(info.UserID);
                sbInfo.append("<Item>\n");
                sbInfo.append(Utilities.getXmlLine("Id", "" + info.FileID));
                sbInfo.append(Utilities.getXmlLine("MD5", userInfo != null ? userInfo.UserCode : ""));
                // Same display trimming as getFileList: the text after the first underscore, or
                // the whole name when there is none.
                int nIndex = info.Name.indexOf("_");
                sbInfo.append(Utilities.getXmlLine2("Title", info.Name.substring(nIndex + 1)));
                sbInfo.append(Utilities.getXmlLine2("Tag", info.m_Tag));
                sbInfo.append("</Item>\n");
            }
        } else if (nTableType == 16) {
            List ltItem = getQuizList(-1, 0, nMaxCount, (short)1, (short)-1, true, false);
            
            for (int i = 0; i < ltItem.size(); i++) {
                CommunityQuizInfo info = (CommunityQuizInfo)ltItem.get(i);
                CommunityUserInfo userInfo = getUserInfo(info.UserID);
                sbInfo.append("<Item>\n");
                sbInfo.append(Utilities.getXmlLine("Id", "" + info.QuizID));
                sbInfo.append(Utilities.getXmlLine("MD5", userInfo != null ? userInfo.UserCode : ""));
                sbInfo.append(Utilities.getXmlLine2("Title", info.Title));
                sbInfo.append(Utilities.getXmlLine2("Tag", info.m_Tag));
                sbInfo.append("</Item>\n");
            }
        } else if (nTableType == 18) {
            List ltItem = getTrackList(-1, 0, nMaxCount, (short)1, (short)-1, true, false);
            
            for (int i = 0; i < ltItem.size(); i++) {
                CommunityTrackInfo info = (CommunityTrackInfo)ltItem.get(i);
                CommunityUserInfo userInfo = getUserInfo(info.UserID);
                sbInfo.append("<Item>\n");
                sbInfo.append(Utilities.getXmlLine("Id", "" + info.TrackID));
                sbInfo.append(Utilities.getXmlLine("MD5", userInfo != null ? userInfo.UserCode : ""));
                sbInfo.append(Utilities.getXmlLine2("Title", info.Title));
                sbInfo.append(Utilities.getXmlLine2("Url", info.UserDomainName));
                sbInfo.append(Utilities.getXmlLine2("Tag", info.m_Tag));
                sbInfo.append("</Item>\n");
            }
        } else if (nTableType == 9 || nTableType == 22) {
            // Type 9 passes 0 and type 22 passes 1 as the flag to getClubTotalList. The item
            // layout is otherwise identical.
            List ltItem = getClubTotalList(-1, 0, nMaxCount, (short)1,
                                           (short)(nTableType == 9 ? 0 : 1), true);
            
            for (int i = 0; i < ltItem.size(); i++) {
                CommunityClubInfo info = (CommunityClubInfo)ltItem.get(i);
                CommunityUserInfo userInfo = getUserInfo(info.UserID);
                sbInfo.append("<Item>\n");
                sbInfo.append(Utilities.getXmlLine("Id", "" + info.ClubID));
                sbInfo.append(Utilities.getXmlLine("MD5", "" + (userInfo != null ? userInfo.UserCode : "")));
                sbInfo.append(Utilities.getXmlLine2("Title", info.Title));
                sbInfo.append(Utilities.getXmlLine2("Url", ""));
                sbInfo.append(Utilities.getXmlLine2("Tag", info.m_Tag));
                sbInfo.append("</Item>\n");
            }
        }
        
        sbInfo.append("</ItemList>\n");
        return sbInfo.toString();
    }
    
    /**
     * Writes eight ItemList elements for one club in a fixed order, types 1, 2, 3, 4, 7, 5, 16 and
     * 18, each from the matching by-club query with the same count. The fields are a subset of
     * getItemList's: there are no Tag lines, and favorite, shop and blog items use their stored
     * Url.
     */
    private String getAllItemList(CommunityUserInfo urInfo, int nClubId, int nMaxCount)
    {
        StringBuffer sbInfo = new StringBuffer();
        CommunityFavoriteInfo info = null;
        List ltItem = getFavoriteListByClub(-1, nClubId, 0, nMaxCount, 1, false);
        
        sbInfo.append("<ItemList TableType=\"1\"" +
                      " MaxCount=\"" + nMaxCount + "\">\n");
        for (int i = 0; i < ltItem.size(); i++) {
            info = (CommunityFavoriteInfo)ltItem.get(i);
            CommunityUserInfo userInfo = getUserInfo(info.UserID);
            sbInfo.append("<Item>\n");
            sbInfo.append(Utilities.getXmlLine("Id", "" + info.FavoriteID));
            sbInfo.append(Utilities.getXmlLine("MD5", userInfo != null ? userInfo.UserCode : ""));
            sbInfo.append(Utilities.getXmlLine2("Title", info.Title));
            sbInfo.append(Utilities.getXmlLine2("Url", info.Url));
            sbInfo.append("</Item>\n");
        }
        sbInfo.append("</ItemList>\n");
        
        CommunityShopInfo spInfo = null;
        ltItem = getShopListByClub(-1, nClubId, 0, nMaxCount, 1, false);
        sbInfo.append("<ItemList TableType=\"2\"" +
                      " MaxCount=\"" + nMaxCount + "\">\n");
        for (int i = 0; i < ltItem.size(); i++) {
            spInfo = (CommunityShopInfo)ltItem.get(i);
            CommunityUserInfo userInfo = getUserInfo(spInfo.UserID);
            sbInfo.append("<Item>\n");
            sbInfo.append(Utilities.getXmlLine("Id", "" + spInfo.ShopID));
            sbInfo.append(Utilities.getXmlLine("MD5", userInfo != null ? userInfo.UserCode : ""));
            sbInfo.append(Utilities.getXmlLine2("Title", spInfo.Title));
            sbInfo.append(Utilities.getXmlLine2("Url", spInfo.Url));
            sbInfo.append("</Item>\n");
        }
        sbInfo.append("</ItemList>\n");
        
        CommunityBlogInfo bgInfo = null;
        ltItem = getBlogListByClub(-1, nClubId, 0, nMaxCount, 1, false);
        sbInfo.append("<ItemList TableType=\"3\"" +
                      " MaxCount=\"" + nMaxCount + "\">\n");
        for (int i = 0; i < ltItem.size(); i++) {
            bgInfo = (CommunityBlogInfo)ltItem.get(i);
            CommunityUserInfo userInfo = getUserInfo(bgInfo.UserID);
            sbInfo.append("<Item>\n");
            sbInfo.append(Utilities.getXmlLine("Id", "" + bgInfo.BlogID));
            sbInfo.append(Utilities.getXmlLine("MD5", userInfo != null ? userInfo.UserCode : ""));
            sbInfo.append(Utilities.getXmlLine2("Title", bgInfo.Subject));
            sbInfo.append(Utilities.getXmlLine2("Url", bgInfo.Url));
            sbInfo.append("</Item>\n");
        }
        sbInfo.append("</ItemList>\n");
        
        CommunityQAInfo qaInfo = null;
        ltItem = getQAListByClub(-1, nClubId, 0, nMaxCount, 1, false);
        sbInfo.append("<ItemList TableType=\"4\"" +
                      " MaxCount=\"" + nMaxCount + "\">\n");
        for (int i = 0; i < ltItem.size(); i++) {
            qaInfo = (CommunityQAInfo)ltItem.get(i);
            CommunityUserInfo userInfo = getUserInfo(qaInfo.UserID);
            sbInfo.append("<Item>\n");
            sbInfo.append(Utilities.getXmlLine("Id", "" + qaInfo.QAID));
            sbInfo.append(Utilities.getXmlLine("MD5", userInfo != null ? userInfo.UserCode : ""));
            sbInfo.append(Utilities.getXmlLine2("Title", qaInfo.Subject));
            sbInfo.append(Utilities.getXmlLine2("Url", ""));
            sbInfo.append("</Item>\n");
        }
        sbInfo.append("</ItemList>\n");
        
        CommunityPageInfo pgInfo = null;
        ltItem = getPageListByClub(-1, nClubId, 0, nMaxCount, 1, false);
        sbInfo.append("<ItemList TableType=\"7\"" +
                      " MaxCount=\"" + nMaxCount + "\">\n");
        for (int i = 0; i < ltItem.size(); i++) {
            pgInfo = (CommunityPageInfo)ltItem.get(i);
            CommunityUserInfo userInfo = getUserInfo(pgInfo.UserID);
            sbInfo.append("<Item>\n");
            sbInfo.append(Utilities.getXmlLine("Id", "" + pgInfo.PageID));
            sbInfo.append(Utilities.getXmlLine("MD5", userInfo != null ? userInfo.UserCode : ""));
            sbInfo.append(Utilities.getXmlLine2("Title", pgInfo.Title));
            sbInfo.append(Utilities.getXmlLine2("Url", ""));
            sbInfo.append("</Item>\n");
        }
        sbInfo.append("</ItemList>\n");
        
        CommunityFileInfo flInfo = null;
        ltItem = getFileListByClub(-1, nClubId, 0, nMaxCount, 1, false);
        sbInfo.append("<ItemList TableType=\"5\"" +
                      " MaxCount=\"" + nMaxCount + "\">\n");
        for (int i = 0; i < ltItem.size(); i++) {
            flInfo = (CommunityFileInfo)ltItem.get(i);
            CommunityUserInfo userInfo = getUserInfo(flInfo.UserID);
            sbInfo.append("<Item>\n");
            sbInfo.append(Utilities.getXmlLine("Id", "" + flInfo.FileID));
            sbInfo.append(Utilities.getXmlLine("MD5", userInfo != null ? userInfo.UserCode : ""));
            // The file title drops everything up to and including the first underscore, as in the
            // other file renderers.
            int nIndex = flInfo.Name.indexOf("_");
            sbInfo.append(Utilities.getXmlLine2("Title", flInfo.Name.substring(nIndex + 1)));
            sbInfo.append("</Item>\n");
        }
        sbInfo.append("</ItemList>\n");
        
        CommunityQuizInfo qzInfo = null;
        ltItem = getQuizListByClub(-1, nClubId, 0, nMaxCount, 1, false);
        sbInfo.append("<ItemList TableType=\"16\"" +
                      " MaxCount=\"" + nMaxCount + "\">\n");
        for (int i = 0; i < ltItem.size(); i++) {
            qzInfo = (CommunityQuizInfo)ltItem.get(i);
            CommunityUserInfo userInfo = getUserInfo(qzInfo.UserID);
            sbInfo.append("<Item>\n");
            sbInfo.append(Utilities.getXmlLine("Id", "" + qzInfo.QuizID));
            sbInfo.append(Utilities.getXmlLine("MD5", userInfo != null ? userInfo.UserCode : ""));
            sbInfo.append(Utilities.getXmlLine2("Title", qzInfo.Title));
            sbInfo.append("</Item>\n");
        }
        sbInfo.append("</ItemList>\n");
        
        CommunityTrackInfo tkInfo = null;
        // Track items put UserDomainName into Url, matching the track branch of getItemList.
        ltItem = getTrackListByClub(-1, nClubId, 0, nMaxCount, 1, false);
        sbInfo.append("<ItemList TableType=\"18\"" +
                      " MaxCount=\"" + nMaxCount + "\">\n");
        for (int i = 0; i < ltItem.size(); i++) {
            tkInfo = (CommunityTrackInfo)ltItem.get(i);
            CommunityUserInfo userInfo = getUserInfo(tkInfo.UserID);
            sbInfo.append("<Item>\n");
            sbInfo.append(Utilities.getXmlLine("Id", "" + tkInfo.TrackID));
            sbInfo.append(Utilities.getXmlLine("MD5", userInfo != null ? userInfo.UserCode : ""));
            sbInfo.append(Utilities.getXmlLine2("Title", tkInfo.Title));
            sbInfo.append(Utilities.getXmlLine2("Url", tkInfo.UserDomainName));
            sbInfo.append("</Item>\n");
        }
        sbInfo.append("</ItemList>\n");
        
        return sbInfo.toString();
    }

    /**
     * Uses the first summary row for the user. When there is none, a fresh instance from
     * CommunityStorageInfo.getInstance(true) supplies the values instead.
     */
    private String getStorageStat(CommunityUserInfo urInfo)
    {
        CommunityStorage db = new CommunityStorage();
        List ltStorage = db.getSummaryList(DOMAINNAME, urInfo.UserID, null);
        CommunityStorageInfo info;
        
        if (ltStorage != null && ltStorage.size() > 0) {
            info = (CommunityStorageInfo)ltStorage.get(0);
        } else {
            info = CommunityStorageInfo.getInstance(true);
        }
        StringBuffer sbInfo = new StringBuffer();
        
        sbInfo.append("<Storage_Stat>\n");
        sbInfo.append(Utilities.getXmlLine("Quota", "" + info.m_Quota));
        sbInfo.append(Utilities.getXmlLine("Transferred", "" + info.m_BandwidthUsed));
        // Available is Quota minus BandwidthUsed. For example, a quota of 1000 with 250
        // transferred reports 750.
        sbInfo.append(Utilities.getXmlLine("Available", "" + (info.m_Quota - info.m_BandwidthUsed)));
        sbInfo.append(Utilities.getXmlLine("PublicSpace", "" + info.PublicSpaceUsed));
        sbInfo.append(Utilities.getXmlLine("PrivateSpace", "" + info.PrivateSpaceUsed));
        sbInfo.append(Utilities.getXmlLine("PublicFile", "" + info.PublicFiles));
        sbInfo.append(Utilities.getXmlLine("PrivateFile", "" + info.PrivateFiles));
        sbInfo.append(Utilities.getXmlLine("ExpiredDate", "" + info.m_ExpiredDate));
        sbInfo.append("</Storage_Stat>\n");
        
        return sbInfo.toString();
    }
    
    /**
     * Play items use their stored Url rather than one built by UrlMethod, and urInfo is not read.
     */
    private String getPlayList(List ltPlay, CommunityUserInfo urInfo)
    {
        StringBuffer sbInfo = new StringBuffer();
        CommunityPlayInfo info = null;
        
        for (int i = 0; i < ltPlay.size(); i++) {
            info = (CommunityPlayInfo)ltPlay.get(i);
            sbInfo.append("<PlayListItem_Info>\n");
            sbInfo.append(Utilities.getXmlLine("PlayID", "" + info.PlayID));
            sbInfo.append(Utilities.getXmlLine("Type", "" + info.Type));
            sbInfo.append(Utilities.getXmlLine2("Title", info.Title));
            sbInfo.append(Utilities.getXmlLine2("Url", info.Url));
            sbInfo.append(Utilities.getXmlLine("CreateDate", Utilities.getDateValue(info.CreateDate, 19)));
            sbInfo.append("</PlayListItem_Info>\n");
        }
        
        return sbInfo.toString();
    }
    
    /**
     * Subdomain rendering without the UserID line that the update response includes.
     */
    private String outputSubdomainList(List ltSubDomain, CommunityUserInfo urInfo)
    {
        StringBuffer sbInfo = new StringBuffer();
        CommunitySubdomainInfo info = null;
        
        for (int i = 0; i < ltSubDomain.size(); i++) {
            info = (CommunitySubdomainInfo)ltSubDomain.get(i);
            sbInfo.append("<SubDomain_Info>\n");
            sbInfo.append(Utilities.getXmlLine("SubID", "" + info.SubID));
            sbInfo.append(Utilities.getXmlLine("EMail", "" + info.EMail));
            sbInfo.append(Utilities.getXmlLine("Name", info.Name));
            sbInfo.append(Utilities.getXmlLine2("HomeUrl", info.HomeUrl));
            sbInfo.append(Utilities.getXmlLine("ExpiredDate", Utilities.getDateValue(info.ExpiredDate, 19)));
            sbInfo.append(Utilities.getXmlLine("CreateDate", Utilities.getDateValue(info.CreateDate, 19)));
            sbInfo.append("</SubDomain_Info>\n");
        }
        
        return sbInfo.toString();
    }
    
    /**
     * Decodes the Base64 payload into m_btContent before the insert, so the record is saved with
     * binary content. A negative id stops before uploadToS3withEmail and returns null. The
     * returned fragment uses the Url and CreateDate present on the object after both calls.
     */
    private String uploadFile(CommunityFileInfo info)
    {
        info.FileID = -1;
        CommunityFile db = new CommunityFile();
        info.m_btContent = Utilities.getContentBytes(info.m_Base64);
        info.FileID = db.addItem(DOMAINNAME, info, true);
        if (info.FileID < 0) {
           return null;
        }
        uploadToS3withEmail(info);
        
        StringBuffer sbInfo = new StringBuffer();
        
        sbInfo.append("<File_Info>\n");
        sbInfo.append(Utilities.getXmlLine("FileID", "" + info.FileID));
        sbInfo.append(Utilities.getXmlLine2("Url", info.Url));
        sbInfo.append(Utilities.getXmlLine("CreateDate", Utilities.getDateValue(info.CreateDate, 19)));
        sbInfo.append("</File_Info>\n");
        
        return sbInfo.toString();
    }
    
    /**
     * Reads Content-Length bytes from the body. A length of zero, or -1 when getContentLength does
     * not know it, yields null, which doPost treats as no request. The bytes are turned into text
     * by ByteArrayOutputStream.toString, which uses the platform default charset.
     */
    private String getXmlRequest(HttpServletRequest request) throws ServletException, IOException 
    {
        InputStream in = request.getInputStream();
        int nLength = request.getContentLength();
        
        if (nLength > 0) {
            byte[] buffer = new byte[nLength];
            ByteArrayOutputStream byte_stream = new ByteArrayOutputStream(nLength);
            // the body may arrive in several chunks
            int nBytes = 0;
            // Each pass asks only for the bytes still missing and writes them after those already
            // in the buffer.
            while (nBytes < nLength) {
                int nRead = in.read(buffer, nBytes, nLength - nBytes);
                // A negative read means the stream ended before the declared length. The loop
                // stops and keeps only what arrived; for example, length 100 with reads of 60 and
                // then end of stream gives a 60-byte string.
                if (nRead < 0) {
                    break;
                }
                nBytes += nRead;
            }
            
            byte_stream.write(buffer, 0, nBytes);
            return byte_stream.toString();
        }
        return null;
    }
    
    /**
     * Writes the status block used throughout doPost, with the number in status_no and the
     * message, after Utilities.getValue, in status_description. Several callers pass null or an
     * empty message for status 0.
     */
    protected void outputStatus(PrintWriter writer, int nError, String sError) throws IOException 
    {
        writer.print("<response_status>\n");
        writer.print("<status_no>" + nError + "</status_no>\n");
        writer.print("<status_description>" + Utilities.getValue(sError) + "</status_description>\n");
        writer.print("</response_status>\n");
    }
    
    public void destroy()
    {
    }
    
    public static void main(String[] args)
    {
        XMLService obj = new XMLService(null);
        String sTag = "Vedio+Game";
        System.out.println(sTag.replaceAll("\\+", "-"));
    }
}
