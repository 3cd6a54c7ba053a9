/*
 * Copies files between local disk and one S3 bucket named "backup." plus the service domain, using
 * object helpers inherited from AmazonS3. Every public operation first obtains the bucket through
 * getStoreBucket, which caches it in a static field shared by all instances, and does nothing when
 * the bucket is null. The bulk methods list objects under a folder and filter them by key
 * substring or modification date. They return how many objects they acted on. main drives a full
 * listing followed by a filtered download.
 */
package com.selvolor.dbengine.util;

import com.selvolor.dbengine.entry.Service;

import java.io.InputStream;
import java.util.Date;

import org.jets3t.service.model.S3Bucket;
import org.jets3t.service.model.S3Object;

public class FileStorage extends AmazonS3 {
	
	private static S3Bucket	m_bucket = null;
	
	public S3Bucket getStoreBucket() {
		// A null bucket is not cached, so the lookup is repeated on the next call until it returns
		// one.
		if (m_bucket == null) {
			m_bucket = getBucket("backup." + Service.getDomain());
		}
		return m_bucket;
		
	} 
	
	public String storeFile(String sFolder, String sFilename, String sRemoteFile, int nAccessMode) {
		String sUrl = null;
		S3Bucket bucket = getStoreBucket();
		if (bucket != null) {
			S3Object s3obj = this.putFileObject2(bucket, sFolder, sFilename, sRemoteFile, nAccessMode);
			if (s3obj != null) {
				// The URL is built with the same access mode used for the upload; null comes back
				// when there is no bucket or the upload returns no object.
				sUrl = getS3ObjectUrl(bucket, s3obj, nAccessMode, 1);
			}			
		}
		return sUrl;
	}
	
	public boolean loadFile(String sFolder, String sFilename, String sLocalFolder) {
		boolean bOK = false;
		S3Bucket bucket = getStoreBucket();
		if (bucket != null) {
			InputStream in = this.getObjectInStream(bucket, this.getObjectName(sFolder, sFilename));
			if (in != null) {
				// Only sFilename is used locally, so the folder part of the object key is dropped.
				String sLocalFilename = sLocalFolder + "/" + sFilename;
				bOK = Utilities.storeBinaryFile(sLocalFilename, in);
			}
		}
		return bOK;
	}
	
	public int loadFiles(String sFolder, String sPartialname, String sLocalFolder) {
		S3Bucket bucket = getStoreBucket();
		int nCount = 0;
		if (bucket != null) {
			S3Object[] objects = getObjects(bucket, sFolder, null);
			for (int o=0; objects != null && o < objects.length; o++) {
				String sKey = objects[o].getKey();
				// A null sPartialname matches every key; otherwise it is a plain substring test on
				// the full key, folder included.
				if (sPartialname == null || sKey.indexOf(sPartialname) != -1) {
					System.out.println("Start to load file: " + objects[o].getKey() + " (" + objects[o].getContentLength() + " bytes, " + objects[o].getLastModifiedDate() + ")");
					InputStream in = this.getObjectInStream(bucket, objects[o].getKey());
					// Unlike loadFile, the whole key is appended to sLocalFolder, so an object
					// under a folder maps to a nested local path.
					String sLocalFilename = sLocalFolder + "/" +  objects[o].getKey();
					Utilities.storeBinaryFile(sLocalFilename, in);
					System.out.println("Finish of load file: " + objects[o].getKey());
					
					// Counted whether or not storeBinaryFile succeeded, so the total is the number
					// of matching keys, not of files written.
					nCount++;
				}
			}		
		}
		return nCount;
	}
	
	public boolean removeFile(String sFolder, String sFilename) {
		boolean bOK = false;
		S3Bucket bucket = getStoreBucket();
		if (bucket != null) {
			bOK = deleteObject(bucket, this.getObjectName(sFolder, sFilename));
		}
		return bOK;
	}
	
	public int removeFiles(String sFolder, String sBeforeDate) {
		S3Bucket bucket = getStoreBucket();
		int nCount = 0;
		if (bucket != null) {
		    String sFormat = "yyyy-MM-dd hh:mm:ss";
		    Date dt = Utilities.parseDate(sFormat, sBeforeDate);
			S3Object[] objects = getObjects(bucket, sFolder, null);
			for (int o=0; objects != null && o < objects.length; o++) {
				// after is strict: an object modified exactly at sBeforeDate is kept, and the
				// count includes deletions whose result was false.
				if (dt.after(objects[o].getLastModifiedDate())) {
					System.out.println(objects[o].getKey() + "was removed.");
					deleteObject(bucket, objects[o].getKey());
					nCount++;
				}	
			}
		}
		return nCount;
	}	
	
	public int listFiles(String sFolder, String sPartialname) {
		S3Bucket bucket = getStoreBucket();
		int nCount = 0;
		if (bucket != null) {
			S3Object[] objects = getObjects(bucket, sFolder, null);
			for (int o=0; objects != null && o < objects.length; o++) {
				String sKey = objects[o].getKey();
				if (sPartialname == null || sKey.indexOf(sPartialname) != -1) {				
					System.out.println(" " + objects[o].getKey() + " (" + objects[o].getContentLength() + " bytes, " + objects[o].getLastModifiedDate() + ")");
					nCount++;
				}
			}		
		}
		return nCount;
	}
	
	public static void main(String[] args) {
		FileStorage storage = new FileStorage();
		// The whole bucket is listed before the arguments are checked, so the listing prints even
		// when the usage message follows.
		storage.listFiles(null, null);
		
		if (args.length < 2) {
			System.out.println("Use runjar.sh [date] [folder]"); 
			return;
		}
		System.out.println("Try to load file by params = " + args[0] + "," + args[1]);
		// args[0] becomes the key substring filter and args[1] the local target folder; the folder
		// prefix is null, so every object in the bucket is considered.
		int nFiles = storage.loadFiles(null, args[0], args[1]);
		System.out.println("Finished to load files = " + nFiles);				
	}
	
}
