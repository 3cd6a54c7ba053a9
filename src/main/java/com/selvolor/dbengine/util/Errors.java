/*
 * Maps numeric error codes to user-facing messages. The public constants name the codes by
 * feature. m_arList pairs each code that has a message with its text. getErrorDesc scans that
 * table, and getErrorDesc1 adds one substitution for messages that carry the %s1% placeholder.
 * Codes with no row, such as ERROR_ITEMEXISTED or ERROR_ADDPERSONALPAGE, yield an empty string
 * rather than null, so callers can concatenate the result without a null check.
 */
package com.selvolor.dbengine.util;

public class Errors {

	/**
	 * The 301 to 303 codes have no row in m_arList, so getErrorDesc returns "" for them.
	 */
	public static final int ERROR_ITEMEXISTED			= 301;
	public static final int ERROR_ITEMNOTEXISTED		= 302;
	public static final int ERROR_NOANYCHANGE			= 303;
	/**
	 * Code values only need to be unique within the class: getErrorDesc returns the first matching
	 * row, so two constants with the same value would share the text of whichever row comes first.
	 */
	public static final int ERROR_USERREGISTER			= 1001;
	public static final int ERROR_USEREXISTED			= 1002;
	public static final int ERROR_UPDATEUSERINFO		= 1003;
	public static final int ERROR_UPDATEPROFILE			= 1005;
	public static final int ERROR_VALIDATECODE			= 1009;
	public static final int ERROR_ACCCOUTACTIVE			= 1011;
	public static final int ERROR_USERLOGIN				= 1013;
	public static final int ERROR_REMOVEUSER			= 1015;
	public static final int ERROR_CAPTCHAIMAGE			= 1017;
	public static final int ERROR_VALIDATECAPTCHA		= 1019;
	public static final int ERROR_SETRELATION			= 1021;
	public static final int ERROR_REMOVERELATION		= 1022;
	public static final int ERROR_SENDEMAIL				= 1023;
	public static final int ERROR_ADDFAVORITE			= 1025;
	public static final int ERROR_GETFAVORITE			= 1027;
	public static final int ERROR_UPDATEFAVORITE		= 1029;
	public static final int ERROR_DELETEFAVORITE		= 1031;
	public static final int ERROR_GETCONTENT			= 1033;
	public static final int ERROR_ADDSHOP				= 1035;
	public static final int ERROR_GETSHOP				= 1037;
	public static final int ERROR_UPDATESHOP			= 1039;
	public static final int ERROR_DELETESHOP			= 1041;
	public static final int ERROR_ADDFILE				= 1043;
	public static final int ERROR_GETFILE				= 1045;
	public static final int ERROR_UPDATEFILE			= 1047;
	public static final int ERROR_DELETEFILE			= 1049;
	public static final int ERROR_ADDBLOG				= 1051;
	public static final int ERROR_GETBLOG				= 1053;
	public static final int ERROR_UPDATEBLOG			= 1055;
	public static final int ERROR_DELETEBLOG			= 1057;
	public static final int ERROR_ADDCOMMENT			= 1059;
	public static final int ERROR_GETCOMMENT			= 1061;
	public static final int ERROR_DELETECOMMENT			= 1063;
	public static final int ERROR_ADDQA					= 1065;
	public static final int ERROR_GETQA					= 1067;
	public static final int ERROR_UPDATEQA				= 1069;
	public static final int ERROR_DELETEQA				= 1071;
	public static final int ERROR_ADDANSWER				= 1073;
	public static final int ERROR_GETANSWER				= 1075;
	public static final int ERROR_DELETEANSWER			= 1077;
	public static final int ERROR_ADDMESSAGE			= 1079;
	public static final int ERROR_GETMESSAGE			= 1081;
	public static final int ERROR_UPDATEMESSAGE			= 1083;
	public static final int ERROR_DELETEMESSAGE			= 1085;
	/**
	 * The personal-page codes have no row in m_arList, so their description is an empty string.
	 */
	public static final int ERROR_ADDPERSONALPAGE		= 1090;
	public static final int ERROR_GETPERSONALPAGE		= 1091;
	public static final int ERROR_UPDATEPERSONALPAGE	= 1092;
	public static final int ERROR_DELETEPERSONALPAGE	= 1093;
	public static final int ERROR_SAVES3OBJECT			= 1100;
	/**
	 * From 1200 each feature takes a block of ten, with add, get, update and delete at offsets 0
	 * to 3; for example ERROR_UPDATEPAGE is 1210 + 2.
	 */
	public static final int ERROR_ADDGROUP				= 1200;
	public static final int ERROR_GETGROUP				= 1201;
	public static final int ERROR_UPDATEGROUP			= 1202;
	public static final int ERROR_DELETEGROUP			= 1203;
	public static final int ERROR_ADDPAGE				= 1210;
	public static final int ERROR_GETPAGE				= 1211;
	public static final int ERROR_UPDATEPAGE			= 1212;
	public static final int ERROR_DELETEPAGE			= 1213;
	public static final int ERROR_ADDFILESHARE			= 1220;
	public static final int ERROR_GETFILESHARE			= 1221;
	public static final int ERROR_UPDATEFILESHARE		= 1222;
	public static final int ERROR_DELETEFILESHARE		= 1223;

