package com.selvolor.dbengine.entry;

import com.maxmind.geoip.CityCountryLookup;
import com.maxmind.geoip.Location;
import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.database.CommunityAction;
import com.selvolor.dbengine.database.CommunityActionCount;
import com.selvolor.dbengine.database.CommunityActionEvent;
import com.selvolor.dbengine.database.CommunityBlog;
import com.selvolor.dbengine.database.CommunityBuildProcess;
import com.selvolor.dbengine.database.CommunityClub;
import com.selvolor.dbengine.database.CommunityClubGroup;
import com.selvolor.dbengine.database.CommunityContent;
import com.selvolor.dbengine.database.CommunityFavorite;
import com.selvolor.dbengine.database.CommunityFile;
import com.selvolor.dbengine.database.CommunityFileShare;
import com.selvolor.dbengine.database.CommunityGroup;
import com.selvolor.dbengine.database.CommunityMailList;
import com.selvolor.dbengine.database.CommunityMessage;
import com.selvolor.dbengine.database.CommunityPage;
import com.selvolor.dbengine.database.CommunityPaypal;
import com.selvolor.dbengine.database.CommunityPersonalPageElement;
import com.selvolor.dbengine.database.CommunityPersonalPageLayout;
import com.selvolor.dbengine.database.CommunityPlay;
import com.selvolor.dbengine.database.CommunityPoll;
import com.selvolor.dbengine.database.CommunityPollItem;
import com.selvolor.dbengine.database.CommunityQA;
import com.selvolor.dbengine.database.CommunityQuiz;
import com.selvolor.dbengine.database.CommunityQuizQuestion;
import com.selvolor.dbengine.database.CommunityShop;
import com.selvolor.dbengine.database.CommunitySite;
import com.selvolor.dbengine.database.CommunitySubdomain;
import com.selvolor.dbengine.database.CommunityTag;
import com.selvolor.dbengine.database.CommunityTalkBack;
import com.selvolor.dbengine.database.CommunityTrack;
import com.selvolor.dbengine.database.CommunityTrackEvent;
import com.selvolor.dbengine.database.CommunityUsage;
import com.selvolor.dbengine.database.CommunityUser;
import com.selvolor.dbengine.database.CommunityUserInvite;
import com.selvolor.dbengine.database.CommunityUserRelation;
import com.selvolor.dbengine.database.CommunityWebsite;
import com.selvolor.dbengine.email.EmailPackage;
import com.selvolor.dbengine.email.EmailQueue;
import com.selvolor.dbengine.model.CommunityActionEventInfo;
import com.selvolor.dbengine.model.CommunityBlogInfo;
import com.selvolor.dbengine.model.CommunityClubInfo;
import com.selvolor.dbengine.model.CommunityContentInfo;
import com.selvolor.dbengine.model.CommunityFavoriteInfo;
import com.selvolor.dbengine.model.CommunityFileInfo;
import com.selvolor.dbengine.model.CommunityFileShareInfo;
import com.selvolor.dbengine.model.CommunityGroupInfo;
import com.selvolor.dbengine.model.CommunityMailListInfo;
import com.selvolor.dbengine.model.CommunityMessageInfo;
import com.selvolor.dbengine.model.CommunityPageInfo;
import com.selvolor.dbengine.model.CommunityPersonalPageElementInfo;
import com.selvolor.dbengine.model.CommunityPersonalPageLayoutInfo;
import com.selvolor.dbengine.model.CommunityPlayInfo;
import com.selvolor.dbengine.model.CommunityPollInfo;
import com.selvolor.dbengine.model.CommunityPollItemInfo;
import com.selvolor.dbengine.model.CommunityQAInfo;
import com.selvolor.dbengine.model.CommunityQuizInfo;
import com.selvolor.dbengine.model.CommunityQuizQuestionInfo;
import com.selvolor.dbengine.model.CommunityShopInfo;
import com.selvolor.dbengine.model.CommunitySiteInfo;
import com.selvolor.dbengine.model.CommunityStorageInfo;
import com.selvolor.dbengine.model.CommunitySubdomainInfo;
import com.selvolor.dbengine.model.CommunityTalkBackInfo;
import com.selvolor.dbengine.model.CommunityTrackEventInfo;
import com.selvolor.dbengine.model.CommunityTrackInfo;
import com.selvolor.dbengine.model.CommunityUsageInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.model.CommunityUserInviteInfo;
import com.selvolor.dbengine.model.CommunityWebsiteInfo;
import com.selvolor.dbengine.schedule.SendFileTask;
import com.selvolor.dbengine.usernotify.AutoResponseLetterInfo;
import com.selvolor.dbengine.usernotify.AutoResponseMessage;
import com.selvolor.dbengine.util.CaptchaService;
import com.selvolor.dbengine.util.CleanUp;
import com.selvolor.dbengine.util.Encrypt;
import com.selvolor.dbengine.util.Errors;
import com.selvolor.dbengine.util.UrlMethod;
import com.selvolor.dbengine.util.Utilities;

import java.net.InetAddress;
import java.util.List;
import java.util.Properties;

public class Service 
{		
	protected static String DOMAINNAME = "www.community.example";
	public static final String S3SERVICE = "s3.amazonaws.com";
	/** string buffer to the build process ids. */
	public static StringBuffer m_sbBuildIds = new StringBuffer();
	
	/** it is a refence to manager object */
	private static Manager m_Manager = com.selvolor.dbengine.controller.Manager.getInstance();		
	
	/**
	 * This method would be called to write error information to log file.
	 *  
	 * @param nLevel is the log level.
	 * @param sSid is the operation name or category.
	 * @param sMsg is the content of the message.
	 */
	public static void writeToLogFile(int nLevel, String sSid, String sMsg)
	{
		m_Manager.writeToLogFile(DOMAINNAME, nLevel, sSid, sMsg);
	}
	
	/**
	 * This method is used to set the web root folder.
	 * 
	 * @param sRealPath is the web root folder.
	 */
	public static void setRootFolder(String sRealPath)
	{
		m_Manager.setRootFolder(sRealPath);
	}
	
	/**
	 * This method is called to get the web root folder.
	 * 
	 * @return a string type of the web root folder.
	 */
	public static String getRootFolder()
	{
		return m_Manager.getRootFolder(); 
	}
	
	/**
	 * This method is called to get the data file folder.
	 * 
	 * @return a string type of the data file folder.
	 */
	public static String getDataFileFolder()
	{
		return m_Manager.getDataFileFolder();
	}
	
	/**
	 * This method is called to get the website folder.
	 * 
	 * @return a string type of the website folder.
	 */
	public static String getWebsiteFolder()
	{
		return m_Manager.getWebsiteFolder();
	}
	
	/**
	 * The method is called to get the configuration value by key.
	 * 
	 * @param strKey is key 
	 * @param strDefault is default value
	 * @return the value for the key
	 */
	public static String getConfigFileValue(String strKey, String strDefault)
	{
		return m_Manager.getConfigFileValue(strKey, strDefault);
	}
	
	/**
	 * This method does nothing.
	 * 
	 * @param pt is a properties file.
	 */
	public static void setLocalConnection(Properties pt)
	{
	}
		
	/**
	 * This method is used to set email server, ip/port.
	 * 
	 * @param sIpPort
	 * @param sAuth
	 */
	public static void setEmailServer(String sIpPort, String sAuth)
	{
		m_Manager.setEmailServer(sIpPort, sAuth);
	}
	
	
	/**
	 * This method is called to set domain name in the program.
	 * 
	 * @param sDomainName
	 */
	public static void setDomainName(String sDomainName)
	{
		DOMAINNAME = sDomainName;
	}
	
	/**
	 * This method is used to get domain name in the program.
	 * 
	 * @return domain name.
	 */
	public static String getDomainName()	
	{
		return DOMAINNAME;
	}	
	
	/**
	 * Returns the domain name without its first four characters (the "www." prefix).
	 */
	public static String getDomain()	{
		return DOMAINNAME.substring(4);
	}
		
	/**
	 * This method is called to delete all cache files located in cache file
	 * folder.
	 */
	public static void cleanCacheFiles()
	{
		writeToLogFile(4098, "CleanFiles", "Begin to clean cache files .......");
		String sFolder = getWebsiteFolder() + "/cachefile";
		int nTotal = Utilities.rmFiles(sFolder, 24*3600*1000);
		CommunityClub.clearCache(Service.getDomainName(), -1);
		writeToLogFile(4098, "CleanFiles", "End of clean cache files = " + nTotal);
	}
	
	/**
	 * get site name
	 * 
	 * @return
	 */
	public static String getSiteName()
	{
		CommunitySiteInfo info = CommunitySite.getSiteInfo(Service.getDomainName());
		return info.Name;
	}
	
	/**
	 * get site charset
	 * 
	 * @return
	 */
	public static String getCharset()
	{
		CommunitySiteInfo info = CommunitySite.getSiteInfo(Service.getDomainName());
		return info.Charset;
	}
	
	/**
	 * get site info
	 * 
	 * @return
	 */
	public static CommunitySiteInfo getSiteInfo()
	{
		return CommunitySite.getSiteInfo(Service.getDomainName());
	}
	
	/**
	 * launch database backup operation.
	 * 
	 * @param bWaitDone if set true, it wait the process to finish otherwise, not. 
	 * @param nTimeoutSeconds a timeout value of waiting the process to be finished.
	 * @return
	 */
	public static boolean launchBackup(boolean bWaitDone, int nTimeoutSeconds)
	{
		return m_Manager.launchBackup(bWaitDone, nTimeoutSeconds);
	}
	
	/**
	 * Add a build id to buffer so that the main service could extract from it and
	 * build script file.
	 * 
	 * @param nIds is build id to add.
	 */
	public static void addBuildId(int nIds) {
		synchronized (m_sbBuildIds) {
			try {
				if (m_sbBuildIds.length() > 0)
					m_sbBuildIds.append(',');
				m_sbBuildIds.append(nIds);
			}
			catch (Exception x) {}
		}
	}
	
	/**
	 * This method is called by the main service to get build ids and write to
	 * script text file.
	 * @return
	 */
	public static String[] getBuildIds() {
		String[] arIds = null;
		synchronized (m_sbBuildIds) {
			if (m_sbBuildIds.length() > 0) {
				arIds = m_sbBuildIds.toString().split(",");
				m_sbBuildIds.delete(0, m_sbBuildIds.length());
			}
		}
		return arIds;
	}
	
	public class Result
	{
		public int m_nKeyId;
		public int m_nErrorNo;
		public String m_sError;
		public String m_sAction;
		public Object m_InfoObject;
		
		public int getErrorNo() {return m_nErrorNo;}
		public String getError() { return m_sError; }
		public String getAction() {return m_sAction;}		
		public Object getInfoObject() {return m_InfoObject;}
	}	
	
	/********************  User  **********************/
	/** 
	 * This method is used to sign up a user.
	 * 
	 * @param info is data package,containing user's information.
	 * @return a Result type of object represent the result of the method.
	 * NOTE: m_nErrorNo define as following type.<br>
	 * 		 0 - success.
	 *       1001 -> insert record is failed.
	 *       1002 -> duplicate user email.
	 */
	public Result userSignUp(CommunityUserInfo info)
	{
		Result ret = new Result();
		CommunityUser db = new CommunityUser();
		info.UserCode = Encrypt.getUniqueId(info.EMail, 32);
		info.Active = 0; //need to be active.
		info.ShowFeed = 0;
		
		//check invitation list.
		if(info.RefID <= 0)
		{
			CommunityUserInviteInfo inInfo = getUserInvite(-1, info.EMail, 0);
			if(inInfo != null)
			{
				info.RefID = inInfo.UserID;
				removeUserInvite(inInfo.UserID, info.EMail, 0);
			}
		}
		
		CommunityUserInfo newInfo = db.setItem(DOMAINNAME, info, true);
		if (newInfo == null)
		{
			if (db.getLastErrorNo() == Errors.ERROR_ITEMEXISTED) // user has already been there
				ret.m_nErrorNo = Errors.ERROR_USEREXISTED;
			else
				ret.m_nErrorNo = Errors.ERROR_USERREGISTER;
			
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16386, "userSignUp", db.getLastErrorNo() + "->" + db.getLastError());
		}
		else {
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			String sMsg = "The user (" + info.EMail + ") is signup.";
			writeToLogFile(4098, "userSignUp", sMsg);
		}
		
