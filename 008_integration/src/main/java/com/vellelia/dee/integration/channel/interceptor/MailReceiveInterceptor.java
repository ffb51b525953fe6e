/*
 * Replaces a mail message's payload with a flat list of its contents before the message is sent on
 * a channel. The list holds text bodies, the contents of nested parts, and attachments saved as
 * temp files. preSend reads the mail's content and hands multiparts and parts to analysisMultipart
 * and analysisPart. Those two call each other recursively and append to one shared list in part
 * order. A "skipMailAnalysis" header bypasses all of this; otherwise any payload that is not a
 * mail throws.
 */
package com.vellelia.dee.integration.channel.interceptor;

import com.vellelia.dee.integration.channel.DeeChannel;
import com.vellelia.dee.integration.transformer.extobject.MessageProxy;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptor;

public class MailReceiveInterceptor implements ChannelInterceptor {
	protected transient Log logger = LogFactory.getLog(getClass());
	
	public Message<?> preSend(Message<?> message, MessageChannel channel) {
		// Any value under this header skips analysis, even false, and the message is returned
		// unchanged.
		if (message.getHeaders().get("skipMailAnalysis") == null) {
			if (message.getPayload() instanceof javax.mail.Message) {
				List<Object> list = new ArrayList<Object>();
				try {
					Object content = ((javax.mail.Message) message.getPayload()).getContent();
					// A String body is added directly; it is neither Multipart nor Part, so
					// nothing else is added for it.
					if (content instanceof String) {
						list.add(content);
					}
					if (content instanceof Multipart) {
						analysisMultipart((Multipart) content, list);
					} else if (content instanceof Part) {
						analysisPart((Part) content, list);
					}
				} catch (Exception e) {
					logger.error("邮件消息解析失败", e);
					// The throw leaves before setPayload, so a failed parse keeps the original
					// mail payload.
					throw new RuntimeException(e);
				}
				((MessageProxy) message).setPayload(list);
				((DeeChannel) channel).getPropertiesObject().setPropertie("origin_payload", message.getPayload());
			}else{
				throw new RuntimeException("邮件消息内省不正确!");
			}
		}

		return message;
	}
	
	private void analysisPart(Part part, List<Object> list) throws Exception {
		// Only a disposition exactly equal to lowercase "attachment" is saved to disk; inline or
		// undisposed parts are read as content.
		if (part.getDisposition() != null && "attachment".equals(part.getDisposition())) {
			// 输出附件
			try (InputStream is = part.getDataHandler().getInputStream()) {
				String fileName = ((Part) part).getFileName();
				// Names that mention a GB charset, such as an encoded word starting "=?gb2312?B?",
				// are MIME-decoded first.
				if (fileName != null && (fileName.toLowerCase().indexOf("gb2312") != -1
						|| fileName.toLowerCase().indexOf("gbk") != -1 || fileName.toLowerCase().indexOf("=?gb") != -1)) {
					fileName = MimeUtility.decodeText(fileName);
				}
				// 只取文件名，避免附件名中的路径写出临时目录
				if (fileName != null) {
					fileName = new File(fileName).getName();
				}
				// Each attachment gets its own temp directory; a null name gives a file
				// literally called "null".
				File dir = Files.createTempDirectory("mail").toFile();
				File file = new File(dir, String.valueOf(fileName));
				FileUtils.writeByteArrayToFile(file, IOUtils.toByteArray(is));
				list.add(file);
			}
		} else {
			// Nested multiparts recurse, so attachments deep in the tree land in the same flat
			// list.
			if (part.getDataHandler().getContent() instanceof Multipart) {
				analysisMultipart((Multipart) part.getDataHandler().getContent(), list);
			} else {
				list.add(part.getDataHandler().getContent());
			}
		}
	}

	private void analysisMultipart(Multipart multipart, List<Object> list) throws Exception {
		int size = multipart.getCount();
		Part part;
		// Body parts are visited in index order, so list order follows the mail's part order.
		for (int i = 0; i < size; i++) {
			part = multipart.getBodyPart(i);
			analysisPart(part, list);
		}
	}
	
}
