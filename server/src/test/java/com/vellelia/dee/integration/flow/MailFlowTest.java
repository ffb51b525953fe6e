package com.vellelia.dee.integration.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.PollableChannel;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * A loaded flow that mails through MailSendInterceptor (its text and attachment made into a MIME
 * message, sent over SMTP) and reads the mailbox back over POP3 through MailReceiveInterceptor
 * (the mail made into its text and attachment files), against GreenMail.
 */
@SuppressWarnings({ "rawtypes" })
class MailFlowTest extends FlowTestSupport {

	@Test
	void mailSentAndReadBackThroughTheInterceptors() throws Exception {
		GreenMail mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3) });
		mail.start();
		try {
			mail.setUser("ops@localhost", "ops", "pw");
			String send = channel("MailOut", true, "Mail", "Post", "Compose").replace("</list></property></bean>",
					"<ref bean=\"mailSendInterceptor\"/></list></property></bean>");
			String read = channel("MailIn", true, "Mail", "Post", "Read").replace("</list></property></bean>",
					"<ref bean=\"mailReceiveInterceptor\"/></list></property></bean>");
			deploy("Mail", "Post", "{\"id\":\"p\",\"bigType\":\"inbound\",\"smallType\":\"POP3\"}",
					"<bean id=\"mailSender\" class=\"org.springframework.mail.javamail.JavaMailSenderImpl\">"
							+ "<property name=\"host\" value=\"127.0.0.1\"/><property name=\"port\" value=\""
							+ mail.getSmtp().getPort() + "\"/></bean>\n"
							+ "<bean id=\"mailSendInterceptor\" class=\"com.vellelia.dee.integration.channel.interceptor.MailSendInterceptor\">"
							+ "<property name=\"mailSender\" ref=\"mailSender\"/></bean>\n"
							+ "<bean id=\"mailReceiveInterceptor\" class=\"com.vellelia.dee.integration.channel.interceptor.MailReceiveInterceptor\"/>\n"
							+ send + "<int:outbound-channel-adapter channel=\"MailOut\" ref=\"smtpOut\"/>\n"
							+ "<bean id=\"smtpOut\" class=\"org.springframework.integration.mail.MailSendingMessageHandler\">"
							+ "<constructor-arg ref=\"mailSender\"/></bean>\n"
							+ "<bean id=\"pop3In\" class=\"org.springframework.integration.mail.MailReceivingMessageSource\">"
							+ "<constructor-arg><bean class=\"org.springframework.integration.mail.Pop3MailReceiver\">"
							+ "<constructor-arg value=\"pop3://ops:pw@127.0.0.1:" + mail.getPop3().getPort() + "/INBOX\"/>"
							+ "<property name=\"shouldDeleteMessages\" value=\"true\"/><property name=\"autoCloseFolder\" value=\"false\"/>"
							+ "</bean></constructor-arg></bean>\n"
							+ "<int:inbound-channel-adapter channel=\"MailIn\" ref=\"pop3In\"><int:poller fixed-delay=\"200\"/>"
							+ "</int:inbound-channel-adapter>\n" + read
							+ groovy("MailIn", "MailGot", "Read", "payload") + "<int:channel id=\"MailGot\"><int:queue/></int:channel>\n",
					"autoRun=true\n");
			icm.loadNewIntegrationContext();
			ApplicationContext flow = icm.getFolderContextMap().get("Mail");
			MessageChannel out = flow.getBean("MailOut", MessageChannel.class);

			out.send(MessageBuilder.withPayload("stock low").setHeader("mail_to", "ops@localhost").setHeader("mail_from",
					"dee@localhost").setHeader("mail_subject", "stock").setHeader("dee_attachment",
							"item;count A1;2".getBytes(StandardCharsets.UTF_8)).setHeader("dee_attachment_name",
									new String[] { "stock.csv" }).build());
			assertTrue(mail.waitForIncomingEmail(5000, 1));
			assertEquals("stock", mail.getReceivedMessages()[0].getSubject());

			Message<?> got = flow.getBean("MailGot", PollableChannel.class).receive(10000);
			List parts = (List) got.getPayload();
			assertEquals(2, parts.size());
			assertTrue(parts.stream().anyMatch(p -> "stock low".equals(p.toString().trim())), parts.toString());
			File attached = (File) parts.stream().filter(File.class::isInstance).findFirst().get();
			assertEquals("stock.csv", attached.getName());
			assertEquals("item;count A1;2", Files.readString(attached.toPath()));
			attached.delete();

			// the step takes text only
			assertThrows(RuntimeException.class, () -> out.send(MessageBuilder.withPayload(42).setHeader("mail_to",
					"ops@localhost").build()));
		} finally {
			icm.stop("Mail");
			mail.stop();
		}
	}

	@Test
	void attachmentsOfTheSameNameKeepTheirOwnContent() throws Exception {
		GreenMail mail = new GreenMail(new ServerSetup[] { new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_POP3) });
		mail.start();
		try {
			mail.setUser("ops@localhost", "ops", "pw");
			// two mails waiting in the box, each with its report.csv
			for (String day : List.of("1", "2")) {
				GreenMailUtil.sendAttachmentEmail("ops@localhost", "dee@localhost", "report", "day " + day, ("day;" + day)
						.getBytes(StandardCharsets.UTF_8), "text/csv", "report.csv", "report", mail.getSmtp().getServerSetup());
			}
			String read = channel("ReportIn", true, "Reports", "Read", "Read").replace("</list></property></bean>",
					"<ref bean=\"mailReceiveInterceptor\"/></list></property></bean>");
			deploy("Reports", "Read", "{\"id\":\"p\",\"bigType\":\"inbound\",\"smallType\":\"POP3\"}",
					"<bean id=\"mailReceiveInterceptor\" class=\"com.vellelia.dee.integration.channel.interceptor.MailReceiveInterceptor\"/>\n"
							+ "<bean id=\"pop3In\" class=\"org.springframework.integration.mail.MailReceivingMessageSource\">"
							+ "<constructor-arg><bean class=\"org.springframework.integration.mail.Pop3MailReceiver\">"
							+ "<constructor-arg value=\"pop3://ops:pw@127.0.0.1:" + mail.getPop3().getPort() + "/INBOX\"/>"
							+ "<property name=\"shouldDeleteMessages\" value=\"true\"/><property name=\"autoCloseFolder\" value=\"false\"/>"
							+ "</bean></constructor-arg></bean>\n"
							+ "<int:inbound-channel-adapter channel=\"ReportIn\" ref=\"pop3In\"><int:poller fixed-delay=\"200\"/>"
							+ "</int:inbound-channel-adapter>\n" + read
							+ groovy("ReportIn", "ReportGot", "Read", "payload") + "<int:channel id=\"ReportGot\"><int:queue/></int:channel>\n",
					"autoRun=true\n");
			icm.loadNewIntegrationContext();
			PollableChannel got = icm.getFolderContextMap().get("Reports").getBean("ReportGot", PollableChannel.class);
			File[] files = new File[2];
			for (int i = 0; i < 2; i++) {
				files[i] = (File) ((List) got.receive(10000).getPayload()).stream().filter(File.class::isInstance).findFirst().get();
				assertEquals("report.csv", files[i].getName());
			}
			Set<String> contents = new HashSet<>();
			for (File file : files) {
				contents.add(Files.readString(file.toPath()));
			}
			assertEquals(Set.of("day;1", "day;2"), contents);
		} finally {
			icm.stop("Reports");
			mail.stop();
		}
	}
}
