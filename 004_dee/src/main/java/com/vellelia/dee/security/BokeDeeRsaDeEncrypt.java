/*
 * Encrypts and decrypts short strings with RSA/ECB/PKCS1Padding, taking keys as MIME Base64 text
 * (X.509 for the public key, PKCS#8 for the private key). Cipher text is produced and read through
 * BokeDeeDesEncryptogram's Base64 helpers. A null or empty key returns null at once; any other
 * exception prints its stack trace and yields null.
 */
package com.vellelia.dee.security;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class BokeDeeRsaDeEncrypt {

	public static String encyptRSA(String platxt, String publicKey) {

		//RSA加密
		String cipherStr = null;    //密文Sting
		byte[] plainByte = null;    //明文Byte
		byte[] cipherByte = null;   //密文Byte
		Cipher cipher = null;

		if (null == publicKey || "".equals(publicKey)) {
			return null;
		}

		// PKCS#1 padding limits input to the key size in bytes minus 11, e.g. 245 bytes for a
		// 2048-bit key; longer UTF-8 input throws and null is returned.
		try {
			//获取待加密明文
			plainByte = platxt.getBytes("UTF-8");
			//指定算法
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			//明文之密钥交换
			X509EncodedKeySpec bobPubKeySpec = new X509EncodedKeySpec(
					BokeDeeDesEncryptogram.decodeBuffer(publicKey));
			//实例化密钥工厂
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			//获取公钥密钥
			PublicKey pubKey = keyFactory.generatePublic(bobPubKeySpec);
			//利用上一步生成的密钥对cipher对象进行初始化
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			//加密并返回
			cipherByte = cipher.doFinal(plainByte);
			cipherStr = BokeDeeDesEncryptogram.encode(cipherByte);
		}
		catch (Exception err) {
			err.printStackTrace();
		}
		return cipherStr;
	}

	public static String decryptRSA(String cphtxt, String privateKey) {

		byte[] cipherByte = null;
		byte[] plainByte = null;
		String plainStr = null;
		Cipher cipher = null;
		if (null == privateKey || "".equals(privateKey)) {
			return null;
		}
		try {
			cipherByte = BokeDeeDesEncryptogram.decodeBuffer(cphtxt);
			//指定算法
			cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			//明文之密钥交换
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(
					BokeDeeDesEncryptogram.decodeBuffer(privateKey));
			//实例化密钥工厂
			KeyFactory keyf = KeyFactory.getInstance("RSA");
			//获取私钥密钥
			PrivateKey prikey = keyf.generatePrivate(priPKCS8);
			//利用上一步生成的密钥对cipher对象进行初始化
			cipher.init(Cipher.DECRYPT_MODE, prikey);
			//解密并返回
			plainByte = cipher.doFinal(cipherByte);
			// UTF-8 here matches the encoding used by encyptRSA; LicUtils passes this result to
			// decryptData as the DES key text.
			plainStr = new String(plainByte, "UTF-8");
			return plainStr;
		}
		catch (Exception err) {
			err.printStackTrace();
		}

		return null;
	}
}
