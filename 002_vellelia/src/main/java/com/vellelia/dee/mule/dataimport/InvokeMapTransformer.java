/*
 * Builds the argument array for calling a named method from the message payload. A payload that is
 * a list of maps is first passed through IgnoreCaseListOfMap, then XStream-encoded or passed on as
 * is. Session, corp, user and role values are either evaluated as Mule expressions when they start
 * with "#[" or used as literal text. The shape of the returned array depends on whether a session
 * value resolves, and configuration comes from the bean setters, read on each call.
 */
package com.vellelia.dee.mule.dataimport;

import com.vellelia.dee.mule.listofmap.IgnoreCaseListOfMap;
import com.vellelia.dee.mule.variables.VariableUtil;
import com.vellelia.himalaya.util.ObjectEncodingHelper;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.NullPayload;

/**
 * 拼装调用参数
 */
public class InvokeMapTransformer extends AbstractMessageTransformer {

	private String methodName;
	private boolean xstream = true;
	private boolean oneTransaction = true;
	private boolean ignoreException = false;
	private boolean isSystemOut = false;
	/**
	 * When false, an empty payload returns the message itself unchanged; when true, it raises a
	 * TransformerException.
	 */
	private boolean careEmpty    = false;
	/**
	 * Defaults to an empty string, so without configuration the session is looked up through
	 * VariableUtil under that name.
	 */
	private String sessionId = "";
	private String corpCode;
	private String userCode;
	private String roleCode;
	@Override
	public Object transformMessage(MuleMessage message, String encoding)
			throws TransformerException {
		Object mg = message.getPayload();
		// On this path the caller gets a MuleMessage back instead of the Object[] built below.
		if(mg instanceof NullPayload || mg == null){
			if(!this.careEmpty)
				return message;
			else 
				throw new TransformerException(MessageFactory.createStaticMessage("payload内容为空，请检查"));
		}
		
		// Every element must be a Map for conversion; an empty list keeps the flag true and is
		// converted too.
		if (mg instanceof List) {
			List payloadList = (List) mg;
			boolean isIgnoreCase = true;
			for (int i = 0; i < payloadList.size(); i++) {
				if (payloadList.get(i) instanceof Map) {
				} else {
					isIgnoreCase = false;
					break;
				}
			}
			if (isIgnoreCase) {
				IgnoreCaseListOfMap isl = new IgnoreCaseListOfMap();
				isl.setIsIgnoreCase(false);
				// Only the payload of the converted copy is kept in the local variable; the
				// incoming message's payload is left as it was.
				mg = ((MuleMessage)  isl
						.transformMessage(new DefaultMuleMessage(message), encoding)).getPayload();
			}
		}
		Object session =null;
		// For example, "#[header:sid]" is evaluated against the message, while "sid" is looked up
		// as a variable.
		if (this.sessionId.startsWith("#[")) {
			session = muleContext.getExpressionManager().evaluate(this.sessionId, message);
		} else {
			session = VariableUtil.getVariable(message, this.sessionId);
		}
		Object scorpCode = null;
		// An unset code stays null and is still passed in its slot of the no-session argument
		// list.
		if(this.corpCode != null) {
			if(this.corpCode.startsWith("#[")){
				scorpCode = muleContext.getExpressionManager().evaluate(this.corpCode, message);
    		}else{
    			scorpCode = this.corpCode;
    		}
		}
		Object suserCode = null;
		if(this.userCode != null) {
			if(this.userCode.startsWith("#[")){
				suserCode = muleContext.getExpressionManager().evaluate(this.userCode, message);
    		}else{
    			suserCode = this.userCode;
    		}
		}
		Object sroleCode = null;
		if(this.roleCode != null) {
			if(this.roleCode.startsWith("#[")){
				sroleCode = muleContext.getExpressionManager().evaluate(this.roleCode, message);
    		}else{
    			sroleCode = this.roleCode;
    		}
		}
		
		Object saveMessage = "";
		// The cast requires the payload, converted or not, to be Serializable when XStream
		// encoding is on.
		if(this.xstream){
			saveMessage=ObjectEncodingHelper.toXStream((Serializable) mg);
			if(this.isSystemOut)
				System.out.println(saveMessage);
		}else{
			saveMessage=mg;
		}
		Object[] params = null;		
		// With no session the result is [methodName, [payload, oneTransaction, ignoreException,
		// corp, user, role]]; with a session it is [session, methodName, [payload, oneTransaction,
		// ignoreException]], and the corp, user and role codes are dropped.
		if(null==session){
			params = new Object[2];
			params[0] = this.methodName;
			params[1] = new Object[] { saveMessage, this.oneTransaction, this.ignoreException, scorpCode,suserCode,
					sroleCode };
		}else{
			params = new Object[3];
			params[0] = session;
			params[1] = this.methodName;
			params[2] = new Object[] { saveMessage, this.oneTransaction, this.ignoreException };
		}

		
		return params;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public boolean isXstream() {
		return xstream;
	}

	public void setXstream(boolean xstream) {
		this.xstream = xstream;
	}

	public boolean isIgnoreException() {
		return ignoreException;
	}

	public void setIgnoreException(boolean ignoreException) {
		this.ignoreException = ignoreException;
	}

	public boolean isOneTransaction() {
		return oneTransaction;
	}

	public void setOneTransaction(boolean oneTransaction) {
		this.oneTransaction = oneTransaction;
	}


	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public boolean isSystemOut() {
		return isSystemOut;
	}

	public void setSystemOut(boolean isSystemOut) {
		this.isSystemOut = isSystemOut;
	}

	public String getCorpCode() {
		return corpCode;
	}

	public void setCorpCode(String corpCode) {
		this.corpCode = corpCode;
	}

	public String getRoleCode() {
		return roleCode;
	}

	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}

	public boolean isCareEmpty() {
		return careEmpty;
	}

	public void setCareEmpty(boolean careEmpty) {
		this.careEmpty = careEmpty;
	}

}
