/*
 * Reads, writes or deletes message variables through VariableUtil according to the action setting.
 * The action is looked up case-insensitively as read, write or delete. Read copies the named
 * variable into the payload, write stores the payload under the name, and delete removes each
 * comma-separated name while leaving the payload alone.
 */
package com.vellelia.dee.mule.variables;

import com.sun.istack.NotNull;

import java.util.HashMap;
import java.util.Map;

import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;

/**
 * 按照action操作指定的变量，同时由action定义的操作结果影响当前的payload。
 * 同时支持支持read，write，delete操作。
 * 如果是read的话，当前的payload值会用，read得到的value值替换，
 * 如果是write的话操作完成后，Payload中的值不变；
 * 如果是delete的话操作完成后，Payload中的值也不变；
 * 
 * 针对read操作有一个特例，就是对于variable的值为CURRENT的话，
 * 就是从variablename＝＝＞CURRENT的，针对write操作有一个特例，
 * 就是对于variable的值为CURRENT的话，
 * 就是把当前的PAYLOAD整个覆盖掉了，＝＝＞的是value为当前的payload。
 *
 */
public class IOTransformer extends AbstractMessageTransformer {
	
	@NotNull
	private String action;
	
	@NotNull
	private String variable;
	
	public Object transformMessage(MuleMessage message, String encoding)
			throws TransformerException {
		// Lowercasing means "READ" and "read" map to the same code.
		Integer am = actionMapping.get(action.toLowerCase());
		if (null == am) {
			throw new RuntimeException("Unsupport action type :" + action);
		}
		// The split is a plain comma with no trimming, so "a, b" removes "a" and " b".
		String[] variables = this.variable.split(",");
		if (am != 3 && variables.length > 1) {
			throw new RuntimeException("只有删除操作能支持多个variable！");
		}
		
		if(am == 1) {
			// Read and write use the whole variable string; the check above ensures it holds one
			// name.
			VariableUtil.saveVariable(message, VariableUtil.CURRENT, VariableUtil.getVariable(message, variable));
		}else if (am == 2) {
			VariableUtil.saveVariable(message, variable, message.getPayload());
		}else{
			for (String name : variables) {
				VariableUtil.removeVariable(message, name);
			}
		}

		return message;
	}




	public String getAction() {
		return action;
	}




	public void setAction(String action) {
		this.action = action;
	}




	public String getVariable() {
		return variable;
	}




	public void setVariable(String variable) {
		this.variable = variable;
	}

	/**
	 * Codes 1, 2 and 3 select read, write and delete in transformMessage; the map is built once
	 * when the class loads.
	 */
	private static final Map<String, Integer> actionMapping;
	static {
		actionMapping = new HashMap<String, Integer>() {
			{
				put("read", 1);
				put("write", 2);
				put("delete", 3);
			}
		};
	}
}
