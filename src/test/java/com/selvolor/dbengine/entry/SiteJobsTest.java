/*
 * Exercises site-wide jobs of Service against the started test root: naming a paid sub-domain,
 * reading stored disk usage, referral digests that upgrade a member, build-status marks, blog
 * JSON, website lookups, action hit counting and its flush to the table, cache cleanup, and
 * captcha checks. Each test signs up its own member and adds nanoTime suffixes to names, so tests
 * sharing the database don't collide. g_service comes from ServiceJobsBase, whose @BeforeClass
 * starts TestRoot before any test here runs.
 */
package com.selvolor.dbengine.entry;

import static com.selvolor.dbengine.TestRoot.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvolor.dbengine.database.CommunityAction;
import com.selvolor.dbengine.database.CommunityStorage;
import com.selvolor.dbengine.database.CommunitySubdomain;
import com.selvolor.dbengine.database.CommunityWebsite;
import com.selvolor.dbengine.model.CommunityActionInfo;
import com.selvolor.dbengine.model.CommunityBlogInfo;
import com.selvolor.dbengine.model.CommunityStorageInfo;
import com.selvolor.dbengine.model.CommunitySubdomainInfo;
import com.selvolor.dbengine.model.CommunityUserInfo;
import com.selvolor.dbengine.model.CommunityWebsiteInfo;
import com.selvolor.dbengine.util.CaptchaService;
import com.selvolor.dbengine.util.Utilities;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;

public class SiteJobsTest extends ServiceJobsBase {

	@Test
	public void subDomainIsNamedAndStorageIsRead() {
		CommunityUserInfo user = signUp("site");
		// a paid sub-domain, as the PayPal callback adds it
		CommunitySubdomainInfo paid = CommunitySubdomainInfo.getInstance(true);
		paid.UserID = user.UserID;
		paid.EMail = user.EMail;
		paid.PayStatus = 1;
		// The paid row is stored without a Name; the SubID it returns is the key that
		// updateSubDomain fills in below.
		int nSubId = new CommunitySubdomain().setItem(Service.getDomainName(), paid, true).SubID;
		String sName = "sub" + System.nanoTime();
		// The nanoTime suffix keeps the name unused, so it is available before the update and
		// taken after it.
		assertTrue(g_service.isDomainAvailable(Service.getDomainName(), sName));
		CommunitySubdomainInfo info = CommunitySubdomainInfo.getInstance(true);
		info.SubID = nSubId;
		info.Name = sName;
		// updateSubDomain finds the row by SubID and returns the stored info, whose EMail comes
		// from the paid row, since info never set one.
		Service.Result ret = g_service.updateSubDomain(info);
		assertEquals(0, ret.getErrorNo());
		assertEquals(user.EMail, ((CommunitySubdomainInfo)ret.getInfoObject()).EMail);
		assertFalse(g_service.isDomainAvailable(Service.getDomainName(), sName));
		List ltSub = g_service.getSubDomainList(user.UserID, 0, 10);
		assertEquals(1, ltSub.size());
		assertEquals(sName, ((CommunitySubdomainInfo)ltSub.get(0)).Name);
		// A SubID of -1 matches no row, so the update is refused with error 1069.
		info.SubID = -1;
		assertEquals(1069, g_service.updateSubDomain(info).getErrorNo());

		// the disk space of the member's folder, as the S3 analysis stores it
		assertEquals(-1, g_service.getStorage(null, user.UserID).StoreID);
		CommunityStorageInfo space = new CommunityStorageInfo();
		// updateAllInfo takes a map keyed by the member's UserCode, with the same code in m_MD5;
		// getStorage then finds the numbers by UserID.
		space.m_MD5 = user.UserCode;
		space.PublicFiles = 3;
		space.PublicSpaceUsed = 1234;
		Map mpData = new HashMap();
		mpData.put(user.UserCode, space);
		CommunityStorage.updateAllInfo(Service.getDomainName(), mpData);
		CommunityStorageInfo storage = g_service.getStorage(null, user.UserID);
		assertEquals(3, storage.PublicFiles);
		assertEquals(1234, storage.PublicSpaceUsed);
	}

	@Test
	public void digestsTellTheNewsAndUpgradeAMemberWithTenReferrals() {
		CommunityUserInfo user = signUp("site");
		// sSince opens the digest window; with no referrals yet the digest for it is null.
		String sSince = Utilities.getTodayDateTime();
		assertNull(Service.getUserMessage(1, user.UserID, sSince, false));
		for (int i = 0; i < 10; i++)
			signUp("site", "site" + System.nanoTime() + "@test.example", user.UserID);
		String sMessage = Service.getUserMessage(1, user.UserID, sSince, false);
		// After ten referred sign-ups the digest counts them, congratulates the member on the
		// upgrade and links the member's e-mail, with no promotion offer.
		assertTrue(sMessage, sMessage.contains("10  new members sign up in your pages"));
		assertTrue(sMessage, sMessage.contains("<B>Congratulation!</B>"));
		assertFalse(sMessage, sMessage.contains("Special promotion offer"));
		assertTrue(sMessage, sMessage.contains("email=" + user.EMail));
		// The upgrade adds the member to the build ids and sets UserType to 1; a second digest no
		// longer congratulates, so the upgrade is reported once.
		assertTrue(Arrays.asList(Service.getBuildIds()).contains("" + user.UserID));
		assertEquals(1, g_service.getUserInfo(user.UserID).UserType);
		assertFalse(Service.getUserMessage(1, user.UserID, sSince, false).contains("Congratulation"));
		assertTrue(Service.getTotalItemsOfTables(user.UserID, null).contains("<li> <UW>You have referenced</UW> 10 <UW>people to join</UW>"));

		// The admin digest counts every member joined since sSince, including other tests'
		// sign-ups, so only a lower bound of 10 is checked.
		Matcher m = Pattern.compile("<li>(\\d+) new members were joined.</li>").matcher(Service.getAdminMessage(sSince));
		assertTrue(m.find());
		assertTrue(Integer.parseInt(m.group(1)) >= 10);
	}

