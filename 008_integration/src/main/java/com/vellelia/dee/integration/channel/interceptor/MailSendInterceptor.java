/*
 * Interceptor that turns a String payload into a mail message before sending. The dee_attachment
 * header selects the shape. A File, a File array, a byte array or an array of byte arrays gives a
 * multipart MimeMailMessage with those attachments and the string as its text. With no header, the
 * payload becomes a plain MimeMessage. A payload that is not a String is refused with an
 * exception. The payload is replaced in place through MessageProxy, so the message must be one.
 */
package com.vellelia.dee.integration.channel.interceptor;

import com.vellelia.dee.integration.transformer.extobject.MessageProxy;

import java.io.File;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.integration.mapping.MessageMappingException;
import org.springframework.mail.MailSender;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMailMessage;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.ChannelInterceptor;

public class MailSendInterceptor implements ChannelInterceptor{
	protected transient Log logger = LogFactory.getLog(getClass());
	/**
	 * Must be a JavaMailSender, because preSend casts it to create MIME messages.
	 */
	private MailSender mailSender;
	
	@Override
	public Message<?> preSend(Message<?> message, MessageChannel channel) {
		if (message.getPayload() instanceof String) {
			MimeMessage mimeMessage = ((JavaMailSender)mailSender).createMimeMessage();
			try {
				// Each attachment branch builds a mixed multipart helper, adds the attachments,
				// then sets the payload string as the body text.
				if(message.getHeaders().get("dee_attachment") != null){
					//有附件
					if(message.getHeaders().get("dee_attachment") instanceof File){
						//单文件
						MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, MimeMessageHelper.MULTIPART_MODE_MIXED);
						// File attachments use each file's own name.
						helper.addAttachment(((File)message.getHeaders().get("dee_attachment")).getName(), (File)message.getHeaders().get("dee_attachment"));
						helper.setText((String) message.getPayload());//邮寄模板字符串
						((MessageProxy)message).setPayload(new MimeMailMessage(helper));
					}else if (message.getHeaders().get("dee_attachment") instanceof File[]){
						//多文件
						MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, MimeMessageHelper.MULTIPART_MODE_MIXED);
						for (File f : (File[])message.getHeaders().get("dee_attachment")) {
							helper.addAttachment(f.getName(), f);
						}
						helper.setText((String) message.getPayload());//邮寄模板字符串
						((MessageProxy)message).setPayload(new MimeMailMessage(helper));
					}else if (message.getHeaders().get("dee_attachment") instanceof byte[]){
						//单byte[]文件
						MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, MimeMessageHelper.MULTIPART_MODE_MIXED);
						ByteArrayResource byteArrayResource=new ByteArrayResource((byte[])message.getHeaders().get("dee_attachment"));
						// Byte attachments take their names from the dee_attachment_name header, a
						// String array matched by index. A single byte array uses element 0.
						helper.addAttachment(((String[])message.getHeaders().get("dee_attachment_name"))[0], byteArrayResource);
						helper.setText((String) message.getPayload());//邮寄模板字符串
						((MessageProxy)message).setPayload(new MimeMailMessage(helper));
					}else if (message.getHeaders().get("dee_attachment") instanceof byte[][]){
						//多byte[]文件
						MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, MimeMessageHelper.MULTIPART_MODE_MIXED);
						// The name array must be at least as long as the attachment array. For
						// example, three byte arrays need three names.
						for(int i = 0;i<((byte[][])message.getHeaders().get("dee_attachment")).length;i++){
							ByteArrayResource byteArrayResource=new ByteArrayResource(((byte[][])message.getHeaders().get("dee_attachment"))[i]);
							helper.addAttachment(((String[])message.getHeaders().get("dee_attachment_name"))[i], byteArrayResource);
						}
						helper.setText((String) message.getPayload());//邮寄模板字符串
						((MessageProxy)message).setPayload(new MimeMailMessage(helper));
					}else{
						// Any other header type is only logged. The payload stays the original
						// String and the message goes on.
						logger.error("邮件附件类型不是文件或者文件数组类型!");
					}
				}else{
					//无附件
					mimeMessage.setText((String) message.getPayload());//邮寄模板字符串
					((MessageProxy)message).setPayload(mimeMessage);
				}
			} catch (MessagingException e) {
				// Mail building errors are rethrown as a MessageMappingException that carries the
				// message.
				throw new MessageMappingException(message, "failed to create MimeMessage", e);
			}
			return message;
		}else{
			// Non-text payloads stop the send here.
			throw new RuntimeException("邮件内容必须为文本类型!");		
		}
	}

	public MailSender getMailSender() {
		return mailSender;
	}

	public void setMailSender(MailSender mailSender) {
		this.mailSender = mailSender;
	}
}
