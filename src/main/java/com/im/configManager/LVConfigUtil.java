/*
 * Turns a hex string into a JSON configuration. The hex is decoded to bytes and decrypted with
 * AES/CBC, whose key and IV are both cut from the SHA-384 digest of the app ID, and the plaintext
 * is parsed as UTF-8 JSON. readAesFile catches any exception from this chain, prints its stack
 * trace and returns null, so callers get null rather than an exception.
 */
package com.im.configManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class LVConfigUtil {
	public static byte[] encryptSha384(String data) {
		return encryptSha(data, "SHA-384");
	}

	/**
	 * Null is returned when the platform lacks the algorithm.
	 */
	public static byte[] encryptSha(String data, String algorithm) {
		try {
			// getBytes uses the platform default charset, so the digest of non-ASCII input depends
			// on the device setting.
			byte[] bytes = data.getBytes();
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			digest.update(bytes);
			bytes = digest.digest();
			return bytes;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static SecretKey getAesKeyB(byte[] bKeyB, String algorithm) {
		return new SecretKeySpec(bKeyB, algorithm);
	}

	public static byte[] decryptAes(byte[] target, String algorithm, String transformation, String cipherInitKey) {
		Cipher ci = null;
		byte[] targetToByte = target;
		try {
			// SHA-384 digest: first 32 bytes are the AES key, next 16 bytes the IV
			byte[] decodePart = encryptSha384(cipherInitKey);
			byte[] cKeyB = Arrays.copyOfRange(decodePart, 0, 32);
			// A SHA-384 digest is 48 bytes, exactly covering both ranges; a null digest throws at
			// the first copy and decryptAes returns null.
			byte[] cIvB = Arrays.copyOfRange(decodePart, 32, 48);
			SecretKey keySpec = getAesKeyB(cKeyB, algorithm);
			ci = Cipher.getInstance(transformation);
			IvParameterSpec iv = new IvParameterSpec(cIvB);
			ci.init(Cipher.DECRYPT_MODE, keySpec, iv);
			targetToByte = ci.doFinal(targetToByte);
			return targetToByte;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// 读取encrypted本地配置文件
	public static JSONObject readAesFile(String app_id, String app_secret) {
		try {
			String algorithm = "AES";
			String transformation = "AES/CBC/PKCS7Padding";
			byte[] decodePart = LVConfigHex.decodeHex(app_secret);
			byte[] decodeData = decryptAes(decodePart, algorithm, transformation, app_id);
			JSONObject decodeJson = new JSONObject(new String(decodeData, "UTF-8"));
			return decodeJson;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
