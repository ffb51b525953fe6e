/*
 * Turns error-handling payloads into log-style text. For an ExceptionMessage it stores a
 * length-limited error message as an inbound property. It then returns a text block with the
 * current time, the exception rendered by ExceptionHelper and the failing content. WarnBean,
 * ErrorBean and InfoBean payloads become a similar block built by generateMessageBean2String.
 * Anything else is returned as the message itself.
 */
package com.vellelia.exchange.transformer;

import com.vellelia.dee.mule.dataimport.msgbean.AbstractMessageBean;
import com.vellelia.dee.mule.dataimport.msgbean.ErrorBean;
import com.vellelia.dee.mule.dataimport.msgbean.InfoBean;
import com.vellelia.dee.mule.dataimport.msgbean.WarnBean;
import com.vellelia.himalaya.util.ExceptionHelper;

import java.util.Date;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.message.ExceptionMessage;
import org.mule.transformer.AbstractMessageTransformer;

/**
 * Exception消息转换器
 */
public class ExceptionMessageTransformer extends AbstractMessageTransformer {

	// 默认编码
	private String encoding = "UTF-8";


	@Override
	public Object transformMessage(MuleMessage msg, String enc) throws TransformerException {
		if (msg.getPayload() instanceof ExceptionMessage) {
			ExceptionMessage em = (ExceptionMessage) msg.getPayload();
			String err = null;
			// When present, this value's toString replaces em.getPayload() as the reported message
			// content.
			Object payloadStore = msg.getInboundProperty("bokedee_exception_store_payload_content");
			
			String errorMsg = "";
			// The cause's message takes priority over the exception's own; a cause with a null
			// message still wins and ends as an empty string through the null check below.
			if(em.getException().getCause() != null){
				errorMsg = em.getException().getCause().getMessage();
			}else if(em.getException().getMessage() != null){
				errorMsg = em.getException().getMessage();
			}
			if(errorMsg == null){
				errorMsg = "";
			}
			// 异常信息过长时截断
			if(errorMsg.length() > 2000){
				// A 2500-character message is cut to its first 1990 characters, while one of
				// exactly 2000 is kept whole. The property write after this needs a
				// DefaultMuleMessage; other MuleMessage implementations throw ClassCastException
				// there.
				errorMsg = errorMsg.substring(0, 1990);
			}
			((DefaultMuleMessage) msg).setInboundProperty("bokedee_exception_detail_message", errorMsg);
			String transformer = null;
			try {
				if(payloadStore == null){
					transformer = em.getPayload().toString();
				}else{
					transformer = payloadStore.toString();
				}
				// Any exception while building the text, including from toString on the content,
				// is rethrown as a TransformerException.
				err = new StringBuilder()
						.append(new Date().toString())
						.append("\n")
						.append(ExceptionHelper.toString(em.getException()))
						.append("\n").append("Message Content: ")
						.append(transformer).toString();
				return err;
			} catch (Exception e) {
				throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()), e);
			}
		}else if (msg.getPayload() instanceof AbstractMessageBean){
			return this.generateMessageBean2String(msg.getPayload());
		}
		
		return msg;
	}

	/**
	 * AbstractMsgBean 消息转换
	 */
	private String generateMessageBean2String(Object msg){
		// 警告记录
		if(msg instanceof WarnBean){
			// The three bean branches produce the same layout and differ only in the label; each
			// calls toString on getCurrentRecord, so a null current record throws here.
			String msgbody = "";
			msgbody = new StringBuilder()
			.append(new Date().toString())
			.append(" \n ")
			.append("WARNING MESSAGE INFO:")
			.append(((WarnBean)msg).getDetailMessage())
			.append(" \n ")
			.append("SOURCE DATA:")
			.append(((WarnBean)msg).getCurrentRecord().toString())
			.append(" \n ")
			.append("MAIN DATA:")
			.append(((WarnBean)msg).getParentRecords()).toString();

			return msgbody;
		}
		// 错误记录
		else if(msg instanceof ErrorBean){
			String msgbody = "";
			msgbody = new StringBuilder()
			.append(new Date().toString())
			.append(" \n ")
			.append("ERROR MESSAGE INFO：")
			.append(((ErrorBean)msg).getDetailMessage())
			.append(" \n ")
			.append("SOURCE DATA:")
			.append(((ErrorBean)msg).getCurrentRecord().toString())
			.append(" \n ")
			.append("MAIN DATA:")
			.append(((ErrorBean)msg).getParentRecords()).toString();
			
			return msgbody;
		}
		// 信息记录
		else if(msg instanceof InfoBean){
			String msgbody = "";
			msgbody =  new StringBuilder()
			.append(new Date().toString())
			.append(" \n ")
			.append("INFO MESSAGE INFO：")
			.append(((InfoBean)msg).getDetailMessage())
			.append(" \n ")
			.append("SOURCE DATA:")
			.append(((InfoBean)msg).getCurrentRecord().toString())
			.append(" \n ")
			.append("MAIN DATA:")
			.append(((InfoBean)msg).getParentRecords()).toString();
			
			return msgbody;
		}
		// Reached only for other AbstractMessageBean subclasses, whose transformed payload then
		// becomes null.
		return null;
	}
	
	
	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
