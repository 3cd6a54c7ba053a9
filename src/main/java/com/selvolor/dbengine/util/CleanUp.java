package com.selvolor.dbengine.util;

import java.io.File;

import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.model.CommunityUserInfo;

/**
 * Removes the static html pages generated for a removed user (Service.removeUser).
 * 
 * A user's pages are served as http://<subdomain>.<domain>/<UserCode>/index.html (see
 * CommunityUser.getUrlLink and CommunitySubdomain.getHomeUrl). A subdomain maps to the folder of
 * that name under the website folder, as files.<domain>/storage is Manager.getStorageFolder(),
 * so the pages of one user are <website folder>/<subdomain>/<UserCode>.
 */
public class CleanUp {

	/** the subdomains CommunityUser.getUrlLink links a user's pages under, and UrlMethod's "track". */
	private static final String[] PAGE_SUBDOMAINS = {"home", "blog", "qa", "friends", "favorite",
			"shop", "quiz", "page", "clubs", "message", "storage", "track"};

	public void removeUserAccount(CommunityUserInfo info) {
		if (info == null || info.UserCode == null || info.UserCode.length() == 0) {
			return;
		}
		
		for (int i = 0; i < PAGE_SUBDOMAINS.length; i++) {
			File folder = new File(Manager.getWebsiteFolder() + "/" + PAGE_SUBDOMAINS[i] + "/" + info.UserCode);
			if (folder.exists()) {
				removeFolder(folder);
			}
		}
	}

	private void removeFolder(File folder) {
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				removeFolder(files[i]);
			} else {
				files[i].delete();
			}
		}
		folder.delete();
	}
}