	@Test
	public void buildStatusJsonWebsitesSiteInfoAndActionHits() throws Exception {
		CommunityUserInfo user = signUp("site");
		String sFileUrl = "/" + user.UserCode + "/index.html";
		// The first call marks the file and returns 0, so the second returns 1; removeBuildFile
		// clears the mark and the status is 0 again.
		assertEquals(0, g_service.getBuildStatus(user.UserID, sFileUrl));
		assertEquals(1, g_service.getBuildStatus(user.UserID, sFileUrl));
		g_service.removeBuildFile(user.UserID, sFileUrl);
		assertEquals(0, g_service.getBuildStatus(user.UserID, sFileUrl));
		Service.addBuildId(user.UserID);
		assertTrue(Arrays.asList(Service.getBuildIds()).contains("" + user.UserID));

		CommunityBlogInfo blog = new CommunityBlogInfo();
		blog.UserID = user.UserID;
		blog.Subject = "Json";
		blog.m_Tag = "a,b";
		int nBlog = g_service.addBlog(blog).m_nKeyId;
		// Type 3 with the blog's id renders the blog's fields inside ({ }), while an unknown type
		// 99 gives the empty ({}).
		String sJson = g_service.getJsonObject((short)3, nBlog, true);
		assertTrue(sJson, sJson.startsWith("({\"BlogID\":\"" + nBlog + "\"") && sJson.endsWith("})"));
		assertTrue(sJson, sJson.contains("\"Subject\":\"Json\"") && sJson.contains("\"m_Tag\":\"a,b\""));
		assertEquals("({})", g_service.getJsonObject((short)99, nBlog, true));

		CommunityWebsiteInfo site = new CommunityWebsiteInfo();
		site.SiteName = "site" + System.nanoTime();
		site.Feature = "feature" + System.nanoTime();
		int nSiteId = new CommunityWebsite().addItem(Service.getDomainName(), site, true);
		assertTrue(Service.getWebsiteList().size() >= 1);
		assertEquals(1, Service.getWebsiteListByFeature(site.Feature).size());
		// The upper-cased name still finds the row, so the lookup ignores case.
		assertEquals(nSiteId, Service.getWebsiteInfoBySitename(site.SiteName.toUpperCase()).SiteID);
		assertEquals("Hostsite", Service.getSiteName());
		assertEquals("UTF-8", Service.getCharset());
		assertEquals("Hostsite", Service.getSiteInfo().Name);

		String sAction = "Action" + System.nanoTime();
		// Hits are summed by name without regard to case, so 3 and 2 make 5 before anything is
		// written.
		g_service.updateAction(sAction, 3);
		g_service.updateAction(sAction.toUpperCase(), 2);
		assertEquals(5, Service.getActionHits(sAction));
		// the background process writes the hits to the table
		assertTrue(CommunityAction.writeActions(60 * 1000) > 0);
		boolean bWritten = false;
		for (Object info : new CommunityAction().getList(Service.getDomainName()))
			bWritten |= sAction.equalsIgnoreCase(((CommunityActionInfo)info).Name) && ((CommunityActionInfo)info).Hits == 5;
		assertTrue(bWritten);
	}

	@Test
	public void cacheCleaningRemovesFilesOlderThanADay() throws Exception {
		// cleanCacheFiles works on the cachefile folder under the website folder, which must
		// already exist.
		File cache = new File(Service.getWebsiteFolder(), "cachefile");
		assertTrue(cache.isDirectory());
		File old = new File(cache, "old" + System.nanoTime() + ".html");
		File fresh = new File(cache, "fresh" + System.nanoTime() + ".html");
		assertTrue(old.createNewFile() && fresh.createNewFile());
		// Twenty-five hours puts this file past the one-day limit, while the fresh file is kept.
		old.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
		Service.cleanCacheFiles();
		assertFalse(old.exists());
		assertTrue(fresh.exists());
	}

	@Test
	public void captchaImageAndAnswer() throws Exception {
		// A new key per run gets its own stored answer.
		String sKey = "key" + System.nanoTime();
		byte[] btImage = g_service.getCaptchaImage(sKey);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(btImage));
		assertNotNull(image);
		assertTrue(image.getWidth() > 0 && image.getHeight() > 0);
		// the answer drawn in the image
		Field field = CaptchaService.class.getDeclaredField("m_mpAnswers");
		field.setAccessible(true);
		String sAnswer = (String)((Map)field.get(null)).get(sKey);
		// The lower-cased answer is accepted, so case is ignored; the same answer then fails with
		// 1019, so an answer is good once, and after a new image a wrong answer also gives 1019.
		assertEquals(0, g_service.validateCaptcha(sKey, sAnswer.toLowerCase()).getErrorNo());
		assertEquals(1019, g_service.validateCaptcha(sKey, sAnswer).getErrorNo());
		g_service.getCaptchaImage(sKey);
		assertEquals(1019, g_service.validateCaptcha(sKey, "wrong").getErrorNo());
	}
}
