package com.selvolor.dbengine.util;

import com.selvolor.dbengine.controller.Manager;
import com.selvolor.dbengine.database.CommunityFile;
import com.selvolor.dbengine.database.CommunityFileTransfer;
import com.selvolor.dbengine.database.CommunityStorage;
import com.selvolor.dbengine.database.CommunityUser;
import com.selvolor.dbengine.entry.Service;
import com.selvolor.dbengine.model.CommunityFileTransferInfo;
import com.selvolor.dbengine.model.CommunityStorageInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jets3t.service.Jets3tProperties;
import org.jets3t.service.S3Service;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.security.AWSCredentials;

/**
 * S3 file store over jets3t. Files are kept under the key "folder/name" in one bucket per access
 * mode: "public." + domain for mode 1 (public read) and "private." + domain for mode 8 (private,
 * read through signed URLs only).
 *
 * The settings come from selvolor.conf: s3-accesskey and s3-secretkey, and s3-endpoint
 * ("host:port") for an S3-compatible server other than Amazon. Without s3-accesskey nothing is sent,
 * the methods return null or false, and getObjectUrl gives the local storage URL.
 */
public class AmazonS3 {
	private static final int ACCESS_PUBLIC = 1;
	private static final int ACCESS_PRIVATE = 8;
	
	/**
	 * Done log files get this suffix, so analysisLog reads each file once.
	 */
	private static final String LOGFILE_DONE = ".done";
	
	/**
	 * A server access log line: owner, bucket, [time], remote ip, requester, request id, operation,
	 * key, "request-uri", status, error code, bytes sent, object size, ...
	 */
	private static final Pattern LOG_LINE = Pattern.compile(
			"^(\\S+) (\\S+) \\[([^\\]]+)\\] (\\S+) (\\S+) (\\S+) (\\S+) (\\S+) \"[^\"]*\" (\\S+) (\\S+) (\\S+) (\\S+)");
	
	/**
	 * One jets3t service (and its HTTP connection pool) is shared by every instance; it is built
	 * again only when the settings change.
	 */
	private static S3Service g_service = null;
	private static String g_sSettings = null;
	
	private S3Service m_service = null;
	private boolean m_bHttps = true;
	private String m_sLastError = null;
	
	public AmazonS3() {
		String sAccessKey = Manager.getConfigFileValue("s3-accesskey", null);
		if (sAccessKey == null || sAccessKey.length() == 0) {
			m_sLastError = "S3 is not configured (s3-accesskey).";
			return;
		}
		String sSecretKey = Manager.getConfigFileValue("s3-secretkey", "");
		String sEndpoint = Manager.getConfigFileValue("s3-endpoint", null);
		m_bHttps = sEndpoint == null || sEndpoint.length() == 0;
		
		synchronized (AmazonS3.class) {
			String sSettings = sEndpoint + "|" + sAccessKey + "|" + sSecretKey;
			if (!sSettings.equals(g_sSettings)) {
				Jets3tProperties props = new Jets3tProperties();
				if (!m_bHttps) {
					// An S3-compatible server: plain http, path-style bucket names, version 2 signatures.
					int nIndex = sEndpoint.indexOf(':');
					props.setProperty("s3service.s3-endpoint", nIndex == -1 ? sEndpoint : sEndpoint.substring(0, nIndex));
					props.setProperty("s3service.s3-endpoint-http-port", nIndex == -1 ? "80" : sEndpoint.substring(nIndex + 1));
					props.setProperty("s3service.https-only", "false");
					props.setProperty("s3service.disable-dns-buckets", "true");
					props.setProperty("storage-service.request-signature-version", "AWS2");
				}
				try {
					g_service = new RestS3Service(new AWSCredentials(sAccessKey, sSecretKey), null, null, props);
					g_sSettings = sSettings;
				} catch (Exception e) {
					g_service = null;
					m_sLastError = e.toString();
				}
			}
			m_service = g_service;
		}
	}
	
	public String getLastError() {
		return m_sLastError;
	}
	
	/**
	 * The bucket of the user files for an access mode.
	 */
	private static String getBucketName(int nAccessMode) {
		return (nAccessMode == ACCESS_PRIVATE ? "private." : "public.") + Service.getDomain();
	}
	
	/**
	 * A null folder gives the bare filename.
	 */
	public String getObjectName(String sFolder, String sFilename) {
		return sFolder == null ? sFilename : sFolder + "/" + sFilename;
	}
	
	/**
	 * The URL of a user file. Without S3 settings it is the local storage URL
	 * STORAGE_BASEURL/folder/name; a private file gets a signed URL valid for nMinutes.
	 */
	public static String getObjectUrl(String sFolder, String sName, int nAccessMode, int nMinutes) {
		AmazonS3 as3 = new AmazonS3();
		if (as3.m_service == null) {
			return CommunityFile.STORAGE_BASEURL + "/" + sFolder + "/" + sName;
		}
		return as3.getUrl(getBucketName(nAccessMode), as3.getObjectName(sFolder, sName), nAccessMode, nMinutes);
	}
	
