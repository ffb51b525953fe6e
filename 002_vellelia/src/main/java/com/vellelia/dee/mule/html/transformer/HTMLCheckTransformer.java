/*
 * Checks a fetched HTML page against configured XPath expectations to choose a form configuration
 * file. The payload Map supplies the page URL and HTML under configurable keys. getJsonObject
 * loads the JSON mapping file and picks the rule list for that URL, and checkXpathValue runs each
 * rule's xpath on the Jsoup document through Xsoup and compares the result with its xpathval. The
 * first matching rule writes its configFileName and xpathval into the payload Map; if no rule
 * matches, a session property named by IgnoreKey is set to true.
 */
package com.vellelia.dee.mule.html.transformer;

import com.vellelia.dee.jsutil.util.TextFileUtil;
import com.vellelia.dee.mule.html.transformer.xsoup.Xsoup;
import com.vellelia.dee.mule.util.json.JSONUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.NullPayload;

/**
 * 转换的参数：
 * 1）url地址：
 * 2）html：
 * 返回的参数：
 * 1）xpath表达式不成功,设置ignore为true
 * 2）xpath表达式成功，设置xpathval，新增的form表单配置文件名称
 */
public class HTMLCheckTransformer extends AbstractMessageTransformer{
	//1url地址：map的key值
	private String urlKey;
	//2新增的form表单配置文件名，map的key值
	private String configFileNameKey;
	//3html的String：map的key
	private String htmlStrKey;
	//控制后续连接器不执行的flag
	private String IgnoreKey;
	//json格式的文件，用于配置不同的URL地址
	private String mappingFile;
	
	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
		// A NullPayload passes through untouched, before the Map cast that would fail on it.
		if(message.getPayload() instanceof NullPayload){
			return message;
		}
		
		try{
			// The payload must be a Map, and it is changed in place and returned inside the same
			// message.
			Map param = (Map)message.getPayload();
			//1、获取xpath表达式
			List jsons = getJsonObject(mappingFile,(String)param.get(urlKey));		
			// 2、执行xpath表达式获取line的value
			Document doc = Jsoup.parse((String)param.get(htmlStrKey));
			
			//遍历json数据中的所有配置表达式，比对xpathval
			for(int i=0;i<jsons.size();i++){
				// Each rule is a Map with "xpath", "xpathval" and "configFileName" keys. Rules are
				// tried in list order, so when several match only the first is used.
				Map m = (Map)jsons.get(i);
				String xpath = (String)m.get("xpath");
				String xpathval = (String)m.get("xpathval");
				String configFileName = (String)m.get("configFileName");
			//3、比较xpath获取的line的值与jsonobject中的xpathval的值。
				boolean flag = checkXpathValue(doc,xpath,xpathval);
				//equal:设置configFileName到流中，继续正常的流程
				//notequal:设置ignore到流中 true,继续正常的流程
				if(flag){
					param.put(configFileNameKey, configFileName);
					param.put("xpathval", xpathval);
					return message;
				}
			}
			//能走到这里说明没有执行到return，表示没有取到相匹配的xpath的配置，因此不能走下面的连接器
			message.setSessionProperty(IgnoreKey, true);		
		}
		catch(Throwable e){
			// Any failure, including a missing mapping file, an unknown URL or a non-Map payload,
			// becomes a TransformerException that carries only the original message text.
			throw new TransformerException(MessageFactory.createStaticMessage(e.getMessage()));
		}
		return message;
	}

	
	public void setUrlKey(String urlKey){
		this.urlKey=urlKey;
	}
	public void setConfigFileNameKey(String configFileNameKey){
		this.configFileNameKey=configFileNameKey;
	}
	public void setHtmlStrKey(String htmlStrKey){
		this.htmlStrKey=htmlStrKey;
	}
	public void setIgnoreKey(String ignoreKey){
		this.IgnoreKey=ignoreKey;
	}
	public void setMappingFile(String mappingFile){
		this.mappingFile=mappingFile;
	}
	
	private boolean checkXpathValue(Element doc,String xpath,String xpathval){
		// The text of all matched elements is joined into one string before comparison.
		String realxpathval = Xsoup.compile(xpath).evaluate(doc).getElements().text(); 
		
		
		// 将回写的值,以及根据xpath表达式获取到的值中的空格、回车全都替换掉进行比较
		xpathval = replaceBlank(xpathval);
		realxpathval = replaceBlank(realxpathval);
		// For example, a configured "Login Form" and page text "login\n form" become "LoginForm"
		// and "loginform", which equalsIgnoreCase treats as equal. A null xpathval never matches.
		if (xpathval != null && realxpathval != null && xpathval.equalsIgnoreCase(realxpathval)) {
			return true;
		}
		return false;
	}
	
	private String replaceBlank(String str){
		if(str!=null){
			// The pattern removes every whitespace character, including tabs and line breaks, from
			// anywhere in the string.
			str = str.replaceAll("\\s*", "");
		}
	 return str;
	}
	
	/**
	 * 根据url地址获取form表单的配置文件,由jsonObject来表示
	 * @param mappingFile
	 * @param url
	 * @return
	 * @throws Exception
	 */
	private List getJsonObject(String mappingFile,String url) throws Exception{
		// The mapping file is read again on every call as UTF-8 JSON. Its top-level keys are URLs
		// and its values are rule lists.
		File file = new File(mappingFile);
		if(file != null && file.exists()){
			String jsonstr = TextFileUtil.readAsText(new FileInputStream(file), "utf-8");
			Map map = JSONUtil.fromJsonToMap(jsonstr);
			// The URL must equal a key exactly; it is not normalised first.
			if(map.containsKey(url)){
				return (List)map.get(url);
			}else{
				throw new RuntimeException("url is no configuration file!");
			}
		}else{
			throw new RuntimeException("mappingFile is not exists!");
		}
	}
	
	
}
