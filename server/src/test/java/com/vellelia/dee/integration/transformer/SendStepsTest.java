/*
 * Exercises ProcessorSendAndReceiveTransformer through Steps. The first test sends a message
 * carrying AMQP channel, delivery tag and Kafka acknowledgment headers; the step acknowledges
 * both, sends the payload to sendChannel and returns the reply. Without needCall the payload
 * passes through unchanged. The second test uses a channel whose subscriber throws. With
 * catchException false the error propagates. With catchException true it becomes an error payload
 * and a runtime-log file under a temporary root named by bokedee.logpath.runtimeLog, built from
 * the PropertiesObject set as current on the thread.
 */
package com.vellelia.dee.integration.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.rabbitmq.client.Channel;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;
import com.vellelia.dee.integration.transformer.extobject.PropertiesObject;
import com.vellelia.dee.integration.transformer.util.PropertiesObjectUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.GenericMessage;

/** ProcessorSendAndReceiveTransformer: acknowledges the received message, then hands the payload on. */
class SendStepsTest {

    /**
     * JUnit creates a fresh temporary folder for each test, and the second test points the
     * runtime-log root at it.
     */
    @TempDir
    Path dir;

    @Test
    void acknowledgesThenSendsAndReturnsTheReply() throws Throwable {
        Channel amqp = mock(Channel.class);
        AtomicInteger kafkaAcks = new AtomicInteger();
        // The Acknowledgment is a lambda that only counts its acknowledge() calls, so a single
        // call leaves the counter at 1.
        Acknowledgment kafka = kafkaAcks::incrementAndGet;
        DirectChannel send = new DirectChannel();
        // The subscriber answers on the message's reply-channel header with the upper-cased
        // payload, so "hi" comes back as "HI". DirectChannel dispatches on the sending thread, so
        // the reply exists before send returns.
        send.subscribe(m -> ((MessageChannel) m.getHeaders().getReplyChannel())
                .send(new GenericMessage<>(((String) m.getPayload()).toUpperCase())));
        // needCall is given as the string "true", while needReceive and catchException are
        // Booleans.
        Object reply = Steps.run("ProcessorSendAndReceiveTransformer", MessageBuilder.withPayload("hi").setHeader("amqp_channel", amqp)
                .setHeader("amqp_deliveryTag", 7L).setHeader("kafka_acknowledgment", kafka).build(),
                "needCall", "true", "needReceive", true, "catchException", false, "sendChannel", send);
        assertEquals("HI", reply);
        // The AMQP acknowledgment must use the delivery tag 7 from the header with multiple set to
        // false.
        verify(amqp).basicAck(7L, false);
        assertEquals(1, kafkaAcks.get());
        // With no needCall and no sendChannel, the step hands back the payload "hi" as it came in.
        assertEquals("hi", Steps.run("ProcessorSendAndReceiveTransformer", "hi", "catchException", false));
    }

    @Test
    void aFailedSendIsThrownOrLoggedAndAnswered() throws Throwable {
        DirectChannel send = new DirectChannel();
        send.subscribe(m -> {
            throw new IllegalStateException("target down");
        });
        // With catchException false, the subscriber's IllegalStateException reaches the caller as
        // a RuntimeException.
        assertThrows(RuntimeException.class, () -> Steps.run("ProcessorSendAndReceiveTransformer", "hi", "needCall", "true",
                "needReceive", false, "catchException", false, "sendChannel", send));
        // setProperty returns the previous value, which the finally block restores or clears so
        // later tests keep their setting.
        String old = System.setProperty("bokedee.logpath.runtimeLog", dir.toString());
        PropertiesObject run = new PropertiesObject();
        // origin_payload and the bokedee_log_object list of key maps are what the logged record is
        // expected to carry: "hi" and key1 = "k-7".
        run.setPropertie("origin_payload", "hi");
        run.setPropertie("bokedee_log_object", Arrays.asList(Steps.map("key1", "k-7")));
        // The PropertiesObject is bound to the current thread and is unbound again in the finally
        // block.
        PropertiesObjectUtils.setCurrentPropertiesObject(run);
        try {
            MessageProxy message = Steps.message("ProcessorSendAndReceiveTransformer", "hi", "needCall", "true", "needReceive",
                    false, "catchException", true, "sendChannel", send, "interfaceName", "if1", "serviceName", "svc1");
            // The caught failure becomes the payload, so its text contains the subscriber's
            // message.
            assertTrue(((String) message.getPayload()).contains("target down"));
            assertEquals(true, message.getInboundProperty("bokedee_response_error_info"));
            // Log files sit under root/interfaceName/serviceName/yyyyMMdd, here
            // dir/if1/svc1/<today>. The first file listed is read.
            File day = dir.resolve("if1/svc1/" + new SimpleDateFormat("yyyyMMdd").format(new Date())).toFile();
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(day.listFiles()[0]))) {
                // The file holds one Java-serialized Map with errorMsg, origin_payload and the key
                // fields.
                Map<?, ?> log = (Map<?, ?>) in.readObject();
                assertTrue(((String) log.get("errorMsg")).contains("target down"));
                assertEquals("hi", log.get("origin_payload"));
                assertEquals("k-7", log.get("key1"));
            }
        } finally {
            PropertiesObjectUtils.setCurrentPropertiesObject(null);
            if (old == null) {
                System.clearProperty("bokedee.logpath.runtimeLog");
            } else {
                System.setProperty("bokedee.logpath.runtimeLog", old);
            }
        }
    }
}
