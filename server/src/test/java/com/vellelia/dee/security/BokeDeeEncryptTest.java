/*
 * Round-trips text through BokeDeeDesEncryptogram and BokeDeeRsaDeEncrypt and checks that the
 * cipher text is Base64 broken into lines by the platform line separator. The DES test also checks
 * that a second generated key cannot decrypt, and the RSA test passes its keys as line-broken MIME
 * Base64 and covers the empty-key case.
 */
package com.vellelia.dee.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class BokeDeeEncryptTest {

    @Test
    void desRoundTripKeepsTheOldLineBreaks() {
        // getSecretKey returns a new key on each call; the same key must be given to both
        // encryptData and decryptData.
        String key = BokeDeeDesEncryptogram.getSecretKey();
        String text = "朱时茂 and a text long enough for the cipher to pass one line of 76 characters";
        String enc = BokeDeeDesEncryptogram.encryptData(text, key);
        // The cipher text is wrapped at 76 characters per line, so text this long gives more than
        // one line and a full first line.
        String[] lines = enc.split(System.lineSeparator());
        assertTrue(lines.length > 1);
        assertEquals(76, lines[0].length());
        assertEquals(text, BokeDeeDesEncryptogram.decryptData(enc, key));
        // Relies on a second call to getSecretKey yielding a different key, which must not restore
        // the text.
        assertNotEquals(text, BokeDeeDesEncryptogram.decryptData(enc, BokeDeeDesEncryptogram.getSecretKey()));
    }

    @Test
    void rsaRoundTripWithMimeKeys() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair pair = gen.generateKeyPair();
        // The MIME encoder breaks the key Base64 into 76-character lines, so both helpers must
        // accept keys with line breaks.
        String pub = Base64.getMimeEncoder().encodeToString(pair.getPublic().getEncoded());
        String pri = Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded());
        String enc = BokeDeeRsaDeEncrypt.encyptRSA("明文 plain", pub);
        assertTrue(enc.contains(System.lineSeparator()));
        assertEquals("明文 plain", BokeDeeRsaDeEncrypt.decryptRSA(enc, pri));
        // An empty public key makes encyptRSA return null instead of throwing.
        assertNull(BokeDeeRsaDeEncrypt.encyptRSA("x", ""));
    }
}
