/*
 * Sends notice text by email through Spring's JavaMailSenderImpl. init reads a list of maps, each
 * with a name and a value, into SMTP settings and message fields. sendNotice then builds a MIME
 * message from those fields and sends it, so init must run first.
 */
package com.vellelia.dee.integration.notice;

import com.vellelia.dee.web.util.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.mail.MailMessage;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMailMessage;

public class EmailNoticeTypeImpl implements DeeNoticeType {
     private JavaMailSenderImpl jmsi = new JavaMailSenderImpl();
     private String mail_from;
     private String mail_replyTo;
     private String [] mail_bcc;
     private String [] mail_to;
     private String [] mail_cc;
     private String mail_subject;
    @Override
    public void init(List<Map> lm) {
        Properties p =  new Properties();
        // These SSL properties reach the sender only when a mail_encryption entry has the value
        // "1".
        p.setProperty("mail.smtp.ssl.enable", "true");
        for(Map m :lm){
           if (m.get("name").equals("host")) {
               jmsi.setHost(m.get("value").toString());
           }else if (m.get("name").equals("port")) {
               // The port value must already be an Integer; any other type fails this cast.
               jmsi.setPort((Integer) m.get("value"));
           }else if (m.get("name").equals("username")) {
               jmsi.setUsername(m.get("value").toString());
           }else if(m.get("name").equals("password")){
               jmsi.setPassword(m.get("value").toString());
           }else if(m.get("name").equals("mail_replyTo")){
               mail_replyTo = m.get("value").toString();
           }else if(m.get("name").equals("mail_subject")){
        	   mail_subject = m.get("value").toString();
           }else if(m.get("name").equals("mail_from")){
        	   mail_from = m.get("value").toString();
           }else if(m.get("name").equals("mail_bcc")){
        	   String bcc = m.get("value").toString();
        	   // Addresses are split on commas without trimming, so "a, b" gives "a" and " b". An
        	   // empty value leaves mail_bcc unset, and mail_cc is handled the same way.
        	   if (bcc.contains(",")) {
        		   mail_bcc = bcc.split(",");
			}else {
				if (!StringUtils.isEmpty(bcc)) {
					mail_bcc = new String[]{bcc};
				}
			}
           }else if(m.get("name").equals("mail_cc")){
        	   String cc = m.get("value").toString();
        	   if (cc.contains(",")) {
        		   mail_cc = cc.split(",");
			}else {
				if (!StringUtils.isEmpty(cc)) {
					mail_cc = new String[]{cc};
				}
			}
           }else if(m.get("name").equals("mail_to")){
        	   String to = m.get("value").toString();
        	   if (to.contains(",")) {
        		   mail_to = to.split(",");
			}else {
				// Unlike cc and bcc, an empty mail_to still becomes a one-element array holding an
				// empty string.
				mail_to = new String[]{to};
			}
           }else { 
        	   // Names not matched above are ignored, apart from mail_encryption.
        	   if (m.get("name").equals("mail_encryption") && m.get("value").toString().equals("1") ) {
        		   jmsi.setJavaMailProperties(p);
           }
           }
        }
        // Fields are never reset, so values from an earlier init call persist unless a later call
        // overwrites them.
        jmsi.setDefaultEncoding("utf-8");
    }

    @Override
    public void sendNotice(String content) {
           MailMessage mm =new MimeMailMessage(jmsi.createMimeMessage());
           mm.setText(content);
           mm.setSubject(mail_subject);
           mm.setTo(mail_to);
           mm.setFrom(mail_from);
           mm.setSubject(mail_subject);
           // Cc, bcc and reply-to are set only when init supplied them; reply-to is also skipped
           // when it is empty.
           if (mail_cc != null) {
        	   mm.setCc(mail_cc);
           }
           if (mail_bcc != null) {
        	   mm.setBcc(mail_bcc);
           }
           if (mail_replyTo != null && !mail_replyTo.equals("")) {
        	   mm.setReplyTo(mail_replyTo);
           }
           // The sender transmits the wrapped MimeMessage, not the MailMessage view.
           jmsi.send(((MimeMailMessage) mm).getMimeMessage());
    }
}
