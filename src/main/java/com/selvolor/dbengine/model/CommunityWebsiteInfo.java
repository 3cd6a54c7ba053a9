/*
 * Holds one site's text pieces: name, description, logo URL, top link, toolbar, footer, two main
 * contents and params; getInstance casts the inherited factory's result.
 */
package com.selvolor.dbengine.model;

public class CommunityWebsiteInfo extends BasicInfo {
	
	public int SiteID;
	public String SiteName;
	public String Description;
	public String Feature;
	public String LogoUrl;
	public String TopLink;
	public String Toolbar;
	public String Footer;
	public String MainContent;
	public String MainContent2;
	public String Params;
	public String CreateDate;
	
	public static CommunityWebsiteInfo getInstance(boolean bInitial) {
		return (CommunityWebsiteInfo)getInstance(CommunityWebsiteInfo.class, bInitial);
	}
}
