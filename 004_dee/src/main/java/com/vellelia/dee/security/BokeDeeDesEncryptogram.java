/*
 * Wraps the JDK "DES" cipher, using the provider's default mode and padding, for key generation,
 * encryption and decryption. Keys and cipher text are passed as MIME Base64 text. encode and
 * decodeBuffer are shared with BokeDeeRsaDeEncrypt so both classes use one text format. Each
 * public method prints the stack trace and returns null on any exception.
 */
package com.vellelia.dee.security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;

public class BokeDeeDesEncryptogram {
    private static String Algorithm = "DES"; //定义 加密算法,可用 DES,DESede,Blowfish

    //生成密钥
    public static String getSecretKey() {
        KeyGenerator keygen;
        try {
            keygen = KeyGenerator.getInstance(Algorithm);
            SecretKey deskey = keygen.generateKey();

            return encode(deskey.getEncoded());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //加密函数,输入被加密字符串和密钥
    public static String encryptData(String input, String key) {
        try {
            // The key text must decode to a valid DES key; otherwise init throws and null is
            // returned.
            SecretKey deskey = new SecretKeySpec(decodeBuffer(key), Algorithm);    //生成密钥

            Cipher c1 = Cipher.getInstance(Algorithm);  //实例化
            c1.init(Cipher.ENCRYPT_MODE, deskey);       //初始化为加密模式
            byte[] cipherByte = c1.doFinal(input.getBytes("UTF-8"));  //执行加密操作
            return encode(cipherByte);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    //解密函数,输入解密字符串和密钥
    public static String decryptData(String input, String key) {
        try {
            SecretKey deskey = new SecretKeySpec(decodeBuffer(key), Algorithm);

            Cipher c1 = Cipher.getInstance(Algorithm);
            c1.init(Cipher.DECRYPT_MODE, deskey);
            byte[] clearByte = c1.doFinal(decodeBuffer(input));  //执行解密
            return new String(clearByte,"UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    // as sun.misc.BASE64Encoder wrote: 76-char lines, and a line separator after a last full line
    static String encode(byte[] b) {
        String sep = System.lineSeparator();
        String s = Base64.getMimeEncoder(76, sep.getBytes()).encodeToString(b);
        // 57 input bytes encode to exactly 76 characters, so when the length is a multiple of 57
        // the last line is full and a separator is added. For example, 57 bytes give one line plus
        // a separator, while 58 bytes give a second 4-character line without one.
        return b.length > 0 && b.length % 57 == 0 ? s + sep : s;
    }

    // as sun.misc.BASE64Decoder read: line breaks are skipped
    static byte[] decodeBuffer(String s) {
        // The MIME decoder ignores characters outside the Base64 alphabet, so separators added by
        // encode do not break decoding.
        return Base64.getMimeDecoder().decode(s);
    }
    static boolean debug = false;
    //主函数测试
    public static void main(String args[]) {
        //生成密钥
        String getKey = BokeDeeDesEncryptogram.getSecretKey();

        System.out.println("getKey = " + getKey);

        //加密
        String enString = BokeDeeDesEncryptogram.encryptData("朱时茂", getKey);
        System.out.println("enData = " + enString);

        //解密
        String deString = BokeDeeDesEncryptogram.decryptData(enString, getKey);
        System.out.println("deData = " + deString);
    }
}