		return ret;
	}
	
	/**
	 * This method is used to validation the user information of account.
	 * 
	 * @param sEmail is email address of the user.
	 * @param sUserCode is unique id that is sent to user in confirmation email.
	 * @return is a object of the user information, containing the user info.
	 */
	public Result validateUser(String sEmail, String sUserCode)
	{
		Result ret = new Result();
		CommunityUser db = new CommunityUser();
		CommunityUserInfo newInfo = db.getItem(DOMAINNAME, sEmail, sUserCode);
		if (newInfo == null)
		{
			ret.m_nErrorNo = Errors.ERROR_VALIDATECODE;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "validateUser", db.getLastError());
			return ret;
		}
		
		String sUpdateSql = "update CommunityUser set Active=1 where UserID=" + newInfo.UserID;
		int nRet = db.updateItem(DOMAINNAME, sUpdateSql);
		if (nRet > 0)
		{
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			String sMsg = "The user (" + sEmail + ") is validate.";
			writeToLogFile(4097, "validateUser", sMsg);
		}
		else
		{
			ret.m_nErrorNo = Errors.ERROR_ACCCOUTACTIVE;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "validateUser", db.getLastError());
		}
		return ret;
	}
		
	/**
	 * This method is used to update user profile.
	 * 
	 * @param info contains all fields of profile information
	 * @return Result object containing error No, error and affected record key id.
	 */
	public Result updateUserProfile(CommunityUserInfo info)
	{
		Result ret = new Result();
		CommunityUser db = new CommunityUser();
		CommunityUserInfo newInfo = db.setItem(DOMAINNAME, info, false);
		if (newInfo == null)
		{
			ret.m_nErrorNo = Errors.ERROR_UPDATEUSERINFO;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "updateUserInfo", db.getLastError());
		}
		else
		{
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			String sMsg = "The user (" + info.EMail + ") info is updated.";
			writeToLogFile(4097, "updateUserInfo", sMsg);			
		}							
		return ret;
	}
	
	public CommunityUserInfo getUserProfile(int nUserId)
	{
		CommunityUser db = new CommunityUser();
		CommunityUserInfo info = db.getProfile(DOMAINNAME, nUserId, null);
		
		if (info == null)
			writeToLogFile(16385, "getUserProfile-"+nUserId, db.getLastError());
		return info;
	}
	
	/**
	 * This method is called to change user's password, it should be old password to be input by the user.
	 * 
	 * @param sEmail is email address of the user.
	 * @param sNewPassword is new password of the user.
	 * @param sOldPassword is the old password, used to verify the user.
	 * @return a result of object of Result.
	 */
	public Result changePassword(String sEmail, String sNewPassword, String sOldPassword)
	{
		Result ret = new Result();
		CommunityUser db = new CommunityUser();
		int nUserId = db.changePassword(DOMAINNAME, sEmail, sNewPassword, sOldPassword);
		if (nUserId <= 0)
		{
			ret.m_nErrorNo = -100 + nUserId;
			if (nUserId < 0)
				ret.m_sError = "The old password is incorrect.";
			else
				ret.m_sError = "Changing password was failed, Please try it later.";
			writeToLogFile(16385, "changePassword", sEmail);
		}
		else
		{
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = getUserInfo(nUserId);
			String sMsg = "The user (" + sEmail + ")'s password is changed successfully.";
			writeToLogFile(4097, "changePassword", sMsg);
		}
		return ret;	
	}		
	
	/**
	 * This method is used to signin and return a unique id to tag the user.
	 * 
	 * @param sEmail is email address of the user.
	 * @param sPassword is password of the user.
	 * @param sClientIp is ip address of the user's computer.
	 * @return a Result type of object represent the result of the method.
	 */
	public Result userSignIn(String sEmail, String sPassword, String sClientIp)
	{
		return userSignIn(sEmail, sPassword, sClientIp, null, (short)1);
	}
	
	/**
	 * This method is used to sign in and return a unique key to the client. 
	 * 
	 * @param sEmail
	 * @param sPassword
	 * @param sClientIp
	 * @param sLocalIp
	 * @param nUsageType is used to specify the user is signing in from mobile phone or computer.
	 * @return
	 */
	public Result userSignIn(String sEmail, String sPassword, String sClientIp, 
			                 String sLocalIp, short nUsageType)
	{
		Result ret = new Result();
		CommunityUser db = new CommunityUser();
		CommunityUserInfo newInfo = db.signIn(DOMAINNAME, sEmail, sPassword);
		if (newInfo != null)	
		{
			Manager.getInstance().getUserPool(Service.getDomainName()).
			           addUser(newInfo, sClientIp, sLocalIp, nUsageType);
						
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			String sMsg = "The user (" + sEmail + ") is login.";						
			writeToLogFile(4097, "userSignin", sMsg);
		}
		else
		{
			ret.m_nErrorNo = Errors.ERROR_USERLOGIN;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "userSignin", db.getLastError() + 
					       " -- " + sEmail);
		}
		return ret;	
	}
	
	public Result userSignInBySid(String sSid)
	{
		Result ret = new Result();
		CommunityUserInfo newInfo = Manager.getInstance().getUserPool(Service.getDomainName()).getUser(sSid);
		if(newInfo != null)
		{
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
		}
		else {
			ret.m_nErrorNo = Errors.ERROR_USERLOGIN;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
		}	
		
		return ret;
	}
					
	/**
	 * This method is used to get user information by email address
	 * 
	 * @param sEmail is email address of the user.
	 * @return a result set of the object's information.
	 */
	public CommunityUserInfo getUserInfo(String sEmail)
	{
		CommunityUser db = new CommunityUser();
		return db.getItem(DOMAINNAME, -1, sEmail, null);		
	}
	
	/**
	 * This method is used to get the member information by user id.
	 * 
	 * @param nUserId
	 * @return
	 */
	public CommunityUserInfo getUserInfo(int nUserId)
	{
		CommunityUser db = new CommunityUser();
		return db.getItem(DOMAINNAME, nUserId, null, null);		
	}
	
	/**
	 * This method is used to get user information by MD5 value.
	 * 
	 * @param sMD5
	 * @return
	 */
	public CommunityUserInfo getUserInfoByMD5(String sMD5) {
		CommunityUser db = new CommunityUser();
		return db.getItemByMD5(DOMAINNAME, sMD5);
	}
	
	public CommunityUserInfo getUserInfoByFBUid(String sFBUid) {
		CommunityUser db = new CommunityUser();
		return db.getUserInfoByFBUid(DOMAINNAME, sFBUid);
	}
	
	public void cleanFBUid(int nUserId) {
		CommunityUser db = new CommunityUser();
		db.cleanFBUid(DOMAINNAME, nUserId);
	}
	
	/********************  Session ID  **********************/
	/** 
	 * This method is used to get user information by Session ID.
	 * 
	 * @param sSid is session id of the user.
	 * @return a object of CommunityUserInfo type.
	 */	
	public CommunityUserInfo userInfo(String sSid)
	{
		return Manager.getInstance().getUserPool(Service.getDomainName()).getUser(sSid);
	}
	
	/**
	 * This method is used to get user info by using EMail, MD5 and User Id.
	 * 
	 * @param sEMail
	 * @param sMd5
	 * @param sUserId
	 * @return
	 */
	public List userInfoList(String sEMail, String sMd5, String sUserId)
	{
		return Manager.getInstance().getUserPool(DOMAINNAME).getUserByParams(sEMail, sMd5, Utilities.getInt(sUserId, -1));
	}
	
	/**
	 * This method is used to update user access time when the user access the site.
	 * 
	 * @param sSid is session id of the user.
	 */
	public void userAccess(String sSid)
	{
		Manager.getInstance().getUserPool(DOMAINNAME).userAccess(sSid);
	}				
	
	/**
	 * This method is used search user list by criteria.
	 * 
	 * @param sCriteria
	 * @return
	 */
	public List searchUserst(String sCriteria)
	{
		CommunityUser db = new CommunityUser();
		return db.searchUsers(DOMAINNAME, sCriteria);
	}
	
	/**
	 * This method is used logout for the user.
	 * 
	 * @param sSid is session id of the user.
	 * @param nLogoutWay is the way you logout from the site.
	 * @return true if success.	  
	 */
	public boolean userSignOut(String sSid, short nLogoutWay)
	{
		return Manager.getInstance().getUserPool(DOMAINNAME).removeUser(sSid, nLogoutWay);
	}
	
	/**
	 * get the latest accessing usage of the user.
	 * 
	 * @param nUserId is used to specify user id
	 * @param nUsageType is usage type from the user.
	 * @return a object of CommunityUsageInfo
	 */
	public CommunityUsageInfo getLatestUsage(int nUserId, short nUsageType) {
		CommunityUsage db = new CommunityUsage();
		return db.getLatestItem(DOMAINNAME, nUserId, nUsageType);
	}
	/********************  User  End **********************/
	
	/**
	 * This method is used to count total users of site online and offline.
	 * 
	 * @param bOnline is be true if count number of online user, otherwise offline user.
	 * @return
	 */
	public int getUserTotal(boolean bOnline)
	{
		if (bOnline)
		{
			return Manager.getInstance().getUserPool(DOMAINNAME).getTotal();
		}
		else
		{
			CommunityUser db = new CommunityUser();
			return db.getUserTotal(DOMAINNAME, null);		
		}
	}
	
	/**
	 * This method is used to get online member list.
	 * 
	 * @return A array to online members object.
	 */
	public static CommunityUserInfo[] getOnlineMembers()
	{
		return Manager.getInstance().getUserPool(DOMAINNAME).getOnlineUsers();
	}
	
	/**
	 * Remove the user info and delete it from db.
	 * 
	 * @param nUserId
	 * @param sSid
	 * @return
	 */
	public Result removeUser(int nUserId, String sSid, CleanUp clean)
	{
		Result ret = new Result();
		CommunityUser db = new CommunityUser();
		CommunityUserInfo info = db.deleteItem(DOMAINNAME, nUserId);
		if (info != null)
		{
			userSignOut(sSid, (short)1);
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + info.EMail + ") is removed.";
			if (clean != null)
				clean.removeUserAccount(info);
			else 
			{
				sMsg = "The user (" + info.EMail + ")'s static html pages are not removed.";
				writeToLogFile(4097, "removeUser", sMsg);
			}
			writeToLogFile(4097, "removeUser", sMsg);		
		}
		else
		{
			ret.m_nErrorNo = Errors.ERROR_REMOVEUSER;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "removeUser", db.getLastError());
		}
		return ret;
	}	
	
	/**
	 * This method is used to query latest user online ids by passed in maximum number.
	 * 
	 * @param nMaxCount
	 * @return
	 */
	public int[] getLatestSignInUser(int nMaxCount)
	{
		CommunityUser db = new CommunityUser();
		List ltUser = db.getList(DOMAINNAME, 0, nMaxCount, 0);
		
		if ((ltUser == null) || (ltUser.size() == 0))
			return null;
		
		int[] arId = new int[ltUser.size()];
		for (int i=0; i<arId.length; i++)
		{
			CommunityUserInfo info = (CommunityUserInfo)ltUser.get(i);
			arId[i] = info.UserID;
		}
		
		return arId;		
	}

	/**
	 * This method is used to global search for users.
	 * 
	 * @param nPage is page number.
	 * @param nMaxPerPage
	 * @param nUserType
	 * @return A list to the CommunityUserInfo
	 */
	public List getUserList(int nPage, int nMaxPerPage, int nUserType)
	{
		CommunityUser db = new CommunityUser();
		List ltInfo = db.getList2(DOMAINNAME, nPage, nMaxPerPage, nUserType);
		if (ltInfo == null)
			writeToLogFile(16385, "getUserList", db.getLastError());		
		return ltInfo;
	}
	
	/**
	 * This method is used to get content for a template.
	 * 
	 * @param sSubject is used to specify the range for getting content
	 * @return
	 */
	public static String getTemplateContent(String sSubject) {
		CommunityMessage db = new CommunityMessage();
		return db.getTemplateContent(DOMAINNAME, "E-Mail Templates", sSubject);
	}
	
	/**
	 * This method is used to get total items of some special tables since specified date.
	 * 
	 * @param nUserId
	 * @param sSinceDate
	 * @return
	 */	
	public static String getTotalItemsOfTables(int nUserId, String sSinceDate) {
		CommunityUser db = new CommunityUser();
		return db.getTotalItemsOfTables(DOMAINNAME, nUserId, sSinceDate);
	}
	
	/**
	 *This method is used for single cecord of UserInvite.
	 *@param nUserId is the inviting user id.
	 *@param sEMail is email address of the invited person.
	 *@param nClubId is club id.
	 *@return Result Object of representing EMail.
	 */
	public Result insertUserInvite(int nUserId,String sEMail,int nClubId)
	{
		Result ret = new Result();
		CommunityUserInvite db = new CommunityUserInvite();
		boolean bRet = db.insertItem(DOMAINNAME, nUserId, sEMail, nClubId);
		if(bRet == false)
		{
			ret.m_nErrorNo = 1021;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "insert User Invite", db.getLastError());		
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The invite is setup (" + nUserId + "," + sEMail + ").";
			writeToLogFile(4097, "insert User Invite", sMsg);		
		}								
		return ret;
	}
	
	/**
	 * This method is used to get the invitation info.
	 * 	
	 * @param nUserId
	 * @param sEMail
	 * @param nClubId
	 * @return
	 */
	public CommunityUserInviteInfo getUserInvite(int nUserId, String sEMail, int nClubId) {
		CommunityUserInvite db = new CommunityUserInvite();
		return db.getItem(DOMAINNAME, nUserId, sEMail, nClubId);
	}
	
	/**
	 * This method is used to delete a invitation.
	 * 
	 * @param nUserId
	 * @param sEMail
	 * @param nClubId
	 * @return
	 */
	public Result removeUserInvite(int nUserId,String sEMail,int nClubId)
	{
		Result ret = new Result();
		CommunityUserInvite db = new CommunityUserInvite();
		int nRet = db.deleteItem(DOMAINNAME,nUserId,sEMail,nClubId);
		if(nRet < 0)
		{
			ret.m_nErrorNo = 1021;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "removeUserInvite", db.getLastError());		
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The user invite is removed (" + nUserId + "," + sEMail + ").";
			writeToLogFile(4097, "removeUserInvite", sMsg);		
		}
		return ret;
	}
	
	/**
	 * 
	 * @param nUserId
	 * @param sEmail
	 * @param nClubId
	 * @return
	 */
	public List getUserInviteList(int nUserId,String sEmail,int nClubId)
	{
		CommunityUserInvite db = new CommunityUserInvite();
		return db.getListItem(DOMAINNAME, nUserId, sEmail, nClubId);
	}
	
	/**
	 * This method is used to delete inactive user by inviter.
	 * 
	 * @param nInviteId
	 * @return the rows affected.
	 */
	public int removeUserInvite(int nInviteId) {
		CommunityUserInvite db = new CommunityUserInvite();
		return db.deleteItem(DOMAINNAME, nInviteId);
	}
	
	/**
	 * This method is used for single record of UserRelation and set it to be Friend.
	 * 
	 * @param nOwnerId
	 * @param nUserId
	 * @return
	 */
	public Result setRelation(int nOwnerId, int nUserId)
	{
		return setRelation(nOwnerId, nUserId, (short)1);
	}
	
	/**
	 * For single cecord of UserRelation, add to db.
	 * 
	 * @param nOwnerId
	 * @param nUserId
	 * @return
	 */
	public Result setRelation(int nOwnerId, int nUserId, short nFriendType)
	{
		Result ret = new Result();
		CommunityUserRelation db = new CommunityUserRelation();
		boolean bRet = db.insertItem(DOMAINNAME, nOwnerId, nUserId, nFriendType);
		if (bRet == false)
		{
			ret.m_nErrorNo = Errors.ERROR_SETRELATION;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "setRelation", db.getLastError());
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The relation is setup (" + nOwnerId + "," + nUserId + ").";
			writeToLogFile(4097, "setRelation", sMsg);
		}
		return ret;
	}
	
	/**
	 * This method is used to move item from a content type to another one.
	 * 
	 * @param nUserId owner id of the item.
	 * @param nTableType is item type that need to be move.
	 * @param nKeyId is item id.
	 * @param nPostToId is target type.
	 * @return
	 */
	public Result moveItem(int nUserId, short nTableType, int nKeyId, int nPostToId)
	{
		Result ret = new Result();
		CommunityClub db = new CommunityClub();
		boolean bRet = db.moveItem(DOMAINNAME, nTableType, nKeyId, nPostToId);
		if (bRet == false)
		{
			ret.m_nErrorNo = db.getLastErrorNo();
			ret.m_sError = db.getLastError();
			writeToLogFile(16385, "moveItem-" + nUserId, db.getLastError());
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The item is moved successful (" + nTableType + "," +nKeyId+ "," +nPostToId+ ").";
			writeToLogFile(4097, "moveItem-" + nUserId, sMsg);
		}
		return ret;
	}
	
	public Result updateRelation(int nOwnerId, int nUserId, short nFriendType)
	{
		Result ret = new Result();
		CommunityUserRelation db = new CommunityUserRelation();
		boolean bRet = db.updateType(DOMAINNAME, nOwnerId, nUserId, nFriendType);
		if (bRet == false)
		{
			ret.m_nErrorNo = Errors.ERROR_SETRELATION;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "updateRelation", db.getLastError());
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The relation is setup (" + nOwnerId + "," + nUserId + ").";
			writeToLogFile(4097, "updateRelation", sMsg);
		}
		return ret;
	}
	
	/**
	 * This method is called to delete a friend relationship from user.
	 * 
	 * @param nOwnerId is the owner user id.
	 * @param nUserId is the user id.
	 * @return
	 */
	public Result removeRelation(int nOwnerId, int nUserId)
	{
		Result ret = new Result();
		CommunityUserRelation db = new CommunityUserRelation();
		int nRet = db.deleteUser(DOMAINNAME, nOwnerId, nUserId);
		if (nRet < 0)
		{
			ret.m_nErrorNo = 1021;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "removeRelation", db.getLastError());						
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The relation is removed (" + nOwnerId + "," + nUserId + ").";
			writeToLogFile(4097, "removeRelation", sMsg);					
		}
		return ret;		
	}
		
	/** get id list of friends for the user.
	 * 
	 * @param nUserId
	 * @return friend id list
	 */
	public int[] getFriendIds(int nUserId, int nAccessMode)
	{
		CommunityUserRelation db = new CommunityUserRelation();
		return db.getFriendIds(DOMAINNAME, nUserId, nAccessMode);
	}
	
	public List getFriendList(int nUserId, int nAccessMode)
	{
		CommunityUserRelation db = new CommunityUserRelation();
		List ltUser = db.getAll(DOMAINNAME, nUserId, nAccessMode);
		
		for(int i=0; ltUser != null && i<ltUser.size(); i++)
		{
			CommunityUserInfo info = (CommunityUserInfo)ltUser.get(i);
			Manager.getInstance().getUserPool(DOMAINNAME).fillOnlineInfo(info);
		}
		return ltUser;
	}
	
	public List getFriendedList(int nUserId, int nAccessMode)
	{
		CommunityUserRelation db = new CommunityUserRelation();
		List ltUser = db.getAllFriended(DOMAINNAME, nUserId, nAccessMode);
		
		for(int i=0; ltUser != null && i<ltUser.size(); i++)
		{
			CommunityUserInfo info = (CommunityUserInfo)ltUser.get(i);
			Manager.getInstance().getUserPool(DOMAINNAME).fillOnlineInfo(info);
		}
		return ltUser;
	}
	
	public boolean isOwnerFriend(int nOwnerId, int nUserId, short nFriendType)
	{
		CommunityUserRelation db = new CommunityUserRelation();
		return db.isOwnerFriend(DOMAINNAME, nOwnerId, nUserId, nFriendType);
	}
	
	/********************  www User Relation  *************/	
	/**
	 * Get captcha image.It is used when the user manual input.
	 * 
	 * @param sKey
	 * @return
	 */
	public byte[] getCaptchaImage(String sKey)
	{
		byte[] btImage = CaptchaService.getImage(sKey);
		if (btImage == null)
			writeToLogFile(16385, "getCaptchaImage", "An error occure when get CaptchaImage=" + sKey);
		else writeToLogFile(16385, "getCaptchaImage", "get CaptchaImage=" + sKey);
		return btImage;
	}	
	
	public Result validateCaptcha(String sKey, String sInput)
	{
		boolean bRet = CaptchaService.validateInput(sKey, sInput);
		Result ret = new Result();
		if (bRet)
		{
			ret.m_nErrorNo = 0;
			writeToLogFile(4097, "validateCaptcha", sKey + "," + sInput);
		}
		else
		{
			ret.m_nErrorNo = Errors.ERROR_VALIDATECAPTCHA;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "validateCaptcha", "The captcha is not match with image = " + sKey + "," + sInput);
		}
		return ret;
	}
	
	/**
	 * Update action count.
	 * 
	 * @param sName
	 * @param nHits
	 */
	public void updateAction(String sName, int nHits) {
		CommunityAction.updateAction(
					DOMAINNAME, sName, nHits);
	}
	
	/**
	 * get the action hits since the beginning of the site, 
	 * so far.
	 * @param sName
	 */
	public static long getActionHits(String sName) {
		return CommunityAction.getActionHits(
					DOMAINNAME, sName);
	}
	
	public Result sendEmail(EmailPackage ep, boolean bQueued)
	{
		Result ret = new Result();
		
		if (ep.m_sReplay == null)
			ep.m_sReplay = ep.m_sFrom;
		if (ep.m_sSender == null)
			ep.m_sSender = getConfigFileValue("service-email-from", "service@community.example");
		
		EmailQueue eq = new EmailQueue();
		if(!bQueued)
		{
			boolean bRet = EmailQueue.sendEmail(ep);
			if(!bRet)		
			{
				ret.m_nErrorNo = Errors.ERROR_SENDEMAIL;
				ret.m_sError = Errors.getErrorDesc1(ret.m_nErrorNo, (String)ep.m_ltTo.get(0));
				writeToLogFile(16385, "sendEmail", ret.m_sError);				
			}
			else
			{
				ret.m_nErrorNo = 0;
				String sMsg = "It is successfully send email to " + ep.m_ltTo.get(0);
				writeToLogFile(4097, "sendEmail", sMsg);							
			}
		}
		else
		{
			eq.addEmailQueue(DOMAINNAME, ep);
			ret.m_nErrorNo = 0;
		}				
		return ret;
	}
	
	/********************* Calender Activity **********************/
	
	/**
	 *  Get friend action list every today, yesterday and this week.
	 * 
	 * @param nDays is days defined by caller. 	
	 */
	public List getEventList(int nUserId, int nDays)
	{
		String sFromDate = Utilities.getOldDate(nDays).substring(0, 10);
		String sToDate = Utilities.getTodayDateTime().substring(0, 10); 
		CommunityActionEvent db = new CommunityActionEvent();		
		return db.getList(DOMAINNAME, 0, -1, nUserId, (short)-1, 0, (short)0, 3, sFromDate, sToDate);
	}
	
	/**
	 * Get detail information of a tracking.
	 * 
	 * @param info is identified object.
	 * @return
	 */
	public Object getEventDetail(CommunityActionEventInfo info)
	{
		CommunityActionEvent db = new CommunityActionEvent();
		return db.getDetail(DOMAINNAME, info);
	}
	
	/**
	 * get item list on today
	 * 
	 * @return
	 */
	public List getEventItemListToday(int nPage, int nMaxPerPage, int nUserId, 
			                          short nTableType, int nPostToId, 
			                          short nAccessMode, int nListType) {
		CommunityActionEvent db = new CommunityActionEvent();
		return db.getEventItemList(DOMAINNAME, nPage, nMaxPerPage, nUserId, nTableType, 
				                   nPostToId, nAccessMode, nListType, 
				                   (short)1);
	}
	
	/**
	 * get item list on yesterday.
	 * 
	 * @return
	 */
	public List getEventItemListYesterday(int nPage, int nMaxPerPage, int nUserId, 
            							  short nTableType, int nPostToId, 
            							  short nAccessMode, int nListType) {
		CommunityActionEvent db = new CommunityActionEvent();
		return db.getEventItemList(DOMAINNAME, nPage, nMaxPerPage, nUserId, nTableType, 
				                   nPostToId, nAccessMode, nListType,
				                   (short)2);
	}
	
	/**
	 * get item list on this week
	 * 
	 * @return
	 */
	public List getEventItemListThisweek(int nPage, int nMaxPerPage, int nUserId, 
            							 short nTableType, int nPostToId, 
            							 short nAccessMode, int nListType) {
		CommunityActionEvent db = new CommunityActionEvent();
		return db.getEventItemList(DOMAINNAME, nPage, nMaxPerPage, nUserId, nTableType, 
				                   nPostToId, nAccessMode, nListType,
				                   (short)3);
	}
	
	
	/********************  Favorite  **********************/
	/**
	 * This method is used to add an favorite item to database.
	 * 
	 * @param info is initial package for the item. 
	 * @return If succeed, return item key id and error no is 0.
	 */
	public Result addFavorite(CommunityFavoriteInfo info)
	{
		Result ret = new Result();
		CommunityFavorite db = new CommunityFavorite();
		int nKeyId = db.addItem(DOMAINNAME, info, true);
		if (nKeyId < 0)
		{
			ret.m_nErrorNo = Errors.ERROR_ADDFAVORITE;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "addFavorite", db.getLastError());		
		}
		else
		{
			ret.m_nKeyId = nKeyId;
			ret.m_nErrorNo = 0;
			info.FavoriteID = nKeyId;
			ret.m_InfoObject = info;
			String sMsg = "The user (" + info.UserID + ") adds one favorite item.";
			writeToLogFile(4097, "addFavorite", sMsg);		
		}								
		return ret;
	}
	
	/**
	 * This method is used to update an favorite item in database.
	 * 
	 * @param info is information package of the item to be updated.
	 * @return Result object
	 */
	public Result updateFavorite(CommunityFavoriteInfo info)
	{
		Result ret = new Result();
		CommunityFavorite db = new CommunityFavorite();
		CommunityFavoriteInfo newInfo = db.updateItem(DOMAINNAME, info, true);
		if (newInfo == null)
		{
			ret.m_nErrorNo = Errors.ERROR_UPDATEFAVORITE;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "updateFavorite", db.getLastError());
		}
		else
		{
			ret.m_nKeyId = info.FavoriteID;
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			String sMsg = "The user (" + info.UserID + ") update favorite with id = " + 
						  info.FavoriteID;
			writeToLogFile(4097, "updateFavorite", sMsg);							
		}							
		return ret;
	}
	
	/**
	 * This method is used to delete an item from database where its primary is passed in.
	 * 
	 * @param nUserId is user id for the item.
	 * @param nFavoriteId is item key id (primary key).
	 * @return Result)
	 */
	public Result deleteFavorite(int nUserId, int nFavoriteId)
	{
		Result ret = new Result();
		CommunityFavorite db = new CommunityFavorite();		
		int nRet = db.deleteItem(DOMAINNAME, nFavoriteId, -1, 0);
		if (nRet <= 0)
		{
			ret.m_nErrorNo = Errors.ERROR_DELETEFAVORITE;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "deleteFavorite", db.getLastError());					
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + nUserId + ") delete favorite with id = " + nFavoriteId;
			writeToLogFile(4097, "deleteFavorite", sMsg);							
		}
		return ret;
	}
	
	/**
	 * 删除那些信息不全的连接
	 */
	public List removeItems(CommunityFavoriteInfo info, int nMoreThan) {
		CommunityFavorite db = new CommunityFavorite();
		return db.removeItems(DOMAINNAME, info, nMoreThan);
	}
	
	/**
	 * for single Favorites get from db based on FavoriteID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nFavoriteId is an item key id to be query from db.
	 * @return result set for the id if found.
	 */
	public CommunityFavoriteInfo getFavorite(int nUserId, int nFavoriteId)
	{
		CommunityFavorite db = new CommunityFavorite();
		CommunityFavoriteInfo info = db.getItem(DOMAINNAME, nFavoriteId);
		
		if (info == null)
			writeToLogFile(16385, "getFavorite-"+nUserId, db.getLastError());
		return info;
	}
	
	/**
	 * For all the Favorites get from db based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nPage is page number for the query
	 * @param nMaxPerPage is number of items for each page.
	 * @param sCategory is category.
	 * @param nAccessMode is access mode.
	 * @param nSortField sort field,default value is zero.
	 * @param bFriends is tag to indicate if show friends' items.
	 * @return a list of Favorites objects if found, otherwise return null.
	 */
	public List getFavoriteList(int nUserId, int nPage, int nMaxPerPage, 
 		                        String sCategory, short nAccessMode, 
 		                        short nSortField, boolean bFriends)
	{
		return getFavoriteList(nUserId, nPage, nMaxPerPage, sCategory, nAccessMode, nSortField, false, bFriends);
	}
	
	/**
	 * For all the Favorites get from db based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nPage is page number for the query
	 * @param nMaxPerPage is number of items for each page.
	 * @param sCategory is category.
	 * @param nAccessMode is access mode.
	 * @param nSortField sort field,default value is zero.
	 * @param bIncludeTag is tag to indicate if including tags.
	 * @param bFriends is tag to indicate if show friends' items.
	 * @return a list of Favorites objects if found, otherwise return null.
	 */
	public List getFavoriteList(int nUserId, int nPage, int nMaxPerPage, 
								String sCategory, short nAccessMode, 
								short nSortField, boolean bIncludeTag, boolean bFriends)
	{
		CommunityFavorite db = new CommunityFavorite();
		List ltInfo = db.getList(DOMAINNAME, nUserId, nPage, nMaxPerPage, sCategory, 
				                 nAccessMode, nSortField, bIncludeTag, bFriends);
		if (ltInfo == null)
			writeToLogFile(16385, "getFavoriteList-"+nUserId, db.getLastError());
		return ltInfo;
	}
	
	/**
	 * for the total number of Favorites based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param sCategory is category.
	 * @param nAccessMode is access mode showing for which users created.
	 * @return total favorites if found, otherwise return -1.
	 */
	public int getFavoriteTotal(int nUserId, String sCategory, short nAccessMode)
	{
		CommunityFavorite db = new CommunityFavorite();
		return db.getTotal(DOMAINNAME, nUserId, sCategory, nAccessMode, null);			
	}	
	
	/**
	 * list the items(favorites) under these clubs with category.
	 * 
	 * @param nUserId
	 * @param nClubId
	 * @param nPage
	 * @param nMaxPerPage
	 * @param nAccessMode
	 * @param bIncludeTag
	 * @return
	 */
	public List getFavoriteListByClub(int nUserId, int nClubId, int nPage, 
			                           int nMaxPerPage, int nAccessMode, boolean bIncludeTag) {
		CommunityFavorite db = new CommunityFavorite();
		return db.getListByClubs(DOMAINNAME, nUserId, nClubId, nPage, nMaxPerPage, nAccessMode, bIncludeTag);
	}
	
	/**
	 * To list the items with same reference id.
	 * 
	 * @param nId
	 * @return
	 */
	public List getReferencedList(int nId, int nPage, int nMaxPerPage)
	{
		CommunityFavorite db = new CommunityFavorite();
		return db.getReferencedList(DOMAINNAME, nId, nPage, nMaxPerPage);
	}
	/******************* Favorite End **********************/
	
	
	/********************  Shop  **********************/	
	/**
	 * This method is used to add an shop item to database.
	 * 
	 * @param info is initial package for the item.
	 * @return If succeed, return item key id and error no is 0.
	 */
	public Result addShop(CommunityShopInfo info)
	{
		Result ret = new Result();
		CommunityShop db = new CommunityShop();
		int nKeyId = db.addItem(DOMAINNAME, info, true);
		if (nKeyId < 0)
		{
			ret.m_nErrorNo = Errors.ERROR_ADDSHOP;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "addShop", db.getLastError());		
		}
		else
		{
			ret.m_nKeyId = nKeyId;
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + info.UserID + ") adds one shop item.";
			writeToLogFile(4097, "addShop", sMsg);		
		}								
		return ret;
	}

	/**
	 * This method is used to update an shop item in database.
	 * 
	 * @param info is information package of the item to be updated.
	 * @return Result object
	 * 
	 */
	public Result updateShop(CommunityShopInfo info)
	{
		Result ret = new Result();
		CommunityShop db = new CommunityShop();
		CommunityShopInfo newInfo = db.updateItem(DOMAINNAME, info, true);
		if (newInfo == null)
		{
			ret.m_nErrorNo = Errors.ERROR_UPDATESHOP;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "updateShop", db.getLastError());
		}
		else
		{
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			String sMsg = "The user (" + info.UserID + ") update shop with id = " + 
						  info.ShopID;
			writeToLogFile(4097, "updateShop", sMsg);							
		}							
		return ret;		
	}
	
	/**
	 * This method is used to delete an item from database where its primary is passed in.
	 * 
	 * @param nUserId is user id for the item.
	 * @param nShopId is item key id (primary key).
	 * @return If succeed, return item key id and error no is 0.
	 */
	public Result deleteShop(int nUserId, int nShopId)
	{
		Result ret = new Result();
		CommunityShop db = new CommunityShop();		
		int nRet = db.deleteItem(DOMAINNAME, nShopId, nUserId, 0);
		if (nRet <= 0)
		{
			ret.m_nErrorNo = Errors.ERROR_DELETESHOP;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "deleteShop", db.getLastError());					
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + nUserId + ") delete shop with id = " + nShopId;
			writeToLogFile(4097, "deleteShop", sMsg);			
		}
		return ret;
	}
	
	/**
	 * This method is used for single Shop get from db based on ShopID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nShopId is an item key id to be query from db.
	 * @return result set for the id if found.
	 */
	public CommunityShopInfo getShop(int nUserId, int nShopId)
	{
		CommunityShop db = new CommunityShop();
		CommunityShopInfo info = db.getItem(DOMAINNAME, nShopId);
		if (info == null)
			writeToLogFile(16385, "getShop-" + nUserId, db.getLastError());
		return info;
	}
	
	/**
	 * For all the Shop get from db based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nPage is page number for the query
	 * @param nMaxPerPage is number of items for each page.
	 * @param sCategory is category.
	 * @param nAccessMode is access mode.
	 * @param nSortField sort field,default value is zero.
	 * @param bFriends is tag to indicate if show friends' items.
	 * @return a list of Shop type of object if found, otherwise return null.
	 */
	public List getShopList(int nUserId, int nPage, int nMaxPerPage, String sCategory,
			                short nAccessMode, short nSortField, boolean bFriends)
	{
		return getShopList(nUserId, nPage, nMaxPerPage, sCategory, nAccessMode,nSortField, false, bFriends);
	}
	
	/**
	 * For all the Shop get from db based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nPage is page number for the query
	 * @param nMaxPerPage is number of items for each page.
	 * @param sCategory is category.
	 * @param nAccessMode is access mode.
	 * @param nSortField sort field,default value is zero.
	 * @param bIncludeTag is tag to indicate if including tags.
	 * @param bFriends is tag to indicate if show friends' items.
	 * @return a list of Shop type of object if found, otherwise return null.
	 */
	public List getShopList(int nUserId, int nPage, int nMaxPerPage, String sCategory,
			                short nAccessMode, short nSortField, boolean bIncludeTag, boolean bFriends)
	{
		CommunityShop db = new CommunityShop();
		List ltInfo = db.getList(DOMAINNAME, nUserId, nPage, nMaxPerPage, sCategory, 
				                 nAccessMode, nSortField, bIncludeTag, bFriends);
		if (ltInfo == null)
			writeToLogFile(16385, "getShopList-"+nUserId, db.getLastError());
		return ltInfo;
	}	
	
	/**
	 * for the total number of Shop based on UserID and category set.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param sCategory is category.
	 * @param nAccessMode is access mode showing for which users created.
	 * @return total shops if found, otherwise return -1.
	 */
	public int getShopTotal(int nUserId, String sCategory, short nAccessMode)
	{
		CommunityShop db = new CommunityShop();
		return db.getTotal(DOMAINNAME, nUserId, sCategory, nAccessMode, null);			
	}
	
	/**
	 * list the shop(favorites) under these clubs with category.
	 * 
	 * @param nUserId
	 * @param nClubId
	 * @param nPage
	 * @param nMaxPerPage
	 * @param nAccessMode
	 * @param bIncludeTag
	 * @return
	 */
	public List getShopListByClub(int nUserId, int nClubId, int nPage, 
							           int nMaxPerPage, int nAccessMode, boolean bIncludeTag) {
		CommunityShop db = new CommunityShop();
		return db.getListByClubs(DOMAINNAME, nUserId, nClubId, nPage, nMaxPerPage, nAccessMode, bIncludeTag);
	}
	
	/********************  Paypal  **********************/
	
	/**
	 * for all the Paypal items list from Db.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nPage is page number for the query
	 * @param nMaxPerPage is number of items for each page.
	 * @param sSinceDate is beginning date to query.
	 * @return a list of Paypal objects if found, otherwise return null.
	 */
	public List getPaypalList(int nUserId, int nPage, int nMaxPerPage, String sSinceDate)
	{
		CommunityPaypal db = new CommunityPaypal();
		List ltInfo = db.getList(DOMAINNAME, nUserId, nPage, nMaxPerPage, sSinceDate);
		if (ltInfo == null)
			writeToLogFile(16385, "getPaypalList-"+nUserId, db.getLastError());
		return ltInfo;
	}
	
	/**
	 * for the total number of Paypal by UserId.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param sSinceDate is beginning date to query.
	 * @return total Paypal items if found, otherwise return -1.
	 */
	public int getPaypalTotal(int nUserId, String sSinceDate)
	{
		CommunityPaypal db = new CommunityPaypal();
		return db.getTotal(DOMAINNAME, nUserId, sSinceDate);
	}
	
	/********************  Blog  **********************/
	/**
	 * This method is used to add an blog item to database.
	 * 
	 * @param info is initial package for the item.
	 * @return If succeed, return item key id and error no is 0.
	 */
	public Result addBlog(CommunityBlogInfo info)
	{
		Result ret = new Result();
		CommunityBlog db = new CommunityBlog();
		int nKeyId = db.addItem(DOMAINNAME, info, true);
		if (nKeyId < 0)
		{
			ret.m_nErrorNo = Errors.ERROR_ADDBLOG;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "addBlog", db.getLastError());		
		}
		else
		{
			ret.m_nKeyId = nKeyId;
			ret.m_nErrorNo = 0;
			updateFileKeyId(info.UserID, 8, nKeyId);
			String sMsg = "The user (" + info.UserID + ") adds one blog item.";
			writeToLogFile(4097, "addBlog", sMsg);		
		}								
		return ret;
	}
	
	/**
	 * This method is used to update a blog item in database.
	 * 
	 * @param info is information package of the item to be updated.
	 * @return Result object
	 */
	public Result updateBlog(CommunityBlogInfo info)
	{
		Result ret = new Result();
		CommunityBlog db = new CommunityBlog();
		CommunityBlogInfo newInfo = db.updateItem(DOMAINNAME, info, true);
		if (newInfo == null)
		{
			ret.m_nErrorNo = Errors.ERROR_UPDATEBLOG;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "updateBlog", db.getLastError());
		}
		else
		{
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			updateFileKeyId(info.UserID, 8, newInfo.BlogID);
			String sMsg = "The user (" + info.UserID + ") update blog with id = " + 
						  info.BlogID;
			writeToLogFile(4097, "updateBlog", sMsg);							
		}							
		return ret;		
	}
	
	/**
	 * This method is used to delete an item from database where its primary key is passed in.
	 * 
	 * @param nUserId is user id for the item.
	 * @param nBlogId is item key id (primary key).
	 * @return If succeed, return item key id and error no is 0.
	 */
	public Result deleteBlog(int nUserId, int nBlogId)
	{
		Result ret = new Result();
		CommunityBlog db = new CommunityBlog();		
		int nRet = db.deleteItem(DOMAINNAME, nBlogId, nUserId, 0);
		if (nRet <= 0)
		{
			ret.m_nErrorNo = Errors.ERROR_DELETEBLOG;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "deleteBlog", db.getLastError());					
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + nUserId + ") delete blog with id = " + nBlogId;
			writeToLogFile(4097, "deleteBlog", sMsg);			
		}
		return ret;
	}
	
	/**
	 * for single Blog get from db based on BlogID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nBlogId is an item key id to be query from db.
	 * @return result set for the id if found.
	 */
	public CommunityBlogInfo getBlog(int nUserId, int nBlogId)
	{
		CommunityBlog db = new CommunityBlog();
		CommunityBlogInfo info = db.getItem(DOMAINNAME, nBlogId);
		if (info == null)
			writeToLogFile(16385, "getBlog-" + nUserId, db.getLastError());
		return info;
	}
	
	/**
	 * for all the Blog get from db based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nPage is page number for the query
	 * @param nMaxPerPage is number of items for each page.
	 * @param nAccessMode is access mode.
	 * @param nSortField sort field,default value is zero.
	 * @param bFriends is tag to indicate if show friends' items.
	 * @return a list of Blog objects if found, otherwise return null.
	 */
	public List getBlogList(int nUserId, int nPage, int nMaxPerPage, 
			                short nAccessMode, short nSortField, boolean bFriends)
	{
		return getBlogList(nUserId, nPage, nMaxPerPage, nAccessMode, nSortField, false, bFriends);
	}
	
	/**
	 * for all the Blog get from db based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nPage is page number for the query
	 * @param nMaxPerPage is number of items for each page.
	 * @param nAccessMode is access mode.
	 * @param nSortField sort field,default value is zero.
	 * @param bIncludeTag is tag to indicate if call setLabelTags interface.
	 * @param bFriends is tag to indicate if show friends' items.
	 * @return a list of Blog objects if found, otherwise return null.
	 */
	public List getBlogList(int nUserId, int nPage, int nMaxPerPage, 
							short nAccessMode, short nSortField, boolean bIncludeTag, boolean bFriends)
	{
		CommunityBlog db = new  CommunityBlog();
		List ltInfo = db.getList(DOMAINNAME, nUserId, nPage, nMaxPerPage, nAccessMode, nSortField, 
				                 bIncludeTag, bFriends);
		if (ltInfo == null)
			writeToLogFile(16385, "getBlogList-"+nUserId, db.getLastError());
		return ltInfo;
	}	
	
	/**
	 * for the total number of Blog based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nAccessMode is access mode showing for which users created.
	 * @return total blogs if found, otherwise return -1.
	 */
	public int getBlogTotal(int nUserId, short nAccessMode)
	{
		CommunityBlog db = new CommunityBlog();
		return db.getTotal(DOMAINNAME, nUserId, nAccessMode,null);			
	}	
	
	/**
	 * for all the Blog get from db based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nClubId is club id to query.
	 * @param nPage is page number for the query
	 * @param nMaxPerPage is number of items for each page.
	 * @param nAccessMode is access mode.
	 * @param bIncludeTag is tag to indicate if call setLabelTags interface.
	 * @return a list of Blog objects if found, otherwise return null.
	 */
	public List getBlogListByClub(int nUserId, int nClubId, int nPage, 
                       			  int nMaxPerPage, int nAccessMode, 
                       			  boolean bIncludeTag) {
		CommunityBlog db = new  CommunityBlog();
		return db.getListByClubs(DOMAINNAME, nUserId, nClubId, nPage, nMaxPerPage, nAccessMode, bIncludeTag);
	}
	
	/** 
	 * This method is used create an item of blog comment.
	 * @param info is blog info package; it contains all information about blog comment.
	 * @param nBlogId is blog id for the request which the comment belongs to.
	 * @return Result type object, couting key id,error no and error message.
	 */
	public Result addBlogComment(CommunityBlogInfo info, int nBlogId)
	{
		Result ret = new Result();
		info.ParentID = nBlogId;
		CommunityBlog db = new CommunityBlog();
		int nKeyId = db.addComment(DOMAINNAME, info);
		if (nKeyId <= 0)
		{
			ret.m_nErrorNo = Errors.ERROR_ADDCOMMENT;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "addComment", db.getLastError());
		}
		else
		{
			ret.m_nKeyId = nKeyId; // key Id of comment
			updateFileKeyId(info.UserID, 8, nKeyId);
			ret.m_nErrorNo = 0;
			String sMsg = "The user adds one comment item with blog id = " + info.BlogID;
			writeToLogFile(4097, "addComment", sMsg);
		}							
		return ret;
	}
	
	
	/** 
	 * This method is used get comment items for a blog id.
	 * @param nBlogId is blog id which the comments belong to.
	 * @param nPage is page number for query.
	 * @param nMaxPerPage is maximum number of comments showing for each page.
	 * @return a list of comments, the unit is object of CommunityBlogInfo class,
	 *         null if nothing is found.
	 */
	public List getBlogCommentList(int nBlogId, int nPage, int nMaxPerPage)
	{
		CommunityBlog db = new CommunityBlog();
		List ltInfo = db.getCommentList(DOMAINNAME, nBlogId, nPage, nMaxPerPage);
		if (ltInfo == null)
			writeToLogFile(16385, "getCommentList1-"+nBlogId, db.getLastError());
		return ltInfo;
	}
	
	/** get totoal of comments for a blog id.
	 * @param nBlogId is blog id which the comments belong to
	 * @return total number of comments.
	 */
	public int getBlogCommentTotal(int nBlogId)
	{
		CommunityBlog db = new CommunityBlog();
		return db.getCommentTotal(DOMAINNAME, nBlogId);
	}
	
	/**
	 * Get comment items made by a user.
	 * 
	 * @param nUserId is usr id for the query.
	 * @param nPage is page is page number for query.
	 * @param nMaxPerPage is maximum number of comments showing for each page.
	 * @return a list of comments, null if nothing is found.
	 */
	public List getCommentListByUserId(int nUserId, int nPage, int nMaxPerPage)
	{
		CommunityBlog db = new CommunityBlog();
		List ltInfo = db.getCommentListByUserId(DOMAINNAME, nUserId, nPage, nMaxPerPage);
		
		if (ltInfo == null)
			writeToLogFile(16385, "getCommentList2-" + nUserId, db.getLastError());
		return ltInfo;
	}
	
	/**
	 * Get total comments made for a blog id by a user. 
	 * 
	 * @param nUserId is user id related to commentator who made the comments for a blog object.
	 * @return total number of comments in table CommunityBlog.
	 */
	public int getCommentTotalByUserId(int nUserId)
	{
		CommunityBlog db = new CommunityBlog();
		return db.getCommentTotalByUserId(DOMAINNAME, nUserId, null);
	}
	
	/********************  Blog End **********************/	
	/********************  QA  **********************/
	/**
	 * This method is used to add an QA item to database.
	 * 
	 * @param info is initial package for the item.
	 * @return If succeed, return item key id and error no is 0.
	 */
	public Result addQA(CommunityQAInfo info)
	{
		Result ret = new Result();
		CommunityQA db = new CommunityQA();
		int nKeyId = db.addItem(DOMAINNAME, info, true);
		if (nKeyId < 0)
		{
			ret.m_nErrorNo = Errors.ERROR_ADDQA;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "addQA", db.getLastError());		
		}
		else
		{
			ret.m_nKeyId = nKeyId;
			updateFileKeyId(info.UserID, 16, nKeyId);
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + info.UserID + ") adds one QA item.";
			writeToLogFile(4097, "addQA", sMsg);		
		}								
		return ret;
	}
	
	/**
	 * This method is used to update a QA item in database.
	 * 
	 * @param info is information package of the item to be updated.
	 * @return Result object
	 */
	public Result updateQA(CommunityQAInfo info)
	{
		Result ret = new Result();
		CommunityQA db = new CommunityQA();
		CommunityQAInfo newInfo = db.updateItem(DOMAINNAME, info, true);
		if (newInfo == null)
		{
			ret.m_nErrorNo = Errors.ERROR_UPDATEQA;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "updateQA", db.getLastError());
		}
		else
		{
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			updateFileKeyId(info.UserID, 16, newInfo.QAID);
			String sMsg = "The user (" + info.UserID + ") update QA with id = " + 
						  info.QAID;
			writeToLogFile(4097, "updateQA", sMsg);							
		}							
		return ret;		
	}
	
	/**
	 * This method is used to delete an item from database where its primary key is passed in.
	 * 
	 * @param nUserId is user id for the item.
	 * @param nQAId is item key id (primary key).
	 * @return If succeed, return item key id and error no is 0.
	 */
	public Result deleteQA(int nUserId, int nQAId)
	{
		Result ret = new Result();
		CommunityQA db = new CommunityQA();		
		int nRet = db.deleteItem(DOMAINNAME, nQAId, nUserId, 0);
		if (nRet <= 0)
		{
			ret.m_nErrorNo = Errors.ERROR_DELETEQA;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "deleteQA", db.getLastError());					
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + nUserId + ") delete QA with id = " + nQAId;
			writeToLogFile(4097, "deleteQA", sMsg);			
		}
		return ret;
	}
	
	public int removeAnswer(int nUserId, int nQAId)
	{
		CommunityQA db = new CommunityQA();	
		return db.removeAnswer(DOMAINNAME, nQAId, nUserId);
	}
	
	/**
	 * for single QA get from db based on QAID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nQAId is an item key id to be query from db.
	 * @return result set for the id if found.
	 */
	public CommunityQAInfo getQA(int nUserId, int nQAId)
	{
		CommunityQA db = new CommunityQA();
		CommunityQAInfo info = db.getItem(DOMAINNAME, nQAId);
		if (info == null)
			writeToLogFile(16385, "getQA-" + nUserId + "=" + nQAId, db.getLastError());
		return info;
	}
	
	/**
	 * for all the QA get from db based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nPage is page number for the query
	 * @param nMaxPerPage is number of items for each page.
	 * @param nAccessMode is access mode.
	 * @param nSortField sort field,default value is zero.
	 * @param bFriends is tag to indicate if show friends' items.
	 * @return a list of QA objects if found, otherwise return null.
	 */
	public List getQAList(int nUserId, int nPage, int nMaxPerPage, 
    			          short nAccessMode, short nSortField, boolean bFriends)
	{
		return getQAList(nUserId, nPage, nMaxPerPage, nAccessMode, nSortField, false, bFriends);
	}
	
	/**
	 * for all the QA get from db based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nPage is page number for the query
	 * @param nMaxPerPage is number of items for each page.
	 * @param nAccessMode is access mode.
	 * @param nSortField sort field,default value is zero.
	 * @param bIncludeTag is tag to indicate if including tags.
	 * @param bFriends is tag to indicate if show friends' items.
	 * @return a list of QA objects if found, otherwise return null.
	 */
	public List getQAList(int nUserId, int nPage, int nMaxPerPage, 
    		              short nAccessMode, short nSortField, boolean bIncludeTag, boolean bFriends)
	{
		CommunityQA db = new CommunityQA();
		List ltInfo = db.getList(DOMAINNAME, nUserId, nPage, nMaxPerPage, 
				                 nAccessMode, nSortField, bIncludeTag, bFriends);
		if (ltInfo == null)
			writeToLogFile(16385, "getQAList-" + nUserId, db.getLastError());
		return ltInfo;
	}
	
	/**
	 * for the total number of QA based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nAccessMode is access mode showing for which users created.
	 * @return total QA items if found, otherwise return -1.
	 */
	public int getQATotal(int nUserId, short nAccessMode)
	{
		CommunityQA db = new CommunityQA();
		return db.getTotal(DOMAINNAME, nUserId, nAccessMode, null);			
	}
	
	
	/**
	 * list the QA(favorites) under these clubs with category.
	 * 
	 * @param nUserId
	 * @param nClubId
	 * @param nPage
	 * @param nMaxPerPage
	 * @param nAccessMode
	 * @param bIncludeTag
	 * @return
	 */
	public List getQAListByClub(int nUserId, int nClubId, int nPage, 
					            int nMaxPerPage, int nAccessMode, boolean bIncludeTag) {
		CommunityQA db = new CommunityQA();
		return db.getListByClubs(DOMAINNAME, nUserId, nClubId, nPage, nMaxPerPage, nAccessMode, bIncludeTag);
	}
	
	/** 
	 * This method is used create an item of QA answer.
	 * 
	 * @param info is QA info package; it contains all information about QA answer.
	 * @param nQAId is QA id for the request which the comment belongs to.
	 * @return Result type object, couting key id,error no and error message.
	 */
	public Result addQAAnswer(CommunityQAInfo info, int nQAId)
	{
		Result ret = new Result();
		info.ParentID = nQAId;
		CommunityQA db = new CommunityQA();
		int nKeyId = db.addAnswer(DOMAINNAME, info);
		if (nKeyId <= 0)
		{
			ret.m_nErrorNo = 1059;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "addQA", db.getLastError());
		}
		else
		{
			ret.m_nKeyId = nKeyId; // key Id of comment
			updateFileKeyId(info.UserID, 16, nKeyId);
			ret.m_nErrorNo = 0;
			String sMsg = "The user adds one comment item with QA id = " + info.QAID;
			writeToLogFile(4097, "addQA", sMsg);
		}							
		return ret;
	}
	
	
	/**
	 * This method is used get QA items for a Answer id.
	 * 
	 * @param nQAId is QA id which the QA belong to.
	 * @param nPage is page number for query.
	 * @param nMaxPerPage is maximum number of QA showing for each page.
	 * @return a list of QA, the unit is object of CommunityQAInfo class,
	 *         null if nothing is found.
	 */
	public List getQAAnswerList(int nQAId, int nPage, int nMaxPerPage)
	{
		CommunityQA db = new CommunityQA();
		List ltInfo = db.getAnswerList(DOMAINNAME, nQAId, nPage, nMaxPerPage);
		if (ltInfo == null)
			writeToLogFile(16385, "getAnswerList1-"+nQAId, db.getLastError());
		return ltInfo;
	}
	
	/**
	 * get total of answer comments for a QA id.
	 * 
	 * @param nQAId is QA id which the comments belong to
	 * @return total number of comments.
	 */
	public int getQAAnswerTotal(int nQAId)
	{
		CommunityQA db = new CommunityQA();
		return db.getAnswerTotal(DOMAINNAME, nQAId);
	}
	
	
	/**
	 * get QA items for a User id.
	 * 
	 * @param nUserId is user id which belong to commentator.
	 * @param nPage is page number for query.
	 * @param nMaxPerPage is maximum number of QA showing for each page.
	 * @return a list of QA, the unit is object of CommunityQA class,
	 *         null if nothing is found.
	 */
	public List getQAAnswerListByUserId(int nUserId, int nPage, int nMaxPerPage)
	{
		CommunityQA db = new CommunityQA();
		List ltInfo = db.getAnswerListByUserId(DOMAINNAME, nUserId, nPage, nMaxPerPage);
		if (ltInfo == null)
			writeToLogFile(16385, "getAnswerList2-"+nUserId, db.getLastError());
		return ltInfo;
		
	}
	
	/**
	 * Get total QA made for a id by a user. 
	 * 
	 * @param nUserId is user id related to commentator who made the QA for a QA id.
	 * @return total number of QAs in table CommunityQA.
	 */
	public int getQAAnswerTotalByUserId(int nUserId)
	{
		CommunityQA db = new CommunityQA();
		return db.getAnswerTotalByUserId(DOMAINNAME, nUserId, null);	
	}
	
	/********************  QA End **********************/
	/********************  Quiz  **********************/
	
	/**
	 * This method is used to add a quiz to database.
	 * 
	 * @param info is initial package for the item.
	 * @return If succeed, return item key id and error no is 0.
	 */
	public Result addQuiz(CommunityQuizInfo info)
	{
		Result ret = new Result();
		CommunityQuiz db = new CommunityQuiz();
		int nKeyId = db.addItem(DOMAINNAME, info, true);
		if (nKeyId < 0)
		{
			ret.m_nErrorNo = 1051;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "addQuiz", db.getLastError());		
		}
		else
		{
			ret.m_nKeyId = nKeyId;
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + info.UserID + ") adds one quiz item.";
			writeToLogFile(4097, "addQuiz", sMsg);		
		}								
		return ret;
	}
	
	
	/**
	 * This method is used to update a quiz in database.
	 * 
	 * @param info is information package of the item to be updated.
	 * @return Result object
	 */
	public Result updateQuiz(CommunityQuizInfo info)
	{
		Result ret = new Result();
		CommunityQuiz db = new CommunityQuiz();
		CommunityQuizInfo newInfo = db.updateItem(DOMAINNAME, info, true);
		if (newInfo == null)
		{
			ret.m_nErrorNo = 1055;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "updateQuiz", db.getLastError());
		}
		else
		{
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			String sMsg = "The user (" + info.UserID + ") update Quiz with id = " + 
						  info.QuizID;
			writeToLogFile(4097, "updateQuiz", sMsg);							
		}							
		return ret;		
	}
	
	
	/**
	 * This method is used to delete a quiz from database where its primary id is passed in.
	 * 
	 * @param nUserId is user id for the item.
	 * @param nQuizId is item key id (primary key).
	 * @return If succeed, return item key id and error no is 0.
	 */
	public Result deleteQuiz(int nUserId, int nQuizId)
	{
		Result ret = new Result();
		CommunityQuiz db = new CommunityQuiz();		
		int nRet = db.deleteItem(DOMAINNAME, nQuizId, nUserId, 0);
		if (nRet <= 0)
		{
			ret.m_nErrorNo = 1057;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "deleteQuiz", db.getLastError());					
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + nUserId + ") delete Quiz with id = " + nQuizId;
			writeToLogFile(4097, "deleteQuiz", sMsg);			
		}
		return ret;
	}
	
	
	/**
	 * for single quiz get from db based on primary key.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nQuizId is an item key id to be query from db.
	 * @return result set for the id if found.
	 */
	public CommunityQuizInfo getQuiz(int nUserId, int nQuizId)
	{
		CommunityQuiz db = new CommunityQuiz();
		CommunityQuizInfo info = db.getItem(DOMAINNAME, nQuizId);
		if (info == null)
			writeToLogFile(16385, "getQuiz-" + nUserId, db.getLastError());
		return info;
	}
	
	
	/**
	 * for all the quiz get from db based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nPage is page number for the query
	 * @param nMaxPerPage is number of items for each page.
	 * @param nAccessMode is access mode.
	 * @param nSortField sort field,default value is zero.
	 * @param bFriends is tag to indicate if show friends' items.
	 * @return a list of quizzes objects if found, otherwise return null.
	 */
	public List getQuizList(int nUserId, int nPage, int nMaxPerPage, 
    			          short nAccessMode, short nSortField, boolean bFriends)
	{
		return getQuizList(nUserId, nPage, nMaxPerPage, nAccessMode, nSortField, false, bFriends);
	}
	
	
	/**
	 * for all the Quizzes get from db based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nPage is page number for the query
	 * @param nMaxPerPage is number of items for each page.
	 * @param nAccessMode is access mode.
	 * @param nSortField sort field,default value is zero.
	 * @param bIncludeTag is tag to indicate if including tags.
	 * @param bFriends is tag to indicate if show friends' items.
	 * @return a list of Quizzes objects if found, otherwise return null.
	 */
	public List getQuizList(int nUserId, int nPage, int nMaxPerPage, 
    		              short nAccessMode, short nSortField, boolean bIncludeTag, boolean bFriends)
	{
		CommunityQuiz db = new CommunityQuiz();
		List ltInfo = db.getList(DOMAINNAME, nUserId, nPage, nMaxPerPage, 
				                 nAccessMode, nSortField, bIncludeTag, bFriends);
		if (ltInfo == null)
			writeToLogFile(16385, "getQuizList-" + nUserId, db.getLastError());
		return ltInfo;
	}
	
	/**
	 * for the total number of quizzes based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nAccessMode is access mode showing for which users created.
	 * @return total quizzes if found, otherwise return -1.
	 */
	public int getQuizTotal(int nUserId, short nAccessMode)
	{
		CommunityQuiz db = new CommunityQuiz();
		return db.getTotal(DOMAINNAME, nUserId, nAccessMode, null);			
	}
	
	
	/**
	 * list the quizzes(favorites) under these clubs with category.
	 * 
	 * @param nUserId
	 * @param nClubId
	 * @param nPage
	 * @param nMaxPerPage
	 * @param nAccessMode
	 * @param bIncludeTag
	 * @return a list of quizzes info. 
	 */
	public List getQuizListByClub(int nUserId, int nClubId, int nPage, 
					            int nMaxPerPage, int nAccessMode, boolean bIncludeTag) {
		CommunityQuiz db = new CommunityQuiz();
		return db.getListByClubs(DOMAINNAME, nUserId, nClubId, nPage, nMaxPerPage, nAccessMode, bIncludeTag);
	}
	
	
	/********************  Quiz Questions  **********************/	
	/**
	 * This method is used to add quiz questions to database.
	 * 
	 * @param info is initial package for the item.
	 * @return If succeed, return item key id and error no is 0.
	 */
	public Result addQuizQuestion(CommunityQuizQuestionInfo info)
	{
		Result ret = new Result();
		CommunityQuizQuestion db = new CommunityQuizQuestion();
		int nKeyId = db.addItem(DOMAINNAME, info, true);
		if (nKeyId < 0)
		{
			ret.m_nErrorNo = 1051;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "addQuizQuestion", db.getLastError());		
		}
		else
		{
			ret.m_nKeyId = nKeyId;
			ret.m_nErrorNo = 0;
			String sMsg = "A quiz question is added  (" + info.QuizID + "," + nKeyId;
			writeToLogFile(4097, "addQuizQuestion", sMsg);		
		}								
		return ret;
	}
	
	
	/**
	 * For a single quiz question, update the item by a new content sent in.
	 * 
	 * @param info a whole class of question details.
	 * @return
	 */
	public Result updateQuizQuestion(CommunityQuizQuestionInfo info)
	{
		Result ret = new Result();
		CommunityQuizQuestion db = new CommunityQuizQuestion();
		CommunityQuizQuestionInfo newInfo = db.updateItem(DOMAINNAME, info, true);
		if (newInfo == null)
		{
			ret.m_nErrorNo = 1055;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "updateQuizQuestion", db.getLastError());
		}
		else
		{
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			String sMsg = "The quiz question is updateed (" + info.QuizID + "," + newInfo.QuestionID;
			writeToLogFile(4097, "updateQuizQuestion", sMsg);										
		}							
		return ret;			
	}
	
	/**
	 * For a single quiz question,delete it by question id.
	 * 
	 * @param nQuestionId
	 * @return
	 */
	public Result deleteQuizQuestion(int nQuestionId)
	{
		Result ret = new Result();
		CommunityQuizQuestion db = new CommunityQuizQuestion();		
		int nRet = db.deleteItem(DOMAINNAME, nQuestionId, -1); //-1, without constrains
		if (nRet <= 0)
		{
			ret.m_nErrorNo = 1057;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "deleteQuizQuestion", db.getLastError());					
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The quiz question is delete (" + nQuestionId + ")";
			writeToLogFile(4097, "deleteQuizQuestion", sMsg);			
		}
		return ret;
	}
	
	
	/**
	 * Get a single item of question by id.
	 * 
	 * @param nQuestionId
	 * @return
	 */
	public CommunityQuizQuestionInfo getQuizQuestion(int nQuestionId)
	{
		CommunityQuizQuestion db = new CommunityQuizQuestion();
		CommunityQuizQuestionInfo info = db.getItem(DOMAINNAME, nQuestionId);
		if (info == null) 
		{
			writeToLogFile(16385, "getQuizQuestion-" + nQuestionId, db.getLastError());
		}
		return info;
	}
	
	/**
	 * 
	 * @param nUserId is id for an user.
	 * @param nAnonymous is to indicating if an anonymous user wants to read public Quizzes.
	 * @param nSearchMode is 0, for searching from top rating Quizzes.
	 * @param sSearchTag is searching key word (Health).
	 * @return CommunityQuizInfo result set for one randomly chosen object obtained from top rating Quizzes.
	 */
	public CommunityQuizInfo getRandomQuiz(int nUserId, int nAnonymous, int nSearchMode, String sSearchTag)
	{
		CommunityQuiz db = new CommunityQuiz();
		List ltQuiz = db.getFindList(DOMAINNAME, nUserId, nAnonymous, nSearchMode, sSearchTag);
		
		if ( ltQuiz == null || ltQuiz.size() == 0 )
			return null;
		
		double minima = 0;
		double maxima = ltQuiz.size() - 1;		
		
		int nIndex = (int) ((maxima - minima) * Math.random() + 0.5);
		return (CommunityQuizInfo)ltQuiz.get(nIndex);		
	}
	
	
	/********************  Quiz votes **********************/
	/**
	 * This method is used to clean poll votes by quiz id.
	 * 
	 * @param nId
	 */
	public boolean cleanVotes(int nId)
	{
		CommunityQuiz db = new CommunityQuiz();
		return db.cleanVotes(DOMAINNAME, nId);	
	}
	
	/********************  Quiz questions  **********************/
	
	/**
	 * get documents of quiz questions.
	 * 
	 * @param nUserId is an user id.
	 * @param nQuizId is quiz id for getting quiz questions.
	 * @param nPage 
	 * @param nMaxPerPage
	 * @return return a list of questions as infomodel package form.
	 */
	public List getQuizQuestionList(int nUserId, int nQuizId, int nPage, int nMaxPerPage)
	{
		CommunityQuizQuestion db = new CommunityQuizQuestion();
		return db.getList(DOMAINNAME, nQuizId, nPage, nMaxPerPage);
	}
	
	
	/**
	 * get counts for all the questions. 
	 * 
	 * @param nQuizId is id for given quiz.
	 * @return 
	 */
	public int getQuizQuestionTotal(int nQuizId)
	{
		CommunityQuizQuestion db = new CommunityQuizQuestion();
		return db.getTotal(DOMAINNAME, nQuizId, null);
	}
	
	/**
	 * get summary documents for quiz questions.
	 * 
	 * @param nQuizId
	 * @return a list of CommunityQuizQuestionInfo objects contained  question, 
	 * 		   voted number and votespercentage(as reference) etc. 
	 */
	public List getQuizQuestionSummary(int nQuizId)
	{
		CommunityQuizQuestion db = new CommunityQuizQuestion();
		return db.getSummaryList(DOMAINNAME, nQuizId);
	}
	
	
	/********************  Quiz end  **********************/
	
	/********************  Track  **********************/
	/**
	 * This method is used to add an track object to db.
	 * 
	 * @param info is info package for the track.
	 * @return
	 */
	public Result addTrack(CommunityTrackInfo info)
	{
		Result ret = new Result();
		CommunityTrack db = new CommunityTrack();
		int nKeyId = db.addItem(DOMAINNAME, info, true);
		if (nKeyId < 0)
		{
			ret.m_nErrorNo = 1051;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "addTrack", db.getLastError());		
		}
		else
		{
			ret.m_nKeyId = nKeyId;
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + info.UserID + ") adds one track item.";
			writeToLogFile(4097, "addTrack", sMsg);		
		}								
		return ret;
	}
	
	
	/**
	 * To update track, it use a new info package to update.
	 * 
	 * @param info a info package of the track.
	 * @return
	 */
	public Result updateTrack(CommunityTrackInfo info)
	{
		Result ret = new Result();
		CommunityTrack db = new CommunityTrack();
		CommunityTrackInfo newInfo = db.updateItem(DOMAINNAME, info, true);
		if (newInfo == null)
		{
			ret.m_nErrorNo = 1055;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "updateTrack", db.getLastError());
		}
		else
		{
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			String sMsg = "The user (" + info.UserID + ") update Track with id = " + 
						  info.TrackID;
			writeToLogFile(4097, "updateQuiz", sMsg);							
		}							
		return ret;		
	}
	
	/**
	 * To remove a track.
	 * 
	 * @param nUserId is user id requesting.
	 * @param nTrackId is id of a desired track.
	 * @return
	 */
	public Result deleteTrack(int nUserId, int nTrackId)
	{
		Result ret = new Result();
		CommunityTrack db = new CommunityTrack();		
		int nRet = db.deleteItem(DOMAINNAME, nTrackId, nUserId, 0);
		if (nRet <= 0)
		{
			ret.m_nErrorNo = 1057;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "deleteTrack", db.getLastError());					
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + nUserId + ") delete Track with id = " + nTrackId;
			writeToLogFile(4097, "deleteTrack", sMsg);			
		}
		return ret;		
	}
	
	/**
	 * To get track by its id from database.
	 * 
	 * @param nUserId is id of the user requesting.
	 * @param nTrackId is is track id that is in database.
	 * @return
	 */
	public CommunityTrackInfo getTrack(int nUserId, int nTrackId)
	{
		CommunityTrack db = new CommunityTrack();
		CommunityTrackInfo info = db.getItem(DOMAINNAME, nTrackId);
		if (info == null)
			writeToLogFile(16385, "getTrack-" + nUserId, db.getLastError());
		return info;		
	}
	
	
	/**
	 * To get tracks by UserId from db.
	 * 
	 * @param nUserId is user id requesting.
	 * @param nPage is page number for the query.
	 * @param nMaxPerPage is number of tracks for each page.
	 * @param nAccessMode is access mode.
	 * @param nSortField sort field,default value is zero.
	 * @param bFriends is tag to indicate if show friends' items.
	 * @return a list of tracks, null for no data retrieved.
	 */
	public List getTrackList(int nUserId, int nPage, int nMaxPerPage, 
							 short nAccessMode, short nSortField, boolean bFriends)
	{
		return getTrackList(nUserId, nPage, nMaxPerPage, nAccessMode, nSortField, false, bFriends);
	}
	
	
	/**
	 * To get tracks by UserId from db.
	 * 
	 * @param nUserId is user id requesting.
	 * @param nPage is page number for the query.
	 * @param nMaxPerPage is number of tracks for each page.
	 * @param nAccessMode is access mode.
	 * @param nSortField is sort field for query, most recently, most rated and alphabet.
	 * @param bIncludeTag is optional, false for not setting labels, true for setting labels.
	 * @param bFriends is for getting friend's track.
	 * @return a list of objects as infomodel packages.
	 */
	public List getTrackList(int nUserId, int nPage, int nMaxPerPage, 
							short nAccessMode, short nSortField, boolean bIncludeTag, boolean bFriends)
	{
		CommunityTrack db = new CommunityTrack();
		List ltInfo = db.getList(DOMAINNAME, nUserId, nPage, nMaxPerPage, 
				                 nAccessMode, nSortField, bIncludeTag, bFriends);
		
		if (ltInfo == null)
			writeToLogFile(16385, "getTrackList-" + nUserId, db.getLastError());
		return ltInfo;		
	}
	
	/**
	 * for the total number of tracks based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nAccessMode is access mode showing for which users created.
	 * @return total tracks if found, otherwise return -1.
	 */
	public int getTrackTotal(int nUserId, short nAccessMode)
	{
		CommunityTrack db = new CommunityTrack();
		return db.getTotal(DOMAINNAME, nUserId, nAccessMode, null);			
	}	
	
	public List getTrackListByClub(int nUserId, int nClubId, int nPage, 
			int nMaxPerPage, int nAccessMode, boolean bIncludeTag)
	{
		CommunityTrack db = new CommunityTrack();
		return db.getListByClubs(DOMAINNAME, nUserId, nClubId, nPage, nMaxPerPage, nAccessMode, bIncludeTag);			
	}		
	
	/********************  Track Events  **********************/
	/**
	 * This method is used to add an new track item to db.
	 * 
	 * @param info is info package for the track.
	 * @return
	 */
	public Result addTrackEvent(CommunityTrackEventInfo info)
	{
		Result ret = new Result();
		CommunityTrackEvent db = new CommunityTrackEvent();
		int nKeyId = db.addItem(DOMAINNAME, info, true);
		if (nKeyId < 0)
		{
			ret.m_nErrorNo = 1051;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "addTrackEvent", db.getLastError());		
		}
		else
		{
			ret.m_nKeyId = nKeyId;
			ret.m_nErrorNo = 0;
			String sMsg = "The track (" + info.EventID + ") adds one event item.";
			writeToLogFile(4097, "addTrackEvent", sMsg);		
		}								
		return ret;
	}
	
	
	/**
	 * To update a track event.
	 * 
	 * @param info is event info in a package.
	 * @return the action result represented by Result.
	 */
	public Result updateTrackEvent(CommunityTrackEventInfo info)
	{
		Result ret = new Result();
		CommunityTrackEvent db = new CommunityTrackEvent();
		CommunityTrackEventInfo newInfo = db.updateItem(DOMAINNAME, info, true);
		if (newInfo == null)
		{
			ret.m_nErrorNo = 1055;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "updateTrackEvent", db.getLastError());
		}
		else
		{
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			String sMsg = "The track (" + info.EventID + ") update track event with id = " + 
						  info.EventID;
			writeToLogFile(4097, "updateEvent", sMsg);							
		}							
		return ret;				
	}
	
	
	/**
	 * Delete a track event from database.
	 * 
	 * @param nEventId is event id.
	 * @param nTrackId is track id.
	 * @return
	 */
	public Result deleteTrackEvent(int nEventId, int nTrackId)
	{
		Result ret = new Result();
		CommunityTrackEvent db = new CommunityTrackEvent();		
		int nRet = db.deleteItem(DOMAINNAME, nEventId, nTrackId);
		if (nRet <= 0)
		{
			ret.m_nErrorNo = 1057;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "deleteTrackEvent", db.getLastError());					
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The Event (" + nEventId + ") delete Track with TrackId = " + nTrackId;
			writeToLogFile(4097, "deleteTrackEvent", sMsg);			
		}
		return ret;				
	}
	
	
	/**
	 * Get a track event by id.
	 * 
	 * @param nUserId is user id requesting.
	 * @param nEventId is event id.
	 * @return a info package containing full info.
	 */
	public CommunityTrackEventInfo getTrackEvent(int nUserId, int nEventId)
	{
		CommunityTrackEvent db = new CommunityTrackEvent();
		CommunityTrackEventInfo info = db.getItem(DOMAINNAME, nEventId);
		if (info == null)
			writeToLogFile(16385, "getTrackEvent-" + nEventId, db.getLastError());
		return info;				
	}
	
	
	/**
	 * To get a list of events based on a given trackId and sort the events in descending order
	 * ,so that most recently added events are firstly shown as a new version chart style. 
	 * 
	 * @param nTrackId is track id.
	 * @param nPage is page number for the query.
	 * @param nMaxPerPage is the number of items for each page.
	 * @return a list of events.
	 */
	public List getTrackEventList(int nTrackId, int nPage, int nMaxPerPage, short nNewFile)
	{
		CommunityTrackEvent db = new CommunityTrackEvent();
		return db.getListRange(DOMAINNAME, nTrackId, 0, nPage, nMaxPerPage, (short)7, nNewFile);
	}
	
	
	/**
	 * To get a list of events based on a given trackId and sort the events by date range.
	 * So,the events can be selected based on begin date and end date. 
	 * 
	 * @param nTrackId is track id for the type from database.
	 * @param nPage is page number for the query.
	 * @param nMaxPerPage is the number of items for each page.
	 * @param nRangeId is to indicate which range should be applied.
	 * @return a list of events.
	 */
	public List getTrackEventListRange(int nTrackId, int nPage, int nMaxPerPage, short nRangeId, short nNewFile)
	{
		CommunityTrackEvent db = new CommunityTrackEvent();
		return db.getListRange(DOMAINNAME, nTrackId, 0, nPage, nMaxPerPage, nRangeId, nNewFile);
	}
	
	
	/**
	 * Get the event summary based on required track id. 
	 * 
	 * @param nTrackId
	 * @return
	 */
	public int getTrackEventTotal(int nTrackId)
	{
		CommunityTrackEvent db = new CommunityTrackEvent();
		return db.getTotal(DOMAINNAME, nTrackId, null);
	}
	
	/********************  Track Content details end  **********************/
	
	/********************  Message  **********************/
	/**
	 * This method is used to add an message item to database. 
	 * (an user sends message to another user. it will be inserted in Message table)
	 * 
	 * @param info is info package for the item.
	 * @return If succeed, return item key id and error no is 0.
	 */
	public Result sendMessage(CommunityMessageInfo info)
	{
		Result ret = new Result();
		CommunityMessage db = new CommunityMessage();		
		info.MessageID = -1;
		int nRet = db.addItem(DOMAINNAME, info, true);
		if (nRet < 0)
		{
			ret.m_nErrorNo = Errors.ERROR_ADDMESSAGE;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "sendMessage", db.getLastError());		
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + info.SendUserID + ") send a message to the user (" + 
						   info.ReceiveUserID + ")"; 
			writeToLogFile(4097, "sendMessage", sMsg);		
		}								
		return ret;
	}
	
	
	/**
	 * This method is used to read a message via its id.
	 * @param nUserID is used to specify a user id.
	 * @param nMessageID is message id that the user want to read.
	 */
	public void readMessage(int nUserID, int nMessageID)
	{
		CommunityMessage db = new CommunityMessage();
		db.readMessage(DOMAINNAME, nUserID, nMessageID);
	}
	
	
	/**
	 * This method is used to update an message item in database (status flag).
	 * 
	 * @param info is information object containing information.
	 * @return Result object
	 */
	public Result updateMessage(CommunityMessageInfo info)
	{
		Result ret = new Result();
		CommunityMessage db = new CommunityMessage();
		CommunityMessageInfo newInfo = db.updateItem(DOMAINNAME, info, false);
		if (newInfo == null)
		{
			ret.m_nErrorNo = Errors.ERROR_UPDATEMESSAGE;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "updateMessage", db.getLastError());
		}
		else
		{
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			String sMsg = "The user (" + info.ReceiveUserID + ") update message with id = " + 
						  info.MessageID;
			writeToLogFile(4097, "updateMessage", sMsg);							
		}							
		return ret;
	}
	
	/**
	 * This method is used to delete an item from database where its primary is passed in.
	 * 
	 * @param nUserId is user id for the item.
	 * @param nMessageId is item key id (primary key).
	 * @return If succeed, return item key id and error no is 0.
	 */
	public Result deleteMessage(int nUserId, int nMessageId)
	{
		Result ret = new Result();
		CommunityMessage db = new CommunityMessage();		
		int nRet = db.deleteItem(DOMAINNAME, nMessageId, nUserId);
		if (nRet <= 0)
		{
			ret.m_nErrorNo = Errors.ERROR_DELETEMESSAGE;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "deleteMessage", db.getLastError());					
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + nUserId + ") delete message with id = " + nMessageId;
			writeToLogFile(4097, "deleteMessage", sMsg);			
		}
		return ret;
	}
	
	/**
	 * for single message get from db based on MessageID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nMessageId is an item key id to be query from db.
	 * @return result set for the id if found.
	 */
	public CommunityMessageInfo getMessage(int nUserId, int nMessageId)
	{
		CommunityMessage db = new CommunityMessage();
		CommunityMessageInfo info = db.getItem(DOMAINNAME, nMessageId);
		if (info == null)
			writeToLogFile(16385, "getMG-" + nUserId, db.getLastError());
		return info;			
	}
	
	/**
	 * for all the messages get from db.
	 * 
	 * @param nPage is page number for the query
	 * @param nMaxPerPage is number of items for each page.
	 * @return a list of message objects if found, otherwise return null.
	 */
	public List getMessageList(int nUserId, int nPage, int nMaxPerPage, 
			                   String sCategory)
	{
		return getMessageList(nUserId, nPage, nMaxPerPage, sCategory, (short)1);
	}
	
	/**
	 * for all the messages get from db.
	 * @param nPage is page number for the query
	 * @param nMaxPerPage is number of items for each page.
	 * @param nReadFlag to query unread or all messages
	 * @return a list of things objects if found, otherwise return null.
	 */
	public List getMessageList(int nUserId, int nPage, int nMaxPerPage, 
            				   String sCategory, short nReadFlag)
	{
		CommunityMessage db = new CommunityMessage();
		List ltInfo = db.getList(DOMAINNAME, nUserId, nPage, nMaxPerPage, sCategory, nReadFlag);
		if (ltInfo == null)
			writeToLogFile(16385, "getMGList-" + nUserId, db.getLastError());
		return ltInfo;				
	}
	
	/**
	 * for the total number of messages in db.
	 * 
	 * @return total messages if found, otherwise return -1.
	 */
	public int getMessageTotal(int nUserId)
	{
		CommunityMessage db = new CommunityMessage();
		return db.getReceivedTotal(DOMAINNAME, nUserId, null);			
	}	
	
	/**
	 * This method is called to clean up a message.
	 * @param nReceiveUserID is to specify the receiving user id.
	 * @param sCategory is to specify message type.
	 * @param nExpiredDays is to specify expiring days.
	 * @return
	 */
	public int cleanMssage(int nReceiveUserID, String sCategory, int nExpiredDays) {
		CommunityMessage db = new CommunityMessage();
		return db.cleanMessage(DOMAINNAME, nReceiveUserID, sCategory, nExpiredDays);
	}
	
	/********************  View  **********************/	
	
	/**
	 * This method is used to add 1 view count.
	 * 
	 * @param nTableType
	 * @param nKeyId
	 * @return
	 */
	public int addViewCount(short nTableType, int nKeyId)
	{
		CommunityActionCount db = new CommunityActionCount();
		return db.addCount(DOMAINNAME, nTableType, (short)2, nKeyId);
	}
	
	/**
	 * Get view count.
	 * 
	 * @param nTableType
	 * @param nKeyId
	 * @return
	 */
	public int getViewCount(short nTableType, int nKeyId)
	{
		CommunityActionCount db = new CommunityActionCount();
		return db.getCount(DOMAINNAME, nTableType, (short)2, nKeyId); 
	}
	
	/********************  Reference  **********************/
	/**
	 * This method is used to set ReferenceID.
	 * For Shop,Blog, QA, there are similar fields and interface.
	 * Favorite -->Reference
	 * Shop -->Saved
	 * Blog -->Comment
	 * QA -->Answer
	 * 
	 * @param nTableType is to specify table type.
	 * @param nKeyId is to specify origin id.
	 * @param nReferenceId is to specify  desc id.
	 * @return
	 */
	public boolean setReferenceId(short nTableType, int nKeyId, int nReferenceId)
	{
		if (nTableType == 1)
		{
			CommunityFavorite db = new CommunityFavorite();
			return db.setReferenceID(DOMAINNAME, nKeyId, nReferenceId);
		}
		else if (nTableType == 2)
		{
			CommunityShop db = new CommunityShop();
			return db.setReferenceID(DOMAINNAME, nKeyId, nReferenceId);
		}
		else if (nTableType == 3)
		{
			CommunityBlog db = new CommunityBlog();
			return db.setReferenceID(DOMAINNAME, nKeyId, nReferenceId);
		}	
		else if (nTableType == 4)
		{
			CommunityQA db = new CommunityQA();
			return db.setReferenceID(DOMAINNAME, nKeyId, nReferenceId);
		}	
		else if (nTableType == 16)
		{
			CommunityQuiz db = new CommunityQuiz();
			return db.setReferenceID(DOMAINNAME, nKeyId, nReferenceId);
		}
			
		return false;
	}
	
	/**
	 * get the number that references the item of which the 
	 * nKeyId is referenced.
	 * 
	 * @param nTableType is type of table.
	 * @param nKeyId is id of the table item.
	 * @return
	 */
	public int getSavedCount(short nTableType, int nKeyId)
	{
		if (nTableType == 1)
			return new CommunityFavorite().getSavedCount(DOMAINNAME, nKeyId);
		else if (nTableType == 2)
			return new CommunityShop().getSavedCount(DOMAINNAME, nKeyId);
		else if (nTableType == 3)
			return new CommunityBlog().getSavedCount(DOMAINNAME, nKeyId);
		else if (nTableType == 4)
			return new CommunityQA().getSavedCount(DOMAINNAME, nKeyId);
		return 0;
	}	
	
	/**
	 * get the list of items that reference the item of which the 
	 * nKeyId is referenced.
	 * 
	 * @param nTableType is type of table.
	 * @param nKeyId is id of the table item.
	 * @return
	 */
	public List getSavedList(short nTableType, int nKeyId)
	{
		if (nTableType == 1)
		{
			CommunityFavorite db = new CommunityFavorite();
			return db.getSavedList(DOMAINNAME, nKeyId);
		}
		else if (nTableType == 2)
		{
			CommunityShop db = new CommunityShop();
			return db.getSavedList(DOMAINNAME, nKeyId);
		}
		else if (nTableType == 3)
		{
			CommunityBlog db = new CommunityBlog();
			return db.getSavedList(DOMAINNAME, nKeyId);
		}	
		else if (nTableType == 4)
		{
			CommunityQA db = new CommunityQA();
			return db.getSavedList(DOMAINNAME, nKeyId);
		}	
		
		return null;
	}	
	
	/********************  Tag search  **********************/	
	/************* List by Tag Order by Total Use Desc **************/
	/**
	 * This method  is used to get list of TagInfo in accordance with
	 * tag's total use order desc.
	 * 
	 * @param nUserId is user id.
	 * @param nTableType is table type.
	 * @param nKeyId is unique id of the tag.
	 * @param nAccessMode is access mode.
	 * @param nPage is page number, starting from 0.
	 * @param nMaxPerPage is maximum number of items per page.  
	 * @return a list of TagInfo objects if found, otherwise
	 * 		   null.
	 */
	public List getTagListByMostCount(int nUserId, short nTableType, int nKeyId, 
			                          int nPage, int nMaxPerPage, int nAccessMode)
	{
		CommunityTag db = new CommunityTag();
		return db.getListByMostCount(DOMAINNAME, nPage, nMaxPerPage, 
				                            nUserId, nTableType, nKeyId, nAccessMode);
	}
	
	/*********** List by Tag Order by Name Asc/Desc ***********/	
	/**
	 * This method  is used to get list of Tags by name.
	 * 
	 * @param sName is tag name.
	 * @param nUserId is user id.
	 * @param nTableType is table type.
	 * @param nPage is page number, starting from 0.
	 * @param nMaxPerPage is maximum number of items per page.
	 * @param nAccessMode is access mode.
	 * @param nClubId is clubId for Grouping.
	 * @param nViewerId is used for detecting if it contains "myclub tag".
	 * 
	 * @return a list of TagInfo objects if found, otherwise
	 * 		   null.
	 */
	public List getTagListByName(String sName, int nUserId, 
			                     short nTableType, int nPage, 
			                     int nMaxPerPage, int nAccessMode,
			                     int nClubId, int nViewerId)
	{
		CommunityTag db = new CommunityTag();
		return db.getListByName(DOMAINNAME, nPage, nMaxPerPage, sName, nUserId, 
									  nTableType, nAccessMode, nClubId, nViewerId);
	}
	/********************  Tag search end  **********************/
	
	/**
	 * This method is used to get general information for user.
	 * @param nAutoId is a randomly generated number.
	 * @param nUserId is user id for querying user information.
	 * @param sSinceDate 
	 * 
	 * @return the message text.
	 */
	public static String getUserMessage(int nAutoId, int nUserId, String sSinceDate, boolean bPromotion) {
		CommunityUser db = new CommunityUser();
		return db.getMemberMessage(DOMAINNAME, nAutoId, nUserId, sSinceDate, bPromotion);
	}
	
	/**
	 * This method is used to get general information for admin.
	 * @param sSinceDate
	 * 
	 * @return Result if success type is String.
	 */
	public static String getAdminMessage(String sSinceDate) {
		CommunityUser db = new CommunityUser();
		return db.getAdminMessage(DOMAINNAME, sSinceDate);
	}
	
	/**
	 * add a personal page element into the database.

	 * @return
	 */	
	public Result addPersonalPageElement(CommunityPersonalPageElementInfo info)
	{
		Result ret = new Result();
		CommunityPersonalPageElement db = new CommunityPersonalPageElement();		
		int nKeyId = db.addItem(DOMAINNAME, info, true);
		if (nKeyId < 0)
		{
			ret.m_nErrorNo = Errors.ERROR_ADDPERSONALPAGE;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "addPageElement", db.getLastError());		
		}
		else
		{
			ret.m_nKeyId = nKeyId;
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + info.UserID + ") adds the personal page.";
			writeToLogFile(4097, "addPageElement", sMsg);		
		}								
		return ret;
	}
	
	/**
	 * update a personal page element in the database.

	 * @return
	 */	
	public Result updatePersonalPageElement(CommunityPersonalPageElementInfo info)
	{
		Result ret = new Result();
		CommunityPersonalPageElement db = new CommunityPersonalPageElement();
		CommunityPersonalPageElementInfo newInfo = db.updateItem(DOMAINNAME, info, false);
		if (newInfo == null)
		{
			ret.m_nErrorNo = Errors.ERROR_UPDATEPERSONALPAGE;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "updatePageElement", db.getLastError());
		}
		else
		{
			ret.m_nKeyId = info.PageElementID;
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			String sMsg = "The user (" + info.UserID + ") update personal page element with id = " + 
						  info.PageElementID;
			writeToLogFile(4097, "updatePageElement", sMsg);							
		}
		return ret;		
	}
	
	/**
	 * get a personal page element in the database.

	 * @return
	 */	
	public String getHTMLElement(int nUserId, int nHtmlElementId, short nShowCode, int nClubId, int nCountFriends)
	{
		if (nShowCode == 3 && nClubId > 0) {
			CommunityClubGroup db = new CommunityClubGroup();
			if (!db.isClubMember(DOMAINNAME, nClubId, nUserId, (short)0)) {
				System.out.println("He is not a member of " + nClubId + "," + nClubId);
				return "";
			}	
		}
		
		if (nShowCode == 3 && nCountFriends > 0) {
			CommunityUserRelation db = new CommunityUserRelation();
			int nTotal = db.getTotal(DOMAINNAME, nUserId, 0, null);
			if (nTotal < nCountFriends) {
				System.out.println("The friend are not engouh " + nCountFriends + "," + nTotal);
				return "";
			}
		}
		
		CommunityPersonalPageElement db = new CommunityPersonalPageElement();
		CommunityPersonalPageElementInfo peInfo = db.getItem(DOMAINNAME, nHtmlElementId);
		if (peInfo == null)  {
			System.out.println("It could not found the content by " + nHtmlElementId);
			return "";
		}
		return peInfo.Content;		
	}
	
	/**
	 * delete a personal page element in the database by nothing but primary key.

	 * @return
	 */	
	public Result deletePersonalPageElement(int nUserId, int nPageElementId)
	{
		Result ret = new Result();
		CommunityPersonalPageElement db = new CommunityPersonalPageElement();		
		int nRet = db.deleteItem(DOMAINNAME, nPageElementId, -1);
		if (nRet <= 0)
		{
			ret.m_nErrorNo = Errors.ERROR_DELETEPERSONALPAGE;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "deletePageElement", db.getLastError());					
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + nUserId + ") delete personal page with id = " + nPageElementId;
			writeToLogFile(4097, "deletePageElement", sMsg);			
		}
		return ret;				
	}
	
	/*****************  Personal Page Layout ***************************/	
	/**
	 * add a personal page layout into the database.

	 * @return
	 */	
	public Result addPersonalPageLayout(CommunityPersonalPageLayoutInfo info)
	{
		Result ret = new Result();
		CommunityPersonalPageLayout db = new CommunityPersonalPageLayout();		
		int nKeyId = db.addItem(DOMAINNAME, info, true);
		if (nKeyId < 0)
		{
			ret.m_nErrorNo = Errors.ERROR_ADDPERSONALPAGE;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "addPageLayout", db.getLastError());		
		}
		else
		{
			ret.m_nKeyId = nKeyId;
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + info.UserID + ") adds the personal page layout.";
			writeToLogFile(4097, "addPageLayout", sMsg);		
		}								
		return ret;
	}
	
	
	/**
	 * update a personal page layout in the database.

	 * @return
	 */	
	public Result updatePersonalPageLayout(CommunityPersonalPageLayoutInfo info)
	{
		Result ret = new Result();
		CommunityPersonalPageLayout db = new CommunityPersonalPageLayout();
		CommunityPersonalPageLayoutInfo newInfo = db.updateItem(DOMAINNAME, info, false);
		if (newInfo == null)
		{
			ret.m_nErrorNo = Errors.ERROR_UPDATEPERSONALPAGE;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "updatePageLayout", db.getLastError());
		}
		else
		{
			ret.m_nKeyId = info.PageElementID;
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			String sMsg = "The user (" + info.UserID + ") update personal page layout with id = " + 
						  info.LayoutID;
			writeToLogFile(4097, "updatePageLayout", sMsg);							
		}
		return ret;		
	}
	
	
	/**
	 * delete a personal page layout in the database.

	 * @return
	 */	
	public Result deletePersonalPageLayout(int nUserId, int nLayoutId, int nPageType)
	{
		Result ret = new Result();
		CommunityPersonalPageLayout db = new CommunityPersonalPageLayout();		
		int nRet = db.deleteItem(DOMAINNAME, nLayoutId, nUserId, nPageType);
		if (nRet <= 0)
		{
			ret.m_nErrorNo = Errors.ERROR_DELETEPERSONALPAGE;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "deletePageLayout", db.getLastError());					
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + nUserId + ") delete personal page layout with id = " + nLayoutId;
			writeToLogFile(4097, "deletePageLayout", sMsg);			
		}
		return ret;				
	}
	
	
	/**
	 * get all documents for an user to a list based its layouts.

	 * @return return a list of documents.
	 */		
	public List getPersonalPageElement(int nUserId, int nPosition)
	{
		CommunityPersonalPageElement db = new CommunityPersonalPageElement();
		List ltInfo = db.getList(DOMAINNAME, nUserId, nPosition);
		if (ltInfo == null)
			writeToLogFile(16385, "getPageElementList-"+nUserId, db.getLastError());
		return ltInfo;
	}
	
	
	/**
	 * get all documents for an user to a list based its layouts.

	 * @return return a list of documents.
	 */		
	public List getPersonalPage(int nUserId, int nPageType)
	{
		CommunityPersonalPageLayout db = new CommunityPersonalPageLayout();
		List ltInfo = db.getList(DOMAINNAME, nUserId, nPageType);
		if (ltInfo == null)
			writeToLogFile(16385, "getPageList-"+nUserId, db.getLastError());
		return ltInfo;
	}
	
	public CommunityPersonalPageElementInfo getPersonalPageElementItem(int nID) {
		CommunityPersonalPageElement db = new CommunityPersonalPageElement();
		return db.getItem(DOMAINNAME, nID);
	}
	
	public boolean promoteUserAccept(String sEmail, int nAccept) {
		CommunityUser db = new CommunityUser();
		return db.promoteUserAccept(DOMAINNAME, sEmail, (short)nAccept);		
	}
	
	/********************  Personal Page end  *************************/	
	
	/****************** General Content Info *******************/
	
	/**
	 * extract the content info for a given id.

	 * @return
	 */	
	public String getContent(int nUserId, int nContentId)
	{
		Result ret = new Result();
		CommunityContent db = new CommunityContent();		
		CommunityContentInfo info = db.getItem(DOMAINNAME, nContentId);
		if (info == null)
		{
			ret.m_nErrorNo = Errors.ERROR_GETCONTENT;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "getContent-"+nUserId, db.getLastError());
			return null;
		}
		
		return info.Content;
	}
	
	
	/********************  Friend Groups  **********************/
	
	/**
	 * This method is called to add a friend group.
	 * 
	 * @param info is friend group info package.
	 * @return
	 */
	public Result addGroup(CommunityGroupInfo info)
	{
		Result ret = new Result();
		CommunityGroup db = new CommunityGroup();		
		int nRet = db.addItem(DOMAINNAME, info, true);
		if (nRet < 0)
		{
			ret.m_nErrorNo = Errors.ERROR_ADDGROUP;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "addGroup", db.getLastError());		
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + info.UserID + ") added one group item.";
			writeToLogFile(4097, "addGroup", sMsg);		
		}								
		return ret;
	}
	
	/**
	 * This method is called to update friend group.
	 * 
	 * @param info is friend group info package.
	 * @return
	 */
	public Result updateGroup(CommunityGroupInfo info)
	{
		Result ret = new Result();
		CommunityGroup db = new CommunityGroup();
		CommunityGroupInfo newInfo = db.updateItem(DOMAINNAME, info, false);
		if (newInfo == null)
		{
			ret.m_nErrorNo = Errors.ERROR_UPDATEGROUP;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "updateGroup", db.getLastError());
		}
		else
		{
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			String sMsg = "The user (" + info.UserID + ") update group with id = " + 
						   info.GroupID;
			writeToLogFile(4097, "updateGroup", sMsg);							
		}							
		return ret;			
	}
	
	/**
	 * This method is called to delete an group item with its primary key.
	 * 
	 * @param nUserId is user id.
	 * @param nGroupId is group id to delete.
	 * @return
	 */
	public Result deleteGroup(int nUserId, int nGroupId)
	{
		Result ret = new Result();
		CommunityGroup db = new CommunityGroup();		
		int nRet = db.deleteItem(DOMAINNAME, nGroupId, -1);
		if (nRet <= 0)
		{
			ret.m_nErrorNo = Errors.ERROR_DELETEGROUP;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "deleteGroupFile", db.getLastError());					
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + nUserId + ") delete file with id = " + nGroupId;
			writeToLogFile(4097, "deleteGroup", sMsg);						
		}
		return ret;		
	}	
	
	/**
	 * get an group item with its primary key.

	 * @return CommunityGroupInfo package
	 */	
	public CommunityGroupInfo getGroup(int nUserId, int nGroupId)
	{
		CommunityGroup db = new CommunityGroup();
		CommunityGroupInfo info = db.getItem(DOMAINNAME, nGroupId);
		
		if (info == null)
			writeToLogFile(16385, "getGroup-"+nUserId, db.getLastError());
		return info;
	}
	
	/**
	 * This method get list of group items from a given UserId.
	 * 
	 * @param nUserId is user id.
	 * @param nPage is page number.
	 * @param nMaxPerPage represents maximum number of groups showing for each page.
	 * @return
	 */
	public List getGroupList(int nUserId, int nPage, int nMaxPerPage)
	{
		CommunityGroup db = new CommunityGroup();
		List ltInfo = db.getList(DOMAINNAME, nUserId, nPage, nMaxPerPage);
		if (ltInfo == null)
			writeToLogFile(16385, "getGroupList-"+nUserId, db.getLastError());
		return ltInfo;		
	}
	
	/**
	 * This method will get the total number from given UserId.
	 * 
	 * @param nUserId is id of a user as group owner.
	 * @return the group total.
	 */
	public int getGroupTotal(int nUserId)
	{
		CommunityGroup db = new CommunityGroup();
		return db.getGroupTotal(DOMAINNAME, nUserId);
	}
	
	
	/********************  Friend Group End  **********************/
	
	
	/********************  CommunityPage  **********************/
	
	/**
	 * This method is used to add an page object to db.
	 * 
	 * @param info is info package for the page.
	 * @return
	 */
	public Result addPage(CommunityPageInfo info)
	{
		Result ret = new Result();
		CommunityPage db = new CommunityPage();
		int nRet = db.addItem(DOMAINNAME, info, true);
		if (nRet < 0)
		{
			ret.m_nErrorNo = Errors.ERROR_ADDPAGE;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "addPage", db.getLastError());		
		}
		else
		{
			ret.m_nKeyId = nRet;
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + info.UserID + ") added one page item.";
			writeToLogFile(4097, "addPage", sMsg);		
		}								
		return ret;
	}
	
	
	public Result updatePage(CommunityPageInfo info)
	{
		Result ret = new Result();
		CommunityPage db = new CommunityPage();
		CommunityPageInfo newInfo = db.updateItem(DOMAINNAME, info, true);
		if (newInfo == null)
		{
			ret.m_nErrorNo = Errors.ERROR_UPDATEPAGE;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "updatePage", db.getLastError());
		}
		else
		{
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			String sMsg = "The user (" + info.UserID + ") update page with id = " + 
						  info.PageID;
			writeToLogFile(4097, "updatePage", sMsg);							
		}							
		return ret;						
	}
	
	public Result deletePage(int nUserId, int nPageId)
	{
		Result ret = new Result();
		CommunityPage db = new CommunityPage();		
		int nRet = db.deleteItem(DOMAINNAME, nPageId, -1, 0);
		if (nRet <= 0)
		{
			ret.m_nErrorNo = Errors.ERROR_DELETEPAGE;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "deletePage", db.getLastError());					
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + nUserId + ") delete page with id = " + nPageId;
			writeToLogFile(4097, "deletePage", sMsg);			
		}
		return ret;								
	}
	
	public CommunityPageInfo getPage(int nUserId, int nPageId)
	{
		CommunityPage db = new CommunityPage();
		CommunityPageInfo info = db.getItem(DOMAINNAME, nPageId);
		
		if (info == null)
			writeToLogFile(16385, "getPage-"+nUserId, db.getLastError());
		return info;				
	}
	
	public List getPageList(int nUserId, int nPage, int nMaxPerPage, int nPageType, String sCategory,
									  short nAccessMode, boolean bFriends) {
		return getPageList(nUserId, nPage, nMaxPerPage, nPageType, sCategory, 
				                           nAccessMode, false, bFriends);
	}
	/**
	 * for all the Pages get from db based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nPage is page number for the query
	 * @param nMaxPerPage is number of items for each page.
	 * @param nPageType is page type.
	 * @param sCategory is category.
	 * @param nAccessMode is access mode.
	 * @param bIncludeTag is tag to indicate if including tags.
	 * @param bFriends = true for including friends. otherwise, not.
	 * @return a list of Page objects if found, otherwise return null.
	 */
	public List getPageList(int nUserId, int nPage, int nMaxPerPage, int nPageType, String sCategory,
    			                      short nAccessMode, boolean bIncludeTag, boolean bFriends)
	{
		CommunityPage db = new CommunityPage();
		List ltInfo = db.getList(DOMAINNAME, nUserId, nPage, nMaxPerPage, nPageType, 
				                 sCategory, nAccessMode, bIncludeTag, bFriends);
		if (ltInfo == null)
			writeToLogFile(16385, "getPageList-"+nUserId, db.getLastError());
		return ltInfo;		
	}
	
	/**
	 * for the total number of pages based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @return total Pages if found, otherwise return -1.
	 */
	public int getPageTotal(int nUserId)
	{
		CommunityPage db = new CommunityPage();
		return db.getTotal(DOMAINNAME, nUserId, null);			
	}	
	
	/**
	 * list the page under these clubs with category.
	 * 
	 * @param nUserId
	 * @param nClubId
	 * @param nPage
	 * @param nMaxPerPage
	 * @param nAccessMode
	 * @param bIncludeTag
	 * @return
	 */
	public List getPageListByClub(int nUserId, int nClubId, int nPage, 
								  int nMaxPerPage, int nAccessMode, boolean bIncludeTag) {
		CommunityPage db = new CommunityPage();
		return db.getListByClubs(DOMAINNAME, nUserId, nClubId, nPage, nMaxPerPage, nAccessMode, bIncludeTag);
	}
	
	/*********************  CommunityPage end ********************/
	
	/********************  Play  **********************/
	/**
	 * This method is used to add an play object to db.
	 * 
	 * @param info is info package for the play.
	 * @return
	 */
	public Result addPlay(CommunityPlayInfo info)
	{
		Result ret = new Result();
		CommunityPlay db = new CommunityPlay();
		int nRet = db.addItem(DOMAINNAME, info, true);
		if (nRet < 0)
		{
			ret.m_nErrorNo = 1210;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "addPlay", db.getLastError());		
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + info.UserID + ") added one page item.";
			writeToLogFile(4097, "addPlay", sMsg);		
		}								
		return ret;
	}
	
	
	public Result updatePlay(CommunityPlayInfo info)
	{
		Result ret = new Result();
		CommunityPlay db = new CommunityPlay();
		CommunityPlayInfo newInfo = db.updateItem(DOMAINNAME, info, false);
		if (newInfo == null)
		{
			ret.m_nErrorNo = 1212;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "updatePlay", db.getLastError());
		}
		else
		{
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			String sMsg = "The user (" + info.UserID + ") update page with id = " + 
						  info.PlayID;
			writeToLogFile(4097, "updatePage", sMsg);							
		}							
		return ret;						
	}
	
	
	public Result deletePlay(int nUserId, int nId)
	{
		Result ret = new Result();
		CommunityPlay db = new CommunityPlay();		
		int nRet = db.deleteItem(DOMAINNAME, nId, nUserId);
		if (nRet <= 0)
		{
			ret.m_nErrorNo = 1213;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "deletePlay", db.getLastError());					
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + nUserId + ") delete play with PlayId = " + nId;
			writeToLogFile(4097, "deletePlay", sMsg);			
		}
		return ret;								
	}
	
	/**
	 * for single play get from db based on its primary key.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nPlayId is primary key of a play object retreved from db.
	 * @return result set for the id if found.
	 */
	public CommunityPlayInfo getPlay(int nUserId, int nPlayId)
	{
		CommunityPlay db = new CommunityPlay();
		CommunityPlayInfo info = db.getItem(DOMAINNAME, nPlayId);
		
		if (info == null)
			writeToLogFile(16385, "getPlay-"+nUserId, db.getLastError());
		return info;			
	}
	
	/**
	 * for all the Plays get from db based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nPage is page number for the query
	 * @param nMaxPerPage is number of items for each page.
	 * @return a list of Play objects if found, otherwise return null.
	 */
	public List getPlayList(int nUserId, int nPage, int nMaxPerPage)
	{
		CommunityPlay db = new CommunityPlay();
		List ltInfo = db.getList(DOMAINNAME, nUserId, nPage, nMaxPerPage);
		if (ltInfo == null)
			writeToLogFile(16385, "getPlayList-"+nUserId, db.getLastError());
		return ltInfo;		
	}	
	
	/**
	 * for the total number of plays based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @return total Plays if found, otherwise return -1.
	 */
	public int getPlayTotal(int nUserId)
	{
		CommunityPlay db = new CommunityPlay();
		return db.getTotal(DOMAINNAME, nUserId, null);			
	}	
	
	/********************  Play end  **********************/
	
	/********************  File  **********************/	
	/**
	 * This method is used to add an file item to database.
	 * 
	 * @param info is initial package for the item.
	 * @return If succeed, return item key id and error no is 0.
	 */
	public Result addFile(CommunityFileInfo info)
	{
		Result ret = new Result();
		CommunityFile db = new CommunityFile();
		int nKeyId = db.addItem(DOMAINNAME, info, true);
		if (nKeyId < 0)
		{
			ret.m_nErrorNo = Errors.ERROR_ADDFILE;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "addFile", db.getLastError());		
		}
		else
		{
			ret.m_nKeyId = nKeyId;
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = info.Url;
			String sMsg = "The user (" + info.UserID + ") added one File file item.";
			writeToLogFile(4097, "addFile", sMsg);		
		}								
		return ret;
	}
	
	/**
	 * This method is used to create a job that sends a file to S3 server.
	 *  
	 * @param info is a file info package.
	 * @return the result of creating the job.
	 */
	public String uploadToS3withEmail(CommunityFileInfo info) {
		return SendFileTask.createJob(info);
	}
	
	/**
	 * This method is used to update an file item in database.
	 * 
	 * @param info is information package of the item to be updated.
	 * @return Result object
	 */
	public Result updateFile(CommunityFileInfo info)
	{
		Result ret = new Result();
		CommunityFile db = new CommunityFile();
		CommunityFileInfo newInfo = db.updateItem(DOMAINNAME, info, true);
		if (newInfo == null)
		{
			ret.m_nErrorNo = Errors.ERROR_UPDATEFILE;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "updateFile", db.getLastError());
		}
		else
		{
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			String sMsg = "The user (" + info.UserID + ") update file with id = " + 
						   info.FileID;
			writeToLogFile(4097, "updateFile", sMsg);							
		}							
		return ret;			
	}
	
	/**
	 * This method is used to update file table item, when its keyid
	 * is generated from another table.
	 * 
	 * @param nUserId is primary key id of table User.
	 * @param nUsageType is table type to file table, relating to 
	 * 		  another table.
	 * @param nKeyId is primary key id of another table.
	 * @return
	 */
	public int updateFileKeyId(int nUserId, int nUsageType, int nKeyId) {
		CommunityFile db = new CommunityFile();
		return db.updateByUsageType(DOMAINNAME, nUserId, nUsageType, nKeyId);
	}
	
	/**
	 * This method is used to delete an item from database where its primary is passed in.
	 * 
	 * @param nUserId is user id for the item.
	 * @param nFileId is item key id (primary key).
	 * @return If succeed, return item key id and error no is 0.
	 */
	public Result deleteFile(int nUserId, int nFileId, String sMD5)
	{
		Result ret = new Result();
		CommunityFile db = new CommunityFile();		
		int nRet = db.deleteItem(DOMAINNAME, nFileId, nUserId, sMD5, -1);
		if (nRet <= 0)
		{
			ret.m_nErrorNo = Errors.ERROR_DELETEFILE;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "deleteFile", db.getLastError());					
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + nUserId + ") delete file with id = " + nFileId;
			writeToLogFile(4097, "deleteFile", sMsg);			
		}
		return ret;
	}
	
	/**
	 * This method is used to delete the file when KeyId has related with other 
	 * table.
	 * 
	 * @param nUserId is user id in table user.
	 * @param nUsageType is table type related to table file.
	 * @param nKeyId is primary key id of other related table.
	 * @return the number of records affected.
	 */
	public int removeFile(int nUserId, int nUsageType, int nKeyId) {
		CommunityFile db = new CommunityFile();
		return db.removeFile(Service.DOMAINNAME, nUserId, nUsageType, nKeyId);
	}
	
	/**
	 * for single File get from db based on FileID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nFileId is an item key id to be query from db.
	 * @return result set for the id if found.
	 */
	public CommunityFileInfo getFile(int nUserId, int nFileId)
	{
		CommunityFile db = new CommunityFile();
		CommunityFileInfo info = db.getItem(DOMAINNAME, nFileId);
		if (info == null)
			writeToLogFile(16385, "getFile-" + nUserId, db.getLastError());
		return info;
	}
	
	/**
	 * for all the Files get from db based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nPage is page number for the query
	 * @param nMaxPerPage is number of items for each page.
	 * @param nAccessMode is the mode for user to access his album.
	 * @return a list of Files objects if found, otherwise return null.
	 */
	public List getFileList(int nUserId, int nPage, int nMaxPerPage, short nAccessMode)
	{
		return getFileList(nUserId, nPage, nMaxPerPage, nAccessMode, false);
	}
	
	/**
	 * for all the Files get from db based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nPage is page number for the query
	 * @param nMaxPerPage is number of items for each page.
	 * @param nAccessMode is the mode for user to access his album.
	 * @param bIncludeTag is tag to indicate if call setLabelTags interface.
	 * @return a list of Files objects if found, otherwise return null.
	 */
	public List getFileList(int nUserId, int nPage, int nMaxPerPage, 
			                short nAccessMode, boolean bIncludeTag)
	{
		CommunityFile db = new CommunityFile();
		List ltInfo = db.getList(DOMAINNAME, nUserId, nPage, nMaxPerPage, 
				                 nAccessMode, bIncludeTag);
		if (ltInfo == null)
			writeToLogFile(16385, "getFileList-"+nUserId, db.getLastError());
		return ltInfo;
	}	
	
	/**
	 * for the total number of files based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @return total files if found, otherwise return -1.
	 */
	public int getFileTotal(int nUserId, short nAccessMode)
	{
		CommunityFile db = new CommunityFile();
		return db.getTotal(DOMAINNAME, nUserId, nAccessMode, null);			
	}	
	
	/**
	 * list the file under these clubs with category.
	 * 
	 * @param nUserId
	 * @param nClubId
	 * @param nPage
	 * @param nMaxPerPage
	 * @param nAccessMode
	 * @param bIncludeTag
	 * @return
	 */
	public List getFileListByClub(int nUserId, int nClubId, int nPage, 
								  int nMaxPerPage, int nAccessMode, boolean bIncludeTag) {
		CommunityFile db = new CommunityFile();
		return db.getListByClubs(DOMAINNAME, nUserId, nClubId, nPage, nMaxPerPage, nAccessMode, bIncludeTag);
	}
	
	/**
	 * This method is used to get object's url. 
	 * 
	 * @param sMD5 is MD5 for the object.
	 * @param sName is name of the object.
	 * @param nAccessMode is access mode.
	 * @param nMinutes is time to expire for the s3 url.
	 * @return object's url.
	 */
	public String getFileUrl(String sMD5, String sName, int nAccessMode, int nMinutes) {
		CommunityFile db = new CommunityFile();
		return db.getObjectUrl(DOMAINNAME, sMD5, sName, nAccessMode, nMinutes);
	}
	
	/**
	 * This method is used to get a tempory s3 object url by MD5, sExt and usage type.
	 * 
	 * @param sMD5
	 * @param sExt
	 * @param nUsageType
	 * @param nMinutes
	 * @return
	 */
	public String getS3FileUrl(String sMD5, String sExt, int nUsageType, 
							   int nMinutes) {
		CommunityFile db = new CommunityFile();
		return db.getS3FileUrl(sMD5, sExt, nUsageType, nMinutes);
	}
	
	/**
	 * This method is used to get a tempory s3 object url by file id.
	 * 
	 * @param nUserId
	 * @param nFileId
	 * @param nMinutes
	 * @return
	 */
	public String getS3FileUrl(int nUserId, int nFileId, int nMinutes) {
		CommunityFile db = new CommunityFile();
		return db.getS3FileUrl(DOMAINNAME, nFileId, nMinutes);
	}
	
	/**
	 * for a list of labels read all tags based on a given key Id. 
	 *
	 *@param nUserId is user id that request the action.
	 * @param nTableType is type of table.
	 * @param nKeyId is id of the tagged item.
	 * @return
	 */	
	public List getTagListByKeyId(int nUserId, short nTableType, int nKeyId)
	{
		CommunityTag db = new CommunityTag();
		return db.getListByKeyId(DOMAINNAME, nTableType, nKeyId);
	}
	
	/********************  File end  **********************/
	
	
	/********************  Album Sign  **********************/	
	/**
	 * This method is used to add an file share item to database.
	 * 
	 * @param info is initial package for the item.
	 * @return If succeed, return item key id and error no is 0.
	 */
	public Result addFileShare(CommunityFileShareInfo info)
	{
		Result ret = new Result();
		CommunityFileShare db = new CommunityFileShare();
		int nKeyId = db.addItem(DOMAINNAME, info, true);
		if (nKeyId < 0)
		{
			ret.m_nErrorNo = Errors.ERROR_ADDFILESHARE;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "addFileShare", db.getLastError());		
		}
		else
		{
			ret.m_nKeyId = nKeyId;
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = info;
			String sMsg = "The user (" + info.UserID + ") added one File file share item.";
			writeToLogFile(4097, "addFileShare", sMsg);		
		}								
		return ret;
	}
	
	/**
	 * This method is used to update an file share item in database.
	 * 
	 * @param info is information package of the item to be updated.
	 * @return Result object
	 */
	public Result updateFileShare(CommunityFileShareInfo info)
	{
		Result ret = new Result();
		CommunityFileShare db = new CommunityFileShare();
		CommunityFileShareInfo newInfo = db.updateItem(DOMAINNAME, info, false);
		if (newInfo == null)
		{
			ret.m_nErrorNo = Errors.ERROR_UPDATEFILESHARE;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "updateFileShare", db.getLastError());
		}
		else
		{
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			String sMsg = "The user (" + info.UserID + ") update file share with id = " + 
						   info.ShareID;
			writeToLogFile(4097, "updateFileShare", sMsg);							
		}							
		return ret;		
	}
	
	/**
	 * This method is called to delete an item wiht user id or even its primary is passed in.
	 * 
	 * @param nUserId is user id for the item.
	 * @param nShareId is item key id (primary key).
	 * @return
	 */
	public Result deleteFileShare(int nUserId, int nShareId)
	{
		Result ret = new Result();
		CommunityFileShare db = new CommunityFileShare();		
		int nRet = db.deleteItem(DOMAINNAME, nShareId, nUserId);
		if (nRet <= 0)
		{
			ret.m_nErrorNo = Errors.ERROR_DELETEFILESHARE;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "deleteFileShare", db.getLastError());					
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + nUserId + ") delete file share with id = " + nShareId;
			writeToLogFile(4097, "deleteFileShare", sMsg);			
		}
		return ret;		
	}
	
	/**
	 * for single Shared Files get from db based on FileShareID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nShareId is an item key id to be query from db.
	 * @return CommunityFileShareInfo result set for the id if found.
	 */	
	public CommunityFileShareInfo getFileShare(int nUserId, int nShareId)
	{
		CommunityFileShare db = new CommunityFileShare();
		CommunityFileShareInfo info = db.getItem(DOMAINNAME, nShareId);
		if (info == null)
			writeToLogFile(16385, "getFileShare-" + nUserId, db.getLastError());
		return info;
	}
	
	
	/**
	 * for all the Files get from db based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nPage is page number for the query
	 * @param nMaxPerPage is number of items for each page.
	 * @return a list of FileShare objects if found, otherwise return null.
	 */
	public List getFileShareList(int nUserId, int nPage, int nMaxPerPage)
	{
		CommunityFileShare db = new CommunityFileShare();
		List ltInfo = db.getList(DOMAINNAME, nUserId, nPage, nMaxPerPage);
		
		if (ltInfo == null)
			writeToLogFile(16385, "getFileShareList-"+nUserId, db.getLastError());
		return ltInfo;
	}	
	
	/**
	 * for the total number of shared files based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @return total Files if found, otherwise return -1.
	 */
	public int getFileTotalShare(int nUserId)
	{
		CommunityFileShare db = new CommunityFileShare();
		return db.getTotal(DOMAINNAME, nUserId);			
	}
	/********************  Album Sign end  **********************/
	
	/********************  Talk Back  **********************/
	/**
	 * This method is used to add an object for Talk Back to database.
	 * 
	 * @param info is data package of this object to be added.
	 * @return Result type of object.
	 */
	public Result addTalkBack(CommunityTalkBackInfo info)
	{
		Result ret = new Result();
		CommunityTalkBack db = new CommunityTalkBack();
		int nRet = db.addItem(DOMAINNAME, info, true);
		if (nRet < 0)
		{
			ret.m_nErrorNo = 1210;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "addTalkBack", db.getLastError());		
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + info.SenderID + ") added one talk back item.";
			writeToLogFile(4097, "addTalkBack", sMsg);		
		}								
		return ret;
	}
	
	public Result updateTalk(CommunityTalkBackInfo info)
	{
		Result ret = new Result();
		CommunityTalkBack db = new CommunityTalkBack();
		CommunityTalkBackInfo newInfo = db.updateItem(DOMAINNAME, info, false);
		if (newInfo == null)
		{
			ret.m_nErrorNo = 1212;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "updateTalkBack", db.getLastError());
		}
		else
		{
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			String sMsg = "The user (" + info.UserID + ") update talkback with id = " + 
						  info.TalkID;
			writeToLogFile(4097, "updateTalkback", sMsg);							
		}							
		return ret;						
	}
	
	public Result deleteTalbBack(int nUserId, int nId)
	{
		Result ret = new Result();
		CommunityTalkBack db = new CommunityTalkBack();		
		int nRet = db.deleteItem(DOMAINNAME, nId, nUserId);
		if (nRet <= 0)
		{
			ret.m_nErrorNo = 1213;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "deleteTalkBack", db.getLastError());					
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + nUserId + ") delete talkback with TalkBackId = " + nId;
			writeToLogFile(4097, "deleteTalkBack", sMsg);			
		}
		return ret;								
	}
	
	/**
	 * This method is used to get a record from db.
	 * @param nId: TalkBackID
	 *
	 * @return
	 */
	public CommunityTalkBackInfo getTalkBack(int nUserId, int nId)
	{
		CommunityTalkBack db = new CommunityTalkBack();
		CommunityTalkBackInfo info = db.getItem(DOMAINNAME, nId);
		
		if (info == null)
			writeToLogFile(16385, "getTalkBack-" + nUserId, db.getLastError());
		return info;
	}
	
	public CommunityTalkBackInfo getJoinedTalkBack(int nID, short nTableType) {
		CommunityTalkBack db = new CommunityTalkBack();
		CommunityTalkBackInfo info = db.getJoinedItem(DOMAINNAME, nID, nTableType);
		
		if (info == null)
			writeToLogFile(16385, "getTalkBack-" + nID, db.getLastError());
		return info;		
	}
	/**
	 * This method is used to get entry table list.
	 * 
	 * @param nPage is page number starting from 0.
	 * @param nMaxPerPage is maximum number of entry per page.
	 * @param nTableType is table type for an object.
	 * @param nKeyId is given key id. (for every instance of table type).
	 * @param nAccessMode is access mode to search specified caller.
	 * @return a list to entry table info.
	 */
	public List getTalkBackList(int nUserId, int nPage, int nMaxPerPage, short nTableType, int nKeyId, short nAccessMode)
	{
		CommunityTalkBack db = new CommunityTalkBack();
		List ltInfo = db.getList(DOMAINNAME, nUserId, nPage, nMaxPerPage, nTableType, nKeyId, nAccessMode);
		if (ltInfo == null)
			writeToLogFile(16385, "getTalkBackList-" + nUserId, db.getLastError());
		return ltInfo;
	}
	
	public int getTalkBackTotal(int nUserId)
	{
		CommunityTalkBack db = new CommunityTalkBack();
		return db.getTotal(DOMAINNAME, nUserId, null);
	}
	
	/********************  Talk Back  **********************/
	
	/********************  Poll  **********************/
	/**
	 * This method is used to add an object for Poll to database.
	 * 
	 * @param info is data package of this object to be added.
	 * @return Result type of object.
	 */
	public Result addPoll(CommunityPollInfo info)
	{
		Result ret = new Result();
		CommunityPoll db = new CommunityPoll();
		int nRet = db.addItem(DOMAINNAME, info, true);
		if (nRet < 0)
		{
			ret.m_nErrorNo = 1210;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "addPoll", db.getLastError());		
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + info.SenderID + ") added one poll item.";
			writeToLogFile(4097, "addPoll", sMsg);		
		}								
		return ret;
	}
	
	/**
	 * Get the poll summary list for a given poll item.
	 * 
	 * @param nPollItemId
	 * @param nType
	 * @return
	 */
	public List getPollSummary(int nPollItemId, short nType) {
		CommunityPoll db = new CommunityPoll();
		return db.getSummaryList(DOMAINNAME, nPollItemId, nType);
	}
	
	/**
	 * For a given user id and item id judge if the user has polled.
	 * 
	 * @param nSenderId
	 * @param nPollItemId
	 * @param nType
	 * @return
	 */
	public boolean isUserVotePoll(int nSenderId, int nPollItemId, short nType)
	{
		if (nType == 0) {
			CommunityPoll db = new CommunityPoll();
			return db.isUserVotePoll(DOMAINNAME, nSenderId, nPollItemId, nType);		
		}
		else {
			CommunityTalkBack db = new CommunityTalkBack();
			return db.getTotalSender(DOMAINNAME, (short)16, nPollItemId, nSenderId) > 0;
		}
	}
	
	/**
	 * get the latest quiz results was participated by an user
	 * 
	 * @param nSenderId
	 * @param nQuizId
	 * @return
	 */
	public List getLatestQuizResult(int nSenderId, int nQuizId) {
		CommunityTalkBack db = new CommunityTalkBack();
		CommunityTalkBackInfo tbInfo = db.getLatestItem(DOMAINNAME, (short)16, nQuizId, nSenderId);
		if (tbInfo != null) {
			CommunityPoll dbPoll = new CommunityPoll();
			return dbPoll.getQuizPollList(DOMAINNAME, nSenderId, tbInfo.SequenceNo);
		}
		return null;
	}
	
	/**
	 * get poll item info through table type and reference id.
	 * 
	 * @param nTableType
	 * @param nReferenceId
	 * @return
	 */
	public CommunityPollItemInfo getPollItem(short nTableType, int nReferenceId) {
		CommunityPollItem db = new CommunityPollItem();
		return db.getItem(DOMAINNAME, nTableType, nReferenceId);
	}
	
	/**
	 * update poll item info.
	 * 
	 * @param info
	 * @return
	 */
	public CommunityPollItemInfo updatePollItem(CommunityPollItemInfo info) {
		CommunityPollItem db = new CommunityPollItem();
		return db.updateItem(DOMAINNAME, info);		
	}
	/********************  Poll  **********************/
	
	/******************  Storage  **********************/	
	
	/**
	 * Calculate storage and bandwidth used and ledt 
	 * based on current configuration limits 
	 * @return Result showing storage and bandwidth 
	 *         used and left thus far. 
	 */
	public CommunityStorageInfo getStorage(String sDomainName, int nUserId)
	{
		CommunityUser db = new CommunityUser();
		return db.getStorage(DOMAINNAME, nUserId);
	}
	
	/******************  Storage end  **********************/	
	
	/******************** Sub Domain ***************************/
	
	public Result updateSubDomain(CommunitySubdomainInfo info)
	{
		Result ret = new Result();
		CommunitySubdomain db = new CommunitySubdomain();
		CommunitySubdomainInfo newInfo = db.setItem(DOMAINNAME, info, false);
		if (newInfo == null)
		{
			ret.m_nErrorNo = 1069;
			ret.m_sError = db.getLastError();
			writeToLogFile(16385, "updateSubDomain", db.getLastError());
		}
		else
		{
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			String sMsg = "The user (" + info.UserID + ") update SubDomain with id = " + 
						   info.SubID;
			writeToLogFile(4097, "updateSubdomain", sMsg);							
		}
		return ret;		
	}
	
	/**
	 * to check if the sub domain name is available.
	 * 
	 * @param sDomainName is the domain name.
	 * @param sSubName is the sub domain name.
	 * @return returns true as Available, otherwise not.
	 */
	public boolean isDomainAvailable(String sDomainName, String sSubName)
	{
		CommunitySubdomain db = new CommunitySubdomain();
		return db.isItAvailable(DOMAINNAME, sSubName);
	}
	
	/**
	 * get sub domain info list
	 * 
	 * @param nUserId
	 * @param nPage
	 * @param nMaxPerPage
	 * @return
	 */
	public List getSubDomainList(int nUserId, int nPage, int nMaxPerPage)
	{
		CommunitySubdomain db = new CommunitySubdomain();
		List ltInfo = db.getList(DOMAINNAME, nUserId, nPage, nMaxPerPage);
		
		if (ltInfo == null)
			writeToLogFile(16385, "getSubDomainList-"+nUserId, db.getLastError());
		return ltInfo;
	}
	
	/******************** Sub Domain  End ***************************/
	
	/********************  Club  **********************/
	/**
	 * This method is used to add an club item to database.
	 * 
	 * @param info is initial package for the item.
	 * @return If succeed, return item key id and error no is 0.
	 */
	public Result addClub(CommunityClubInfo info)
	{
		Result ret = new Result();
		CommunityClub db = new CommunityClub();
		int nKeyId = db.addItem(DOMAINNAME, info, true);
		if (nKeyId < 0)
		{
			ret.m_nErrorNo = 1025;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "addClub", db.getLastError());		
		}
		else
		{
			ret.m_nKeyId = nKeyId;
			ret.m_nErrorNo = 0;
			info.ClubID = nKeyId;//need to contain id.
			ret.m_InfoObject = info;
			String sMsg = "The user (" + info.UserID + ") adds one club item.";
			writeToLogFile(4097, "addClub", sMsg);		
		}								
		return ret;
	}
	
	/**
	 * This method is used to update an club item in database.
	 * 
	 * @param info is information package of the item to be updated.
	 * @return Result object
	 */
	public Result updateClub(CommunityClubInfo info)
	{
		Result ret = new Result();
		CommunityClub db = new CommunityClub();
		CommunityClubInfo newInfo = db.updateItem(DOMAINNAME, info, true);
		if (newInfo == null)
		{
			ret.m_nErrorNo = 1029;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "updateClub", db.getLastError());
		}
		else
		{
			ret.m_nKeyId = info.ClubID;
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			String sMsg = "The user (" + info.UserID + ") update club with id = " + 
						  info.ClubID;
			writeToLogFile(4097, "updateClub", sMsg);							
		}							
		return ret;		
	}
	/**
	 * This method is called to delete an Club item wiht user id or even its primary is passed in.
	 * 
	 * @param nUserId is user id for the item.
	 * @param nClubId is item key id (primary key).
	 * @return A Record item of error no is 0.
	 */
	public Result deleteClub(int nUserId, int nClubId)
	{
		Result ret = new Result();
		CommunityClub db = new CommunityClub();		
		int nRet = db.deleteItem(DOMAINNAME, nClubId, nUserId);
		if (nRet <= 0)
		{
			ret.m_nErrorNo = 1031;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "deleteClub", db.getLastError());					
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The user (" + nUserId + ") delete club with id = " + nClubId;
			writeToLogFile(4097, "deleteClub", sMsg);			
		}
		return ret;		
	}
	
	/**
	 * This method is used to get an club item for Display in front end.
	 * @param nClubId
	 * @return CommunityClubInfo store club related information.
	 */	
	public CommunityClubInfo getClub(int nUserId, int nClubId)
	{
		CommunityClub db = new CommunityClub();
		return db.getItem(DOMAINNAME, nClubId);
	}
	/**
	 * This method is used to extract a club item for login or search.
	 * 
	 * @param nUserId is user id.
	 * @param sQuery is the query string.
	 * @return an item of result
	 */	
	public CommunityClubInfo getItemByQuery(int nUserId, String sQuery)
	{
		CommunityClub db = new CommunityClub();
		return db.getItemByQuery(DOMAINNAME, nUserId, sQuery);
	}
	
	/**
	 *Get Club object from Db.
	 */
	public CommunityClubInfo getItemWithMD5(int nClubId)
	{
		CommunityClub db = new CommunityClub();
		return db.getItemWithMD5(DOMAINNAME, nClubId);
	}
	
	/**
	 * This method is used to get Club's list from db.
	 * 
	 * @param nUserId is user id who sets it.
	 * @param nPage is page number.
	 * @param nMaxPerPage is maximum number of item per page.
	 * @param nAccessMode is access mode for the caller.
	 * @param nIncludeFlag is a dropdown list box value in front end.
	 * @return a result contaning all Clubs matching conditions.
	 */
	public List getClubList(int nUserId, int nPage, int nMaxPerPage, short nAccessMode,
			 short nIncludeFlag, boolean bIncludeTags)
	{
		CommunityClub db = new CommunityClub();
		return db.getSpecialList(DOMAINNAME, nUserId, nPage, nMaxPerPage, 
											nAccessMode, nIncludeFlag, bIncludeTags);
	}
	
	
	/**
	 * for the total number of Clubs based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nAccessMode is access mode, for searching all public/private Clubs. 
	 * @param nSearched is user's choice for popular or matching.
	 * @return Total Clubs if found, otherwise return -1.
	 */
	public int getClubTotal(int nUserId, short nAccessMode, short nSearched)
	{
		CommunityClub db = new CommunityClub();
		return db.getTotal(DOMAINNAME, nUserId, nAccessMode, nSearched, null);			
	}	
	
	/**
	 * for the list of Clubs based on UserID.
	 * 
	 * @param nUserId is user id that request the action.
	 * @param nAccessMode is access mode, for searching all public/private Clubs. 
	 * @param nSearched is user's choice for popular or matching.
	 * @return a list of Clubs.
	 */
	public List getClubTotalList(int nUserId, int nPage, int nMaxPerPage, short nAccessMode, 
			                     short nSearched, boolean bIncludeContent)
	{
		CommunityClub db = new CommunityClub();
		return db.getTotalList(DOMAINNAME, nUserId, nPage, nMaxPerPage, nAccessMode,
				               nSearched, bIncludeContent, null);				
	}
	
	/**
	 * This method is used to get some high rank clubs as popular clubs.
	 * 
	 * @param nUserId is user id searching.
	 * @param nPage is are for page number.
	 * @param nMaxPerPage is max number per page.
	 * @return a list to CommunityClubInfo type.
	 */
	public List getPopularClubList(int nUserId, int nPage, int nMaxPerPage, short nAccessMode)
	{
		CommunityClub db = new CommunityClub();
		return db.getPopularList(DOMAINNAME, nUserId, nPage, nMaxPerPage, nAccessMode);	
	}
	
	/**
	 * List Clubs by matching.
	 * 
	 * @param nUserId
	 * @param nPage
	 * @param nMaxPerPage
	 * @param nAccessMode
	 * @return
	 */
	public List getMatchedClubList(int nUserId, int nPage, int nMaxPerPage, short nAccessMode)
	{
		CommunityClub db = new CommunityClub();
		return db.getMatchedClubList(DOMAINNAME, nUserId, nPage, nMaxPerPage, nAccessMode);
	}
	
	/**
	 * This method is used to query email-pushing Clubs.
	 * 
	 * @param nUserId
	 * @return
	 */
	public List getEmailClubList(int nUserId, short nAccessMode)
	{
		CommunityClub db = new CommunityClub();
		return db.getEmailClubList(DOMAINNAME, nUserId, nAccessMode);
	}
	
	/**
	 * This method is used to get some strings through which the 
	 * object is symbolized. 
	 * 
	 * @param nPage is it wanted record page.
	 * @param nMaxPerPage is number of items listed on each page.
	 * @return List object.
	 */
	public List getPopularTagList(int nPage, int nMaxPerPage, short nAccessMode)
	{
		CommunityClub db = new CommunityClub();
		return db.getPopularTagList(DOMAINNAME, nPage, nMaxPerPage, nAccessMode);		
	}
	
	/**
	 * This method is used to get some strings through which the 
	 * object is symbolized. 
	 * 
	 * @param nPage is it wanted record page.
	 * @param nMaxPerPage is number of items listed on each page.
	 * @return List object.
	 */
	public List getMyPopularTagList(int nUserId, int nPage, int nMaxPerPage, int nAccessMode)
	{
		CommunityClub db = new CommunityClub();
		return db.getMyPopularTagList(DOMAINNAME, nUserId, nPage, nMaxPerPage, nAccessMode);			
	}	
	
	/**
	 * get the event list today by given club Id.
	 * 
	 * @param nClubId
	 * @return
	 */	
	public List getTodayEventListByClub(int nClubId, int nPage, int nMaxPerPage, short nAccessMode)
	{
		CommunityActionEvent db = new CommunityActionEvent();
		return db.getTodayList(DOMAINNAME, nClubId, nPage, nMaxPerPage, 
				               (short)-1, -1, nAccessMode, 5/*clubID*/);
	}
	
	/**
	 * get the event list yesteday by given club Id.
	 * 
	 * @return
	 */	
	public List getYesterdayEventLisByClub(int nClubId, int nPage, int nMaxPerPage, short nAccessMode)
	{
		CommunityActionEvent db = new CommunityActionEvent();
		return db.getYesterdayList(DOMAINNAME, nClubId, nPage, nMaxPerPage, 
                				   (short)-1, -1, nAccessMode, 5/*clubID*/);
	}
	
	/**
	 * get the event list thisweek by given club Id.
	 * 
	 * @return
	 */	
	public List getThisweekEventListByClub(int nClubId, int nPage, 
			                               int nMaxPerPage, short nAccessMode)
	{
		CommunityActionEvent db = new CommunityActionEvent();
		return db.getThisWeekList(DOMAINNAME, nClubId, nPage, nMaxPerPage, 
                				  (short)-1, -1, nAccessMode, 5/*clubID*/);			
	}
	
	/**
	 * to get action list from database by date frame.
	 * 
	 * @param nClubId
	 * @param nPage
	 * @param nMaxPerPage
	 * @param nAccessMode
	 * @param nDateFrame
	 * @return
	 */
	public List getListByDateFrame(int nClubId, int nPage, int nMaxPerPage, 
	                               short nAccessMode, short nDateFrame) {
		CommunityActionEvent db = new CommunityActionEvent();
		return db.getListByDateFrame(DOMAINNAME, nClubId, nPage, nMaxPerPage, 
        				        (short)-1, -1, nAccessMode, 5/*clubID*/, nDateFrame);			
	}
	
	
	/**
	 * This method is used to get url records. 
	 * 
	 * @param nClubId
	 * @param nPage
	 * @param nMaxPerPage
	 * @param nAccessMode
	 * @param nIncludeFlag
	 * @param urlm is a class that contains url parameters.
	 * @return a list to CommunityActionEventInfo objects.
	 */
	public List getUrlActionListByClub(int nClubId, int nPage, int nMaxPerPage, 
			                      short nAccessMode, short nIncludeFlag, 
			                      UrlMethod urlm) {
		CommunityActionEvent db = new CommunityActionEvent();
		
		int nListType = 5;
		if (nIncludeFlag == 2)
			nListType = 50;
		else if (nIncludeFlag == 1)
			nListType = 500;
		
		return db.getUrlListByDateFrame(DOMAINNAME, nClubId, nPage, nMaxPerPage, 
				nAccessMode, nListType, (short)7, urlm);
	}
	
	/**
	 * This method is used to get url records. 
	 * 
	 * @param nUserId
	 * @param nPage
	 * @param nMaxPerPage
	 * @param nAccessMode
	 * @param nListType 	 
	 * @param urlm is a class that contains url parameters.
	 * @return a list to CommunityActionEventInfo objects.
	 */
	public List getUrlActionListByUser(int nUserId, int nPage, int nMaxPerPage, 
            						   short nAccessMode, int nListType, 
            						   UrlMethod urlm) {
		CommunityActionEvent db = new CommunityActionEvent();		
		return db.getUrlListByDateFrame(DOMAINNAME, nUserId, nPage, nMaxPerPage, 
                						nAccessMode, nListType, (short)7, urlm);
	}	
	
	/******************************* Club Content ********************************/
	/**
	 * This method is used to get the content list by 
	 * table type and accessed clubs.
	 * 
	 * @param nClubId is clubs id list.
	 * @param nPage is page number, starting from 0.
	 * @param nMaxPerPage is maximum number per page.
	 * @param nTableType is table type for retrieving from db.
	 * @param nAccessMode is access mode.
	 * @param nUserId is user id. 
	 * @param nIncludeFlag is a title tag.
	 * @return a list to content result. 
	 */
	public List getTableItemListByClub(int nClubId, int nPage, int nMaxPerPage, 
							 	 short nTableType, short nAccessMode, short nIncludeFlag, 
							 	 int nUserId, String sKeyword) {
		return getTableItemListByClub(nClubId, nPage, nMaxPerPage, 
						 	 nTableType, nAccessMode, nIncludeFlag, 
						 	 nUserId, sKeyword, 0);		
	}	
	
	/**
	 * This method is used to get the content list by 
	 * table type and accessed clubs.
	 * 
	 * @param nClubId is clubs id list.
	 * @param nPage is page number, starting from 0.
	 * @param nMaxPerPage is maximum number per page.
	 * @param nTableType is table type for retrieving from db.
	 * @param nAccessMode is access mode.
	 * @param nUserId is user id. 
	 * @param nIncludeFlag is a title tag.
	 * @return a list to content result. 
	 */
	public List getTableItemListByClub(int nClubId, int nPage, int nMaxPerPage, 
							 	 short nTableType, short nAccessMode, short nIncludeFlag, 
							 	 int nUserId, String sKeyword, int nOption) {
		CommunityClub db = new CommunityClub();
		return db.getListByClub(DOMAINNAME, nClubId, nPage, nMaxPerPage, 
								nTableType, nAccessMode, nIncludeFlag, nUserId, sKeyword, nOption);		
	}
	
	/**
	 * This method is meant to get the neighbor item before or after 
	 * the given keyId; it currently always returns null.
	 * 
	 * @param nUserId is a user id (request user).
	 * @param nClubId is club id.
	 * @param nTableType is item type.
	 * @param nKeyId is key id of the given item.
	 * @param nAccessMode is access mode.
	 * @param nDirection is direction that caller needs.
	 * @return
	 */
	public Object goToNeighborItem(int nUserId, int nClubId, short nTableType, 
			                       int nKeyId, short nAccessMode, byte nDirection) {
		return null;
	}
	
	/**
	 * This method is used to join a club.
	 * 
	 * @param nClubId
	 * @param nUserId
	 * @return
	 */
	public Result joinClub(int nClubId, int nUserId)
	{
		Result ret = new Result();
		CommunityClubGroup db = new CommunityClubGroup();
		ret.m_nErrorNo = db.joinClub(DOMAINNAME, nClubId, nUserId);

		if (ret.m_nErrorNo != CommunityClubGroup.JOINCLUB_SUCCESSFUL && ret.m_nErrorNo != CommunityClubGroup.JOINCLUB_MEMBEREXISTING)
		{
			if (ret.m_nErrorNo == CommunityClubGroup.JOINCLUB_MEMBEREXISTING)
				ret.m_sError = "The user is a member already.";
			else if (ret.m_nErrorNo == CommunityClubGroup.JOINCLUB_NOTEXISTING)
				ret.m_sError = "The club is not existing.";
			else if (ret.m_nErrorNo == CommunityClubGroup.JOINCLUB_USERNOTFOUND)
				ret.m_sError = "The user is not existing.";
			else if (ret.m_nErrorNo == CommunityClubGroup.JOINCLUB_ADDITEMERROR)
				ret.m_sError = "Insert to db is failed, because " + db.getLastError();
			else
				ret.m_sError = "Because of joining policy of this club, you are not accepted to join it";
															
			writeToLogFile(16385, "joinClub-" + nClubId, ret.m_sError + " with " + nClubId + "," + nUserId);				
		}
		else
		{
			ret.m_nErrorNo = 0; //clean up for success
			writeToLogFile(4097, "joinClub-" + nClubId, "A user (" + nUserId + ") join the club.");
		}
		return ret;					
	}
	
	/**
	 * This method is used to remove an member from given club.
	 * 
	 * @param nClubId
	 * @param nUserId
	 * @return
	 */
	public boolean removeClubMember(int nClubId, int nUserId)
	{
		CommunityClubGroup db = new CommunityClubGroup();
		int nRet = db.removeClubMember(DOMAINNAME, nClubId, nUserId);
		if (nRet > 0)
			writeToLogFile(4097, "removeClubMember-" + nClubId, "A user ("
									   + nUserId + ") is removed from the club.");
		return nRet > 0;
	}
	
	/**
	 * This method is used to get user id list of club members.
	 * 
	 * @param nClubId is club id.
	 * @return return id array in type of integer. null for not found.
	 */
	public int[] getClubMemberIds(int nClubId) {
		CommunityClubGroup db = new CommunityClubGroup();
		return db.getMemberIds(DOMAINNAME, nClubId);
	}
	
	/**
	 * This method is used to determine if this user is a member
	 * of club.
	 * 
	 * @param nClubId is club id.
	 * @param nUserId is user id.
	 * @param nAccessMode is access mode from other users.
	 * @return true if being in, otherwise not.
	 */
	public boolean isClubMember(int nClubId, int nUserId, short nAccessMode) {
		CommunityClubGroup db = new CommunityClubGroup();
		return db.isClubMember(DOMAINNAME, nClubId, nUserId, nAccessMode);
	}
	
	
	/********************  Build Process  **********************/
	
	/**
	 * get status for the given file and user id.
	 * 
	 * @param nUserId is user id (owner of the file)
	 * @param sFileUrl is file url ("/user/x.html") 
	 * @return status <br>
	 * 		   0: Not yet started. <br>
	 * 		   1: In progress.<br>
	 * 		   2: Error.
	 * 		   3: Compiled. 
	 * 		   
	 */
	public short getBuildStatus(int nUserId, String sFileUrl) {
		CommunityBuildProcess db = new CommunityBuildProcess();
		return db.getBuildStatus(DOMAINNAME, nUserId, sFileUrl);
	}
	
	/**
	 * This method is used to remove the build file from DB.
	 * 
	 * @param nUserId
	 * @param sFileUrl
	 */
	public void removeBuildFile(int nUserId, String sFileUrl) {
		CommunityBuildProcess db = new CommunityBuildProcess();
		db.removeBuildFile(DOMAINNAME, nUserId, sFileUrl);
	}
	
	/**
	 * get json object for CommunityTable by KeyId and table type.
	 * 
	 * @param nTableType
	 * @param nKeyId
	 * @return
	 */
	public String getJsonObject(short nTableType, int nKeyId, boolean bIncludeTag) {
		if (nTableType == 1) {
			CommunityFavorite db = new CommunityFavorite();
			return "(" + db.getJsonItem(DOMAINNAME, nKeyId, bIncludeTag) + ")";
		}

		else if (nTableType == 3) {
			CommunityBlog db = new CommunityBlog();
			return "(" + db.getJsonItem(DOMAINNAME, nKeyId, bIncludeTag) + ")";
		}

		else if (nTableType == 2) {
			CommunityShop db = new CommunityShop();
			return "(" + db.getJsonItem(DOMAINNAME, nKeyId, bIncludeTag) + ")";
		}
		
		else if (nTableType == 4) {
			CommunityQA db = new CommunityQA();
			return "(" + db.getJsonItem(DOMAINNAME, nKeyId, bIncludeTag) + ")";
		}	
		else if (nTableType == 7) {
			CommunityPage db = new CommunityPage();
			return "(" + db.getJsonItem(DOMAINNAME, nKeyId, bIncludeTag) + ")";
		}		
		else if (nTableType == 5) {
			CommunityFile db = new CommunityFile();
			return "(" + db.getJsonItem(DOMAINNAME, nKeyId, bIncludeTag) + ")";
		}		
		else if (nTableType == 9) {
			CommunityClub db = new CommunityClub();
			return "(" + db.getJsonItem(DOMAINNAME, nKeyId, bIncludeTag) + ")";
		}
		else if (nTableType == 16) {
			CommunityQuiz db = new CommunityQuiz();
			return "(" + db.getJsonItem(DOMAINNAME, nKeyId, bIncludeTag) + ")";
		}
		else if (nTableType == 17) {
			CommunityQuizQuestion db = new CommunityQuizQuestion();
			return "(" + db.getJsonItem(DOMAINNAME, nKeyId, bIncludeTag) + ")";			
		}
		return "({})";
	}
	
	/*******************  Crawler ********************************/
	/**
	 * 
	 * @return
	 */
	public static List getWebsiteList() {
		return CommunityWebsite.getWebsiteList(getDomainName());
	}

	/**
	 * This method is used to get website by user feature.
	 * 
	 * @param sFeature is user feature set.
	 * @return
	 */
	public static List getWebsiteListByFeature(String sFeature) {
		return CommunityWebsite.getWebsiteListByFeature(getDomainName(), sFeature);
	}

	/**
	 * This method is used to get website by website name.
	 * 
	 * @param sWebsiteName is website name.
	 * @return
	 */
	public static CommunityWebsiteInfo getWebsiteInfoBySitename(String sWebsiteName) {
		return CommunityWebsite.getWebsiteInfoBySitename(getDomainName(), sWebsiteName);
	}
	
	/******************* Crawler End****************************/
	
	/**
	 * This method is used to get the location of an ip address or a host name.
	 * A host name is resolved to its ip address first.
	 * 
	 * @param sIp is ip address or host name.
	 * @return the location, null if the host could not be resolved.
	 */
	public static Location getLocationByIp(String sIp) {
		if (sIp.charAt(0) < '0' || sIp.charAt(0) > '9') {
			try {
				InetAddress ia = InetAddress.getByName(sIp);
				sIp = ia.getHostAddress();
			}
			catch (Exception x) {
				return null;
			}
		}
		return CityCountryLookup.getLocationByIp(sIp);
	}
	
	/********************  Mail List  **********************/
	/**
	 * This method is used to add an email to mail list and send the
	 * welcome letter of its group if there is one.
	 * 
	 * @param info is mail list info package.
	 * @return
	 */
	public Result addMailList(CommunityMailListInfo info)
	{
		Result ret = new Result();
		CommunityMailList db = new CommunityMailList();
		CommunityMailListInfo newInfo = db.setItem(DOMAINNAME, info, true);
		if (newInfo == null)
		{
			ret.m_nErrorNo = db.getLastErrorNo();
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "addMailList", db.getLastError());
		}
		else
		{
			ret.m_nKeyId = newInfo.NewslID;
			ret.m_nErrorNo = 0;
			String sMsg = "A " + info.EMail + " was added on mail list.";
			writeToLogFile(4097, "addMailList", sMsg);
			AutoResponseMessage arDB = new AutoResponseMessage();
			AutoResponseLetterInfo letterInfo = arDB.getTemplateLetter(DOMAINNAME, "E-Mail Templates", 
					                                                   "MailList-" + newInfo.m_GroupName);
			if (letterInfo != null)
			{
				EmailPackage ep = new EmailPackage();
				ep.m_ltTo.add(info.EMail);
				ep.m_sFrom = getConfigFileValue("service-email-from", "service@community.example");
				ep.m_sSubject = letterInfo.Subject;
				ep.m_sContent = letterInfo.Content;
				ep.m_sType = "text/html";
				sendEmail(ep, false);
			}
		}
		return ret;
	}
	
	public Result updateMailList(CommunityMailListInfo info)
	{
		Result ret = new Result();
		CommunityMailList db = new CommunityMailList();
		CommunityMailListInfo newInfo = db.setItem(DOMAINNAME, info, false);
		if (newInfo == null)
		{
			ret.m_nErrorNo = 1069;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "updateMailList", db.getLastError());
		}
		else
		{
			ret.m_nErrorNo = 0;
			ret.m_InfoObject = newInfo;
			String sMsg = "The mail (" + info.EMail + ") was update.";
			writeToLogFile(4097, "updateMailList", sMsg);
		}
		return ret;
	}
	
	public Result deleteMailList(int nNewslId)
	{
		Result ret = new Result();
		CommunityMailList db = new CommunityMailList();
		int nRet = db.deleteItem(DOMAINNAME, nNewslId);
		if (nRet <= 0)
		{
			ret.m_nErrorNo = 1071;
			ret.m_sError = Errors.getErrorDesc(ret.m_nErrorNo);
			writeToLogFile(16385, "deleteMailList", db.getLastError());
		}
		else
		{
			ret.m_nErrorNo = 0;
			String sMsg = "The Mail (" + nNewslId + ") was deleted.";
			writeToLogFile(4097, "deleteMailList", sMsg);
		}
		return ret;
	}
	
	public String getMailGroupName(int nGroupId) {
		CommunityMailList db = new CommunityMailList();
		return db.getGroupName(DOMAINNAME, nGroupId);
	}
	
	/**
	 * This method runs the garbage collector and logs the memory usage
	 * before and after it.
	 * 
	 * @param sProcessName is the name used in the log.
	 */
	public static void cleanMemory(String sProcessName) {
		Runtime rt = Runtime.getRuntime();
		writeToLogFile(1, sProcessName, 
				"Garbage Collector wake up =  " + rt.totalMemory() + "," + rt.freeMemory() + ",%" 
				+ (1.0F - (float)rt.freeMemory() / rt.totalMemory()) * 100.0F);
		System.gc();
		writeToLogFile(1, sProcessName, 
				"Finish Garbage clear up   =  " + rt.totalMemory() + "," + rt.freeMemory() + ",%" 
				+ (1.0F - (float)rt.freeMemory() / rt.totalMemory()) * 100.0F);
	}
	
	public static void main(String[] args) {
		new Service();
		System.out.println("Begin to testing...");
		InetAddress ip = null;
		String sysName = "www.yahoo.com";
		try {
			ip = InetAddress.getByName(sysName);
			ip.getHostAddress();
			Location lc = getLocationByIp(sysName);
			Utilities.dumpObject(lc);
		}
		catch (Exception x) {
			System.err.println(x.toString());
		}
	}
	
}