	public String getS3ObjectUrl(S3Bucket bucket, S3Object s3obj, int nAccessMode, int nMinutes) {
		return getUrl(bucket.getName(), s3obj.getKey(), nAccessMode, nMinutes);
	}
	
	private String getUrl(String sBucketName, String sKey, int nAccessMode, int nMinutes) {
		if (m_service == null) return null;
		try {
			if (nAccessMode == ACCESS_PRIVATE) {
				Date dtExpiry = new Date(System.currentTimeMillis() + nMinutes * 60L * 1000);
				return m_service.createSignedGetUrl(sBucketName, sKey, dtExpiry, false);
			}
			return m_service.createUnsignedObjectUrl(sBucketName, sKey, false, m_bHttps, !m_bHttps);
		} catch (Exception e) {
			m_sLastError = e.toString();
			return null;
		}
	}
	
	/**
	 * Returns the bucket, creating it when it does not exist yet, or null on failure.
	 */
	public S3Bucket getBucket(String sBucketName) {
		if (m_service == null) return null;
		try {
			return m_service.getOrCreateBucket(sBucketName);
		} catch (Exception e) {
			m_sLastError = e.toString();
			return null;
		}
	}
	
	/**
	 * nType is the caller's tag of the content kind; it is not used here.
	 */
	public boolean saveObject(String sFolder, String sName, byte[] btData, int nAccessMode, short nType) {
		S3Object s3obj = new S3Object(getObjectName(sFolder, sName));
		s3obj.setDataInputStream(new ByteArrayInputStream(btData));
		s3obj.setContentLength(btData.length);
		return putObject(s3obj, nAccessMode);
	}
	
	/**
	 * The stream length is not known, so jets3t reads it into memory to find it.
	 */
	public boolean saveObject(String sFolder, String sName, InputStream in, int nAccessMode, short nType) {
		S3Object s3obj = new S3Object(getObjectName(sFolder, sName));
		s3obj.setDataInputStream(in);
		return putObject(s3obj, nAccessMode);
	}
	
	private boolean putObject(S3Object s3obj, int nAccessMode) {
		S3Bucket bucket = getBucket(getBucketName(nAccessMode));
		if (bucket == null) return false;
		s3obj.setAcl(nAccessMode == ACCESS_PRIVATE ? 
				AccessControlList.REST_CANNED_PRIVATE : AccessControlList.REST_CANNED_PUBLIC_READ);
		try {
			m_service.putObject(bucket, s3obj);
			return true;
		} catch (Exception e) {
			m_sLastError = e.toString();
			return false;
		}
	}
	
	/**
	 * Uploads a local file as the key folder/remoteName. Returns null on failure.
	 */
	public S3Object putFileObject2(S3Bucket bucket, String sFolder, String sLocalFile, String sRemoteName, int nAccessMode) {
		if (m_service == null) return null;
		try {
			S3Object s3obj = new S3Object(new File(sLocalFile));
			s3obj.setKey(getObjectName(sFolder, sRemoteName));
			s3obj.setAcl(nAccessMode == ACCESS_PRIVATE ? 
					AccessControlList.REST_CANNED_PRIVATE : AccessControlList.REST_CANNED_PUBLIC_READ);
			return m_service.putObject(bucket, s3obj);
		} catch (Exception e) {
			m_sLastError = e.toString();
			return null;
		}
	}
	
	/**
	 * A null prefix lists the whole bucket; a null delimiter lists every level. Returns null on
	 * failure.
	 */
	public S3Object[] getObjects(S3Bucket bucket, String sPrefix, String sDelimiter) {
		return listObjects(bucket.getName(), sPrefix, sDelimiter);
	}
	
	private S3Object[] listObjects(String sBucketName, String sPrefix, String sDelimiter) {
		if (m_service == null) return null;
		try {
			return m_service.listObjects(sBucketName, sPrefix, sDelimiter);
		} catch (Exception e) {
			m_sLastError = e.toString();
			return null;
		}
	}
	
	/**
	 * The caller reads and closes the stream. Returns null on failure.
	 */
	public InputStream getObjectInStream(S3Bucket bucket, String sKey) {
		if (m_service == null) return null;
		try {
			return m_service.getObject(bucket.getName(), sKey).getDataInputStream();
		} catch (Exception e) {
			m_sLastError = e.toString();
			return null;
		}
	}
	
	public boolean deleteObject(S3Bucket bucket, String sKey) {
		return removeObject(bucket.getName(), sKey);
	}
	
	public boolean deleteObject(String sFolder, String sName, int nAccessMode) {
		return removeObject(getBucketName(nAccessMode), getObjectName(sFolder, sName));
	}
	
