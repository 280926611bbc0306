package com.tordetro.util.core;

import com.tordetro.initializer.TordeTroSAWSApplication;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a random 12-byte IV per call; the text form is Base64 URL-safe without padding of
 * IV + ciphertext + tag, so it holds no ':'. The key is the SHA-256 of the setting
 * tordetro.encryptionKey, looked up as a system property, then the environment variable
 * TORDETRO_ENCRYPTIONKEY, then ./configuration.properties, then application.properties on the
 * classpath. Without it both methods throw IllegalStateException.
 */
public final class CryptographicUtil {

	private static final String KEY_SETTING = "tordetro.encryptionKey";
	private static final String KEY_ENV = "TORDETRO_ENCRYPTIONKEY";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static volatile SecretKeySpec key;

	private CryptographicUtil() {
	}

	/** Null for null. */
	public static String encrypt(String plainText) {
		if (plainText == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
			byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[IV_LENGTH + sealed.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
			return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Encryption failed", e);
		}
	}

	/** Null for null and for any text that is not a ciphertext made with this key. */
	public static String decrypt(String cipherText) {
		if (cipherText == null) {
			return null;
		}
		SecretKeySpec secretKey = key();
		try {
			byte[] in = Base64.getUrlDecoder().decode(cipherText.trim());
			if (in.length < IV_LENGTH + TAG_BITS / 8) {
				return null;
			}
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException | GeneralSecurityException e) {
			return null;
		}
	}

	private static SecretKeySpec key() {
		SecretKeySpec current = key;
		if (current == null) {
			String secret = firstNonEmpty(System.getProperty(KEY_SETTING), System.getenv(KEY_ENV));
			if (secret == null) {
				secret = readSetting(() -> new FileInputStream(TordeTroSAWSApplication.CONFIGURATION_PATH));
			}
			if (secret == null) {
				secret = readSetting(() -> CryptographicUtil.class.getClassLoader().getResourceAsStream("application.properties"));
			}
			if (secret == null) {
				throw new IllegalStateException(KEY_SETTING + " is not set");
			}
			try {
				current = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), "AES");
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("SHA-256 is not available", e);
			}
			key = current;
		}
		return current;
	}

	/** The setting from a properties stream; null when the stream is missing or unreadable. */
	private static String readSetting(Callable<InputStream> source) {
		try (InputStream in = source.call()) {
			if (in == null) {
				return null;
			}
			Properties properties = new Properties();
			properties.load(in);
			return firstNonEmpty(properties.getProperty(KEY_SETTING));
		} catch (Exception e) {
			return null;
		}
	}

	private static String firstNonEmpty(String... values) {
		for (String value : values) {
			if (value != null && !value.isBlank()) {
				return value;
			}
		}
		return null;
	}
}
