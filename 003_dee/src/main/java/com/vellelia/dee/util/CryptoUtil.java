/*
 * Static helpers that encrypt and decrypt byte arrays with DES or RSA and generate DES keys. The
 * transformations name only the algorithm, so mode and padding are the provider's defaults, for
 * example DES/ECB/PKCS5Padding under SunJCE. The RSA pair is asymmetric: an X.509 public key
 * encrypts and the matching PKCS#8 private key decrypts.
 */
package com.vellelia.dee.util;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
	
	/**
	 * desKey must be an 8-byte DES key, as returned by createDESSecretKey; the same key passed to
	 * decryptDES reverses the result.
	 */
	public static byte[] cryptoDES(byte[] msg,byte[] desKey) throws Exception{
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey, "DES"));
		return cipher.doFinal(msg);
	}
	
	public static byte[] cryptoRSA(byte[] msg,byte[] rsaKey) throws Exception{
		Cipher cipher = Cipher.getInstance("RSA");
		// With PKCS#1 v1.5 padding the input can be at most the key size minus 11 bytes, for
		// example 245 bytes with a 2048-bit key, or doFinal throws.
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(rsaKey)));
		return cipher.doFinal(msg);
	}
	
	public static byte[] decryptDES(byte[] msg,byte[] desKey) throws Exception{
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(desKey, "DES"));
		return cipher.doFinal(msg);
	}
	
	public static byte[] decryptRSA(byte[] msg,byte[] rsaKey) throws Exception{
		Cipher cipher = Cipher.getInstance("RSA");
		// The key bytes must be a PKCS#8-encoded private key matching the public key used in
		// cryptoRSA.
		cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(rsaKey)));
		return cipher.doFinal(msg);
	}
	
	public static byte[] createDESSecretKey() throws Exception{
		KeyGenerator g =  KeyGenerator.getInstance("DES");
		SecretKey s = g.generateKey();
		// Returns the encoded 8 raw key bytes, ready to pass as desKey.
		return s.getEncoded();
	}
}
