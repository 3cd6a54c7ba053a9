package com.selvolor.dbengine.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Captcha images for Service.getCaptchaImage and Service.validateCaptcha.
 * 
 * The caller names the challenge with a key. getImage makes a new random answer for the key,
 * keeps it, and returns it drawn as a PNG. validateInput compares the input with the answer kept
 * for the key, case-insensitively, and drops it, so each answer is good for one try.
 */
public class CaptchaService {

	private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final int CAPTCHA_LENGTH = 5;
	private static final int IMAGE_WIDTH = 160;
	private static final int IMAGE_HEIGHT = 50;
	/** answers not checked are dropped, oldest first, past this count. */
	private static final int MAX_KEYS = 1000;

	private static SecureRandom m_random = new SecureRandom();
	private static Map m_mpAnswers = new LinkedHashMap() {
		protected boolean removeEldestEntry(Map.Entry eldest) {
			return size() > MAX_KEYS;
		}
	};

	static {
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
	}

	/**
	 * Returns the PNG bytes, or null when the key is null or the image can not be made.
	 */
	public static byte[] getImage(String sKey) {
		if (sKey == null) {
			return null;
		}
		
		StringBuffer sbAnswer = new StringBuffer();
		for (int i = 0; i < CAPTCHA_LENGTH; i++) {
			sbAnswer.append(CAPTCHA_CHARS.charAt(m_random.nextInt(CAPTCHA_CHARS.length())));
		}
		String sAnswer = sbAnswer.toString();
		
		try {
			byte[] btImage = drawText(sAnswer);
			synchronized (m_mpAnswers) {
				m_mpAnswers.remove(sKey);
				m_mpAnswers.put(sKey, sAnswer);
			}
			return btImage;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean validateInput(String sKey, String sInput) {
		if (sKey == null || sInput == null) {
			return false;
		}
		
		String sAnswer;
		synchronized (m_mpAnswers) {
			sAnswer = (String) m_mpAnswers.remove(sKey);
		}
		return sAnswer != null && sAnswer.equalsIgnoreCase(sInput.trim());
	}

	private static byte[] drawText(String sText) throws Exception {
		BufferedImage image = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, IMAGE_WIDTH, IMAGE_HEIGHT);
		
		// noise lines behind the text
		g.setStroke(new BasicStroke(1.5f));
		for (int i = 0; i < 8; i++) {
			g.setColor(new Color(150 + m_random.nextInt(80), 150 + m_random.nextInt(80), 150 + m_random.nextInt(80)));
			g.drawLine(m_random.nextInt(IMAGE_WIDTH), m_random.nextInt(IMAGE_HEIGHT),
					m_random.nextInt(IMAGE_WIDTH), m_random.nextInt(IMAGE_HEIGHT));
		}
		
		// each character with its own colour, tilt and height
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
		int nStep = (IMAGE_WIDTH - 20) / sText.length();
		for (int i = 0; i < sText.length(); i++) {
			int nX = 10 + i * nStep;
			int nY = 35 + m_random.nextInt(8) - 4;
			double dAngle = (m_random.nextInt(40) - 20) * Math.PI / 180;
			g.setColor(new Color(m_random.nextInt(120), m_random.nextInt(120), m_random.nextInt(120)));
			g.rotate(dAngle, nX, nY);
			g.drawString(String.valueOf(sText.charAt(i)), nX, nY);
			g.rotate(-dAngle, nX, nY);
		}
		g.dispose();
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
