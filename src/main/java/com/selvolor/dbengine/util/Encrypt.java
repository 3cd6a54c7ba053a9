package com.selvolor.dbengine.util;

import java.rmi.server.UID;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.selvolor.dbengine.database.DBCenter;

/**
 * Encodes the Password and CreditNo columns, and makes the hex ids for UserCode and session ids.
 * 
 * The encoding is AES-128/CBC. Key and IV both come from the SHA-256 of the key string, so the
 * same text always gives the same result: sign-in compares the encoded password in SQL. An
 * encoded value is the flag DBCenter.ENCRPTCARDNO_FLAG ("!-") followed by Base64, so values
 * stored before encoding was used do not carry the flag and decodeText passes them through.
 */
public class Encrypt {

	private static final String CIPHER_NAME = "AES/CBC/PKCS5Padding";

	public static String encodeText(String sText, String sKey) {
		if (sText == null) {
			return null;
		}
		
		try {
			Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, sKey);
			byte[] btData = cipher.doFinal(sText.getBytes("UTF-8"));
			return DBCenter.ENCRPTCARDNO_FLAG + Base64.getEncoder().encodeToString(btData);
		} catch (Exception e) {
			e.printStackTrace();
			return sText;
		}
	}

	/**
	 * A value without the flag, or one that does not decode, is returned as it is.
	 */
	public static String decodeText(String sText, String sKey) {
		if (sText == null || !sText.startsWith(DBCenter.ENCRPTCARDNO_FLAG)) {
			return sText;
		}
		
		try {
			Cipher cipher = getCipher(Cipher.DECRYPT_MODE, sKey);
			byte[] btData = Base64.getDecoder().decode(sText.substring(DBCenter.ENCRPTCARDNO_FLAG.length()));
			return new String(cipher.doFinal(btData), "UTF-8");
		} catch (Exception e) {
			return sText;
		}
	}

	/**
	 * The MD5 of the seed and a new UID, as lower-case hex cut to nLen characters (32 at most).
	 */
	public static String getUniqueId(String sSeed, int nLen) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] btDigest = md.digest((sSeed + new UID().toString()).getBytes("UTF-8"));
			String sId = toHex(btDigest);
			return sId.length() > nLen ? sId.substring(0, nLen) : sId;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Cipher getCipher(int nMode, String sKey) throws Exception {
		byte[] btHash = MessageDigest.getInstance("SHA-256").digest(sKey.getBytes("UTF-8"));
		SecretKeySpec key = new SecretKeySpec(Arrays.copyOfRange(btHash, 0, 16), "AES");
		IvParameterSpec iv = new IvParameterSpec(Arrays.copyOfRange(btHash, 16, 32));
		Cipher cipher = Cipher.getInstance(CIPHER_NAME);
		cipher.init(nMode, key, iv);
		return cipher;
	}

	private static String toHex(byte[] btData) {
		StringBuffer sbHex = new StringBuffer();
		for (int i = 0; i < btData.length; i++) {
			sbHex.append(Character.forDigit((btData[i] >> 4) & 0xf, 16));
			sbHex.append(Character.forDigit(btData[i] & 0xf, 16));
		}
		return sbHex.toString();
	}
}