	/**
	 * Each row is {int[] codes, String message}, stored as Object so it needs casts on the way
	 * out. getErrorDesc reads only element 0 of the int array, so a row answers for just one code
	 * even though the array could hold more. The ERROR_SENDEMAIL text is the only message with the
	 * %s1% placeholder that getErrorDesc1 fills in.
	 */
	private static Object[][] m_arList = {
		{new int[]{ERROR_USERREGISTER}, "An error occured when trying to signup. Please try it later."},
		{new int[]{ERROR_USEREXISTED}, "The same E-Mail account has existed in our system, please try to use a different E-Mail address to signup."},
		{new int[]{ERROR_UPDATEUSERINFO}, "Your information is not updated, Please try it later."},
		{new int[]{ERROR_UPDATEPROFILE}, "Your profile information is not updated, Please try it later."},
		{new int[]{ERROR_VALIDATECODE}, "The Email or validate code is not correct."},
		{new int[]{ERROR_ACCCOUTACTIVE}, "Your account is not active. You need to validate it first. The validate information is sent to you by email when you signup it."},
		{new int[]{ERROR_USERLOGIN}, "Your E-Mail or password is not correct. Please try to use a different one."},
		{new int[]{ERROR_REMOVEUSER}, "User is not removed for same reason. Please try it later."},
		{new int[]{ERROR_CAPTCHAIMAGE}, "An error occured when create a captcha image."},
		{new int[]{ERROR_VALIDATECAPTCHA}, "Your E-Mail or password is not correct. Please try to use a different one."},
		{new int[]{ERROR_SETRELATION}, "The relation is not setup. Please try to use a different one."},
		{new int[]{ERROR_REMOVERELATION}, "The relation was not remvoed. Please try to use a different one."},
		{new int[]{ERROR_SENDEMAIL}, "Sending the email to %s1% was failed. Please try it later."},
		{new int[]{ERROR_ADDFAVORITE}, "An error occured when trying to add a favorite item."},
		{new int[]{ERROR_GETFAVORITE}, "It can not find the favorite item."},
		{new int[]{ERROR_UPDATEFAVORITE}, "An error occured when trying to update a favorite. Please try it later."},
		{new int[]{ERROR_DELETEFAVORITE}, "An error occured when trying to delete a favorite. Please try it later."},
		{new int[]{ERROR_GETCONTENT}, "An error occured when trying to get content. Please try it later."},
		{new int[]{ERROR_ADDSHOP}, "An error occured when trying to add a shop item."},
		{new int[]{ERROR_GETSHOP}, "It can not find the shop item."},
		{new int[]{ERROR_UPDATESHOP}, "An error occured when trying to update a shop item. Please try it later."},
		{new int[]{ERROR_DELETESHOP}, "An error occured when trying to delete a shop item. Please try it later."},
		{new int[]{ERROR_ADDFILE}, "An error occured when trying to add a file item."},
		{new int[]{ERROR_GETFILE}, "It can not find the file item."},
		{new int[]{ERROR_UPDATEFILE}, "An error occured when trying to update a file item. Please try it later."},
		{new int[]{ERROR_DELETEFILE}, "An error occured when trying to delete a file item. Please try it later."},
		{new int[]{ERROR_ADDBLOG}, "An error occured when trying to add a blog item."},
		{new int[]{ERROR_GETBLOG}, "It can not find the blog item."},
		{new int[]{ERROR_UPDATEBLOG}, "An error occured when trying to update a blog item. Please try it later."},
		{new int[]{ERROR_DELETEBLOG}, "An error occured when trying to delete a blog item. Please try it later."},
		{new int[]{ERROR_ADDCOMMENT}, "An error occured when trying to add a comment item."},
		{new int[]{ERROR_GETCOMMENT}, "It can not find the comment item."},
		{new int[]{ERROR_DELETECOMMENT}, "An error occured when trying to delete a comment item. Please try it later."},
		{new int[]{ERROR_ADDQA}, "An error occured when trying to add a QA item."},
		{new int[]{ERROR_GETQA}, "It can not find the QA item."},
		{new int[]{ERROR_UPDATEQA}, "An error occured when trying to update a QA item. Please try it later."},
		{new int[]{ERROR_DELETEQA}, "An error occured when trying to delete a QA item. Please try it later."},
		{new int[]{ERROR_ADDANSWER}, "An error occured when trying to add a answer item."},
		{new int[]{ERROR_GETANSWER}, "It can not find the answer item."},
		{new int[]{ERROR_DELETEANSWER}, "An error occured when trying to delete a answer item. Please try it later."},
		{new int[]{ERROR_ADDMESSAGE}, "An error occured when trying to add a message item."},
		{new int[]{ERROR_GETMESSAGE}, "It can not find the message item."},
		{new int[]{ERROR_UPDATEMESSAGE}, "An error occured when trying to update a message item. Please try it later."},
		{new int[]{ERROR_DELETEMESSAGE}, "An error occured when trying to delete a message item. Please try it later."},
		{new int[]{ERROR_SAVES3OBJECT}, "An error occured when trying to save your file. Please try it later."},
		{new int[]{ERROR_ADDGROUP}, "An error occured when trying to add a group."},
		{new int[]{ERROR_GETGROUP}, "It can not find the group."},
		{new int[]{ERROR_UPDATEGROUP}, "An error occured when trying to update a group. Please try it later."},
		{new int[]{ERROR_DELETEGROUP}, "An error occured when trying to delete a group. Please try it later."},
		{new int[]{ERROR_ADDPAGE}, "An error occured when trying to add a page."},
		{new int[]{ERROR_GETPAGE}, "It can not find the page."},
		{new int[]{ERROR_UPDATEPAGE}, "An error occured when trying to update a page. Please try it later."},
		{new int[]{ERROR_DELETEPAGE}, "An error occured when trying to delete a page. Please try it later."},
		{new int[]{ERROR_ADDFILESHARE}, "An error occured when trying to add a file share."},
		{new int[]{ERROR_GETFILESHARE}, "It can not find the file share."},
		{new int[]{ERROR_UPDATEFILESHARE}, "An error occured when trying to update a file share. Please try it later."},
		{new int[]{ERROR_DELETEFILESHARE}, "An error occured when trying to delete a file share. Please try it later."},
		
	};
	
	/**
	 * Linear scan in table order, comparing nErrorNo with the first int of each row's array and
	 * returning that row's message cast to String on the first hit.
	 */
	public static String getErrorDesc(int nErrorNo) {
		for (int i=0; i < m_arList.length; i++) {
			if (nErrorNo == ((int [])m_arList[i][0])[0] )
				return (String)m_arList[i][1];
		}
		// Unknown codes fall through to an empty string, never null; for example getErrorDesc(301)
		// returns "" because 301 has no row.
		return "";
	}
	/**
	 * Example: getErrorDesc1(ERROR_SENDEMAIL, "x") looks up 1023 and gives "Sending the email to x
	 * was failed. Please try it later."; a message without the placeholder comes back unchanged,
	 * and an unknown code gives "".
	 */
	public static String getErrorDesc1(int nErrorNo, String sParam1) {
		String sError = getErrorDesc(nErrorNo);
		// %s1% is compiled as a regular expression, which matches literally since % has no special
		// meaning, but sParam1 is a replaceAll replacement, so any $ or backslash in it is read as
		// a group reference or escape rather than copied.
		return sError.replaceAll("%s1%", sParam1);
	}	
	
}
