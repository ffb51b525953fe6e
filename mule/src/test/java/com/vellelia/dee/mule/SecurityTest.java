/*
 * Checks the md5token and remoteauth flows by whether the reply carries an exception payload: null
 * means the message passed, and non-null means it was refused. token(value) builds a map with the
 * value under the token key.
 */
package com.vellelia.dee.mule;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.vellelia.dee.mule.util.MD5;

class SecurityTest {

    static Map<String, Object> token(String token) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("token", token);
        return m;
    }

    @Test
    void md5TokenOfTheUserPasses() throws Exception {
        // A valid token is the user name followed by the last five characters of the lower-case
        // MD5 of that name; five zeros in their place are refused.
        String md5 = MD5.getMD5("alice").toLowerCase();
        assertNull(MuleHost.send("md5token", token("alice" + md5.substring(md5.length() - 5))).getExceptionPayload());
        assertNotNull(MuleHost.send("md5token", token("alice00000")).getExceptionPayload());
    }

    @Test
    void onlyListedRemoteAddressesPass() throws Exception {
        assertNull(MuleHost.send("remoteauth", "x",
                Collections.<String, Object>singletonMap("MULE_REMOTE_CLIENT_ADDRESS", "/127.0.0.1:40000")).getExceptionPayload());
        assertNotNull(MuleHost.send("remoteauth", "x",
                Collections.<String, Object>singletonMap("MULE_REMOTE_CLIENT_ADDRESS", "/192.0.2.7:40000")).getExceptionPayload());
    }
}
