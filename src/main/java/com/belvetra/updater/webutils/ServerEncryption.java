/*
 * Encrypts and decrypts check-in text with a key string, unwraps the web service's XML reply to
 * its string payload, and splits the stored server response into items. getCipher derives the AES
 * key the same way in both directions, so text encrypted here decrypts with the same key string.
 */
package com.belvetra.updater.webutils;

import android.util.Base64;

import com.belvetra.updater.util.UpdaterPublic;

import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The check-in protocol's cipher, shared with the server: AES/ECB/PKCS5Padding keyed by the first
 * 16 bytes of the SHA-256 of the key, cipher text in Base64 without line breaks.
 */
public class ServerEncryption {

	private static Cipher getCipher(int mode, String key) throws Exception {
		// SHA-256 gives 32 bytes whatever the key's length; keeping the first 16 makes an AES-128
		// key.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
		return cipher;
	}

	public static String encryptString(String text, String key) throws Exception {
		return Base64.encodeToString(getCipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes("UTF-8")),
				Base64.NO_WRAP);
	}

	public static String decryptString(String text, String key) throws Exception {
		// A wrong key or altered text makes doFinal throw, and the exception passes to the caller.
		return new String(getCipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP)),
				"UTF-8");
	}

	/**
	 * The text of the web service's reply: its one string element in the service's namespace.
	 */
	public static String getResponseFromXML(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		return document.getElementsByTagNameNS(UpdaterPublic.webServiceNamespace, "string").item(0)
				.getTextContent();
	}

	public static List<String> formatServerResponse() {
		// Pattern.quote makes the separator literal even when it is a regex character such as |.
		// split drops trailing empty items, so a|b|| gives [a, b].
		return Arrays.asList(UpdaterPublic.serverResponse.split(Pattern
				.quote(UpdaterPublic.serveritemSplitCharacter)));
	}
}