	private boolean removeObject(String sBucketName, String sKey) {
		if (m_service == null) return false;
		try {
			m_service.deleteObject(sBucketName, sKey);
			return true;
		} catch (Exception e) {
			m_sLastError = e.toString();
			return false;
		}
	}
	
	/**
	 * Deletes every object under the folder and returns how many were deleted.
	 */
	public int deleteObjects(String sFolder, int nAccessMode) {
		String sBucketName = getBucketName(nAccessMode);
		S3Object[] objects = listObjects(sBucketName, sFolder + "/", null);
		int nCount = 0;
		for (int i=0; objects != null && i<objects.length; i++) {
			if (removeObject(sBucketName, objects[i].getKey()))
				nCount++;
		}
		return nCount;
	}
	
	/**
	 * Reads the S3 server access log files in sLogFolder and adds one CommunityFileTransfer row per
	 * object GET or PUT on the user file buckets. Each file read is renamed with the suffix ".done".
	 * Returns the number of rows added.
	 */
	public int analysisLog(String sLogFolder) {
		File[] arFile = new File(sLogFolder).listFiles();
		String sDomainName = Service.getDomainName();
		String sPublicBucket = getBucketName(ACCESS_PUBLIC);
		String sPrivateBucket = getBucketName(ACCESS_PRIVATE);
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.US);
		CommunityFileTransfer db = new CommunityFileTransfer();
		int nCount = 0;
		
		for (int f=0; arFile != null && f<arFile.length; f++) {
			if (!arFile[f].isFile() || arFile[f].getName().endsWith(LOGFILE_DONE)) continue;
			
			try {
				BufferedReader reader = new BufferedReader(new FileReader(arFile[f]));
				String sLine;
				while ((sLine = reader.readLine()) != null) {
					Matcher m = LOG_LINE.matcher(sLine);
					if (!m.find()) continue;
					
					String sBucket = m.group(2), sOperation = m.group(7);
					if (!sBucket.equals(sPublicBucket) && !sBucket.equals(sPrivateBucket)) continue;
					if (!"REST.GET.OBJECT".equals(sOperation) && !"REST.PUT.OBJECT".equals(sOperation)) continue;
					String sKey = URLDecoder.decode(m.group(8), "UTF-8");
					int nIndex = sKey.indexOf('/');
					if (nIndex == -1) continue;
					
					CommunityFileTransferInfo info = new CommunityFileTransferInfo();
					info.UserID = CommunityUser.getUserIDByMD5(sDomainName, sKey.substring(0, nIndex));
					info.ClientIP = m.group(4);
					info.Method = sOperation.indexOf("GET") != -1 ? "Get" : "Put";
					info.AccessMode = (short)(sBucket.equals(sPrivateBucket) ? ACCESS_PRIVATE : ACCESS_PUBLIC);
					info.StatusCode = m.group(9);
					info.AccessDate = Utilities.getDateTime(sdf.parse(m.group(3)));
					info.Filename = sKey.substring(nIndex + 1);
					// A GET is counted by the bytes sent, a PUT by the object size.
					info.FileSize = Utilities.getLong(info.Method.equals("Get") ? m.group(11) : m.group(12), 0);
					if (db.setItem(sDomainName, info, true) != null)
						nCount++;
				}
				reader.close();
			} catch (Exception e) {
				m_sLastError = e.toString();
				e.printStackTrace();
			}
			arFile[f].renameTo(new File(arFile[f].getPath() + LOGFILE_DONE));
		}
		
		return nCount;
	}
	
	/**
	 * Adds up the public and private files and bytes of each user folder and stores one
	 * CommunityStorage row per user. Returns false when the buckets cannot be listed.
	 */
	public boolean analysisDiskSpace() {
		Map<String, CommunityStorageInfo> mpData = new HashMap<String, CommunityStorageInfo>();
		int arMode[] = {ACCESS_PUBLIC, ACCESS_PRIVATE};
		for (int n=0; n<arMode.length; n++) {
			S3Object[] objects = listObjects(getBucketName(arMode[n]), null, null);
			if (objects == null) return false;
			
			for (int i=0; i<objects.length; i++) {
				// A key ending with '/' is a folder entry, not a file.
				String sKey = objects[i].getKey();
				int nIndex = sKey.indexOf('/');
				if (nIndex == -1 || sKey.endsWith("/")) continue;
				
				String sMD5 = sKey.substring(0, nIndex);
				CommunityStorageInfo info = mpData.get(sMD5);
				if (info == null) {
					info = new CommunityStorageInfo();
					info.m_MD5 = sMD5;
					mpData.put(sMD5, info);
				}
				if (arMode[n] == ACCESS_PRIVATE) {
					info.PrivateFiles++;
					info.PrivateSpaceUsed += objects[i].getContentLength();
				} else {
					info.PublicFiles++;
					info.PublicSpaceUsed += objects[i].getContentLength();
				}
			}
		}
		
		CommunityStorage.updateAllInfo(Service.getDomainName(), mpData);
		return true;
	}
}
