/*
 * Lets a map message through only when a configured time pattern matches the current time shifted
 * ahead by an optional sleep delay. The regex and the delay are read from the map under two keys
 * that setters can rename. On a match, the transformer sleeps for that delay and returns the map.
 * Otherwise it returns null.
 */
package com.vellelia.dee.mule.pollhttp.transformer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractTransformer;

public class CurrentTimeRunnerCheckTransformer extends AbstractTransformer {
	private String regexPatternPropName = "timePattern";

	private String sleepTimePropName = "sleepMs";

	
	@Override
	protected Object doTransform(Object message, String encoding)
			throws TransformerException {
		if (message instanceof Map) {
			Map messageMap = (Map) message;
			Object sleepValue = messageMap.get(sleepTimePropName);
			// The value is parsed from its string form, so a non-numeric entry makes Long.valueOf
			// throw NumberFormatException.
			Long sTime = sleepValue == null ? null : Long.valueOf(String.valueOf(sleepValue));
			Object regexValue = messageMap.get(regexPatternPropName);
			String regexPat = regexValue == null ? null : String.valueOf(regexValue);
		
			if(regexPat==null){
					logger.warn("属性 ["+this.regexPatternPropName+"] 在配置中没有找到");
					return message;
			}
			Date date = new Date();
			// For example, sleepMs 60000 tests the timestamp one minute ahead, which is roughly
			// when the message leaves after sleeping.
			Long runnerTime = date.getTime() + (sTime == null ? 0L : sTime);
			Date runnerDate = new Date(runnerTime);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

			String sdate = sdf.format(runnerDate);
			// find() accepts a match anywhere in the 14-digit timestamp, so "1200\d{2}$" passes
			// during minute 12:00.
			Pattern p = Pattern.compile(regexPat);
			Matcher m = p.matcher(sdate);
			if (!m.find()) {
				logger.warn("运行时间为 ["+date.toString()+"] 不满足时间检验");
				return null;
			}else {
				if (sTime != null) {
					try {
						// Blocks the calling thread for the whole delay before the message moves
						// on.
						Thread.sleep(sTime);
						logger.info("运行时间为 ["+date.toString()+"] 满足时间检验");
					} catch (InterruptedException e) {
						throw new TransformerException(
								MessageFactory.createStaticMessage(e
										.getMessage()));
					}
				} else {
					logger.warn("属性 ["+this.sleepTimePropName+"] 在配置中没有找到");
				
				}
				return message;		
			}
		} else {
			return message;
		}
	}

	public String getRegexPatternPropName() {
		return regexPatternPropName;
	}

	public void setRegexPatternPropName(String regexPatternPropName) {
		this.regexPatternPropName = regexPatternPropName;
	}

	public String getSleepTimePropName() {
		return sleepTimePropName;
	}

	public void setSleepTimePropName(String sleepTimePropName) {
		this.sleepTimePropName = sleepTimePropName;
	}

}
