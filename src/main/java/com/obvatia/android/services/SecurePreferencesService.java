/*
 * Adds encrypted string entries to the preferences file of PreferencesService. Values are
 * encrypted with AES in CBC mode under a key derived as the SHA-256 of secureKey, then stored as
 * Base64. When encryptKeys is set, keys go through a separate ECB cipher under the same key, so a
 * given key always maps to the same stored name and can be looked up again. initSecure builds all
 * three ciphers on first use and the other methods reuse them. Every cryptographic failure
 * surfaces as the unchecked SecurePreferencesException.
 */
package com.obvatia.android.services;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurePreferencesService extends PreferencesService {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String KEY_TRANSFORMATION ="AES/ECB/PKCS5Padding";	
	private static final String SECRET_KEY_HASH_TRANSFORMATION = "SHA-256";
	private static final String CHARSET = "UTF-8";
	
	private final String secureKey;
	private final boolean encryptKeys;
	
	private Cipher writer;
	private Cipher reader;
	private Cipher keyWriter;
		
	public SecurePreferencesService(Context context, TrackingService trackingService, String secureKey, boolean encryptKeys) {
		super(context, trackingService);
		this.secureKey = secureKey;
		this.encryptKeys = encryptKeys;
	}
	
	public void putSecure(String key, String value) {
		// A null value removes the entry instead of storing it.
		if (value == null) {
			sharedPreferences.edit().remove(toKey(key)).apply();
		} else {
			putValue(toKey(key), value);
		}
	}

	protected boolean containsSecureKey(String key) {
		return sharedPreferences.contains(toKey(key));
	}
	
	protected void removeSecureValue(String key) {
		sharedPreferences.edit().remove(toKey(key)).apply();
	}

	public String getSecureString(String key) throws SecurePreferencesException {
		// The "" default is never reached because contains is checked first, so a missing key
		// returns null. Data that cannot be decrypted throws SecurePreferencesException.
		return sharedPreferences.contains(toKey(key)) ? decrypt(sharedPreferences.getString(toKey(key), "")) : null;
	}
	
	private void initSecure() {
		// keyWriter is assigned last, after all three ciphers have been initialized, so it marks
		// completion. If initialization throws, the fields stay null and the next call retries.
		if (keyWriter == null) {
			try {
				 Cipher writer = Cipher.getInstance(TRANSFORMATION);
				 Cipher reader = Cipher.getInstance(TRANSFORMATION);
				 Cipher keyWriter = Cipher.getInstance(KEY_TRANSFORMATION);
				 byte[] keyBytes = new byte[writer.getBlockSize()];
				 // The IV is the first block-size bytes (16 for AES) of a constant string. The
				 // reader uses the same IV as the writer so it can decrypt what the writer
				 // produced.
				 System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0, keyBytes, 0, writer.getBlockSize());
				 AlgorithmParameterSpec iv = new IvParameterSpec(keyBytes);
				 SecretKeySpec key = getSecretKey(secureKey);
				 writer.init(Cipher.ENCRYPT_MODE, key, iv);				
				 reader.init(Cipher.DECRYPT_MODE, key, iv);
				 keyWriter.init(Cipher.ENCRYPT_MODE, key);
				 this.writer = writer;
				 this.reader = reader;
				 this.keyWriter = keyWriter;
			} catch (GeneralSecurityException e) {
				throw new SecurePreferencesException(e);
			} catch (UnsupportedEncodingException e) {
				throw new SecurePreferencesException(e);
			}
		}
	}

	private SecretKeySpec getSecretKey(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		byte[] keyBytes = createKeyBytes(password);
		// SHA-256 yields 32 bytes, so the AES key is 256 bits.
		return new SecretKeySpec(keyBytes, TRANSFORMATION);
	}

	private byte[] createKeyBytes(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance(SECRET_KEY_HASH_TRANSFORMATION);
		md.reset();
		byte[] keyBytes = md.digest(key.getBytes(CHARSET));
		return keyBytes;
	}
	
	private String toKey(String key) {
		initSecure();
		// Encrypted keys are Base64 text like the values, so the same key always finds the same
		// entry.
		return encryptKeys ? encrypt(key, keyWriter) : key;
	}

	private void putValue(String key, String value) throws SecurePreferencesException {
		initSecure();
		String secureValueEncoded = encrypt(value, writer);
		sharedPreferences.edit().putString(key, secureValueEncoded).apply();		
	}

	// ===========================================================
	// Cryptography related methods
	// ===========================================================

	@TargetApi(8)
	private String encrypt(String value, Cipher writer) throws SecurePreferencesException {
		byte[] secureValue;
		try {
			secureValue = convert(writer, value.getBytes(CHARSET));
		} catch (UnsupportedEncodingException e) {
			throw new SecurePreferencesException(e);
		}
		// NO_WRAP keeps the stored value on one line and must match the flag used in decrypt.
		String secureValueEncoded = Base64.encodeToString(secureValue, Base64.NO_WRAP);
		return secureValueEncoded;
	}

	@TargetApi(8)
	private String decrypt(String securedEncodedValue) {
		initSecure();
		byte[] securedEncodedValueBytes = Base64.decode(securedEncodedValue, Base64.NO_WRAP);
		byte[] securedValue = convert(reader, securedEncodedValueBytes);
		try {
			return new String(securedValue, CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new SecurePreferencesException(e);
		}
	}

	private static byte[] convert(Cipher cipher, byte[] bs) throws SecurePreferencesException {
		try {
			// doFinal returns the cipher to its initialized state, which lets the shared ciphers
			// be reused. A wrong key or corrupt data shows up here, for example as a padding
			// error.
			return cipher.doFinal(bs);
		} catch (Exception e) {
			throw new SecurePreferencesException(e);
		}
	}

	/**
	 * Unchecked, so callers such as putSecure need not declare it.
	 */
	public static class SecurePreferencesException extends RuntimeException {
		private static final long serialVersionUID = -3510382909057049004L;

		public SecurePreferencesException(Throwable e) {
			super(e);
		}
	}
}
