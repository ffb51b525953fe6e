/*
 * Checks that a failing flow puts its exception, as text, on an error queue.
 */
package com.vellelia.dee.mule;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.mule.api.MuleMessage;

class FailsafeTest {

    @Test
    void failingFlowSendsItsExceptionAsTextToTheErrorQueue() throws Exception {
        // dispatch sends without waiting for a reply; a String where the flow expects a list makes
        // it fail.
        MuleHost.context().getClient().dispatch("vm://failsafe", "not a list", null);
        // request waits up to 10000 ms and returns null if nothing arrives. The text must name the
        // expected type [LIST] and echo the payload.
        MuleMessage error = MuleHost.context().getClient().request("vm://errors", 10000);
        assertNotNull(error);
        String text = error.getPayloadAsString();
        assertTrue(text.contains("[LIST]"), text);
        assertTrue(text.contains("Message Content: not a list"), text);
    }
}
