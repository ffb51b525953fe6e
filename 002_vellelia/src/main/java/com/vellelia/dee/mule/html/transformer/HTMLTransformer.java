/*
 * Extracts values from an HTML page into the message payload, following a field mapping read from
 * an XML file. getConfigMap and parseConfigXML turn that file into nested maps of type, value,
 * fields and endcondition. parseFillData then reads xpath fields through getValue, builds detail
 * fields as lists of row maps with fillDetail, and copies any other type's value as a constant.
 * transformMessage merges the result back into the payload Map.
 */
package com.vellelia.dee.mule.html.transformer;

import com.vellelia.dee.jsutil.util.TextFileUtil;
import com.vellelia.dee.mule.html.transformer.xsoup.Xsoup;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.io.SAXReader;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.TransformerException;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transport.NullPayload;

public class HTMLTransformer extends AbstractMessageTransformer{
	private String configFileNameKey;
	private String htmlStrKey;
	/**
	 * Name of a session property; when it holds Boolean true, the message is returned untouched.
	 */
	private String IgnoreKey;
	private String configDir;
	private final HtmlCharacterEntityReferences characterEntityReferences = new HtmlCharacterEntityReferences();
	/**
	 * One filter serves every conditional lookup, so getValue must call init before doFiltering
	 * each time, and the instance holds state between those two calls.
	 */
	private final HtmlCharacterEntityFilter characterEntityFilter = new HtmlCharacterEntityFilter();

	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {

		if((message.getSessionProperty(IgnoreKey) != null && (((Boolean)message.getSessionProperty(IgnoreKey)).booleanValue() == true)) || (message.getPayload() instanceof NullPayload)){
			return message;
		}
		try {
			// The payload must be a Map. It supplies the config file name and the HTML text under
			// the configured keys, and it receives the results, which overwrite keys of the same
			// name.
			Map param = (Map) message.getPayload();
			Map config = getConfigMap(configDir,(String)param.get(configFileNameKey));
			param.putAll(parseFillData(((String)param.get(htmlStrKey)),config));
				
		} catch (Throwable e) {
			// Any failure, such as a ClassCastException from a non-Map payload, becomes a
			// TransformerException built from the exception's message.
			throw new TransformerException(MessageFactory
					.createStaticMessage(e.getMessage()));
		}
		return message;
	}
	
	public void setConfigFileNameKey(String configFileNameKey) {
		this.configFileNameKey = configFileNameKey;
	}

	public void setHtmlStrKey(String htmlStrKey) {
		this.htmlStrKey = htmlStrKey;
	}

	public void setIgnoreKey(String ignoreKey) {
		IgnoreKey = ignoreKey;
	}

	public void setConfigDir(String configDir) {
		this.configDir = configDir;
	}
	
	/**
	 * Applied to every value getValue returns, so extracted text keeps only characters without an
	 * entity reference; null input gives null.
	 */
	public String processingData(String input){
		if (input == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(input.length() * 2);
		for (int i = 0; i < input.length(); i++) {
			char character = input.charAt(i);
			String reference = characterEntityReferences.convertToReference(character,"ISO-8859-1");
			// characters that have an entity reference are dropped
			if (reference == null) {
				escaped.append(character);
			}
		}
		return escaped.toString();	
	}
	
	/**
	 * Returns null for a blank xpath. Otherwise it reads the text of the nodes Xsoup selects and
	 * cleans it with processingData.
	 */
	private String getValue(Element doc, String xpath) {
		if (xpath == null || "".equals(xpath.trim())) {
			return null;
		}
		String v = null;
		//{[<script type="text/javascript">][4]}
		String[] s = getConditionalExpression(xpath);
		// A {[sep][n]} suffix selects a slice of the matched elements' html() instead of their
		// text: the html is split on the first bracket's content and the piece with index n is
		// kept.
		if (!"".equals(s[1])) {
			Pattern pattern = Pattern.compile("\\[(.+?)\\]");
			Matcher matcher = pattern.matcher(s[1]);
			String[] sp = new String[2];
			int i = 0;
			// sp[0] is the separator, which String.split treats as a regular expression, and sp[1]
			// is the zero-based piece index.
			while (matcher.find()) {
				sp[i] = matcher.group(1);
				i++;
			}
			if (i != 0) {
				characterEntityFilter.init(characterEntityReferences,Xsoup
						.compile(s[0]).evaluate(doc).getElements().html()
							.split(sp[0])[Integer.valueOf(sp[1]).intValue()]);
				v = characterEntityFilter.doFiltering();
			} else {
				v = Xsoup.compile(xpath).evaluate(doc).getElements().text();
			}
		} else {
			v = Xsoup.compile(xpath).evaluate(doc).getElements().text();
			// When the nodes have no text, as with form inputs, their values are tried instead.
			if("".equals(v)){
				v = Xsoup.compile(xpath).evaluate(doc).getElements().val();
			}
		}
		return processingData(v);
	}

	/**
	 * Re-indexes an xpath that parseDetailXpath can split. With detail set, n is added to the row
	 * index in the tail, so tail [2]/div[4] with n=1 becomes [3]/div[4]. Without it, n replaces
	 * the column index, so with n=5 the same tail becomes [2]/div[5].
	 */
	private String createXpath(String oxpath, int n,boolean detail) {
		String[] pxs = parseDetailXpath(oxpath);
		if (detail) {
			Pattern pattern = Pattern.compile("(\\[[0-9]+\\])");
			Matcher matcher = pattern.matcher(pxs[1]);
			if (matcher.find()) {
				// [1] -->[2]
				Pattern pattern1 = Pattern.compile("\\[(.+?)\\]");
				Matcher matcher1 = pattern1.matcher(matcher.group(1));
				if (matcher1.find()) {
					n += Integer.valueOf(matcher1.group(1)).intValue();
				}
			}
			return pxs[0] + matcher.replaceFirst("[" + n + "]");
		}
		// /html/body/div/div[2]/div[2]/dl/dt[1]
		Pattern pattern = Pattern.compile("((td|div){1}\\[[0-9]+\\])");
		Matcher matcher = pattern.matcher(pxs[1]);
		return pxs[0]
				+ matcher.replaceFirst(pxs[1].indexOf("td") > 0 ? ("td[" + n
						+ "]") : ("div[" + n + "]"));
	}

	/**
	 * Takes the row count from the first xpath field in the map's iteration order: the number of
	 * nodes its prefix matches, minus its starting row index, plus one. For example, 5 nodes with
	 * tail [2]/div[4] give 5-2+1=4 rows. With no xpath field, the count is 0.
	 */
	private int getDetailSize(Element doc, Map mr) {
		Set es = mr.entrySet();
		Iterator it = es.iterator();
		while (it.hasNext()) {
			Map.Entry me = (Map.Entry) it.next();
			me.getKey();
			Map value = (Map) me.getValue();
			String type = (String) value.get("type");
			if (!"xpath".equalsIgnoreCase(type)) {
				continue;
			}
			String[] pdxs = parseDetailXpath((String) value.get("value"));
			// /html/body/div/div[2]/div[2]/dl/dd[2]/p
			String detailSizePath = pdxs[0];
			// [2]/p
			Pattern pattern = Pattern.compile("\\[(.+?)\\]");// 最小匹配
			Matcher matcher = pattern.matcher(pdxs[1]);
			if (matcher.find()) {
				return Xsoup.compile(detailSizePath).evaluate(doc)
						.getElements().size()
						- Integer.valueOf(matcher.group(1)).intValue()+1;
			}
		}
		return 0;
	}

	/**
	 * Returns the text before the last {[...][digits]} suffix together with that suffix, or the
	 * xpath and an empty string when there is no suffix.
	 */
	private String[] getConditionalExpression(String xpath) {
		// {[<script type="text/javascript">][4]}
		Pattern pattern = Pattern.compile("(\\{\\[(.+?)\\]\\[[0-9]+\\]\\})");
		Matcher matcher = pattern.matcher(xpath);
		String s1 = null;
		while (matcher.find()) {
			s1 = matcher.group(1);
		}
		if (s1 != null) {
			return new String[] { xpath.substring(0, xpath.indexOf(s1)), s1 };
		}
		return new String[] { xpath, "" };
	}

	/**
	 * Splits at the last [k]/td[m] or [k]/div[m] pair. An xpath without such a pair throws, which
	 * aborts createXpath, getDetailSize and the transform.
	 */
	private String[] parseDetailXpath(String xpath) {
		// 将要处理的xpath /html/body/div/div[2]/div[2]/dl/dd[2]/p/div[2]/div[4]
		// 解析成2个 0=/html/body/div/div[2]/div[2]/dl/dd[2]/p/div
		// 1=[2]/div[4]
		Pattern pattern = Pattern.compile("(\\[[0-9]+\\]/(td|div){1}\\[[0-9]+\\])");
		Matcher matcher = pattern.matcher(xpath);
		String s1 = null;
		while (matcher.find()) {
			s1 = matcher.group(1);
		}
		if (s1 != null) {
			return new String[] { xpath.substring(0, xpath.indexOf(s1)),
					s1 + xpath.substring(xpath.lastIndexOf(s1)).substring(s1.length()) };
		}
		throw new RuntimeException("Parse Xpath error!");
	}

	/**
	 * Reports whether the row at xpath is an end row, which requires every column=value pair to
	 * match. For 1=01;5=1, the row ends only when column 1 reads 01 and column 5 reads 1. A blank
	 * condition never ends a row.
	 */
	private boolean checkEndcondition(Element doc, String xpath,
			String endcondition) {
		if (endcondition == null || "".equals(endcondition.trim())) {
			return false;
		}
		// 1=01;5=1
		String[] conditions = endcondition.split(";");
		String rpath = null;
		String value = null;
		for (int i = 0; i < conditions.length; i++) {
			String[] cs = conditions[i].split("=");
			rpath = createXpath(xpath, (Integer.valueOf(cs[0]).intValue()), false);
			value = replaceBlank(getValue(doc,rpath));
			cs[1] = replaceBlank(cs[1]);
			// Whitespace is stripped from both sides and case is ignored; a missing value counts
			// as a mismatch.
			if (value == null || !value.equalsIgnoreCase(cs[1])) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Removes all whitespace; null gives null.
	 */
	private String replaceBlank(String str) {  
        String dest = null;  
        if (str!=null) {  
            Pattern p = Pattern.compile("\\s*");  
            Matcher m = p.matcher(str);  
            dest = m.replaceAll("");  
        }  
        return dest;  
    }

	/**
	 * Adds one map per row to list, for up to getDetailSize rows; row i is read by adding i to
	 * each xpath field's row index. Nested detail fields recurse against the whole document, not
	 * relative to the current row.
	 */
	@SuppressWarnings("unchecked")
	private void fillDetail(Element doc, Map mr, List list, String endcondition) {
		int size = getDetailSize(doc, mr);
		for (int i = 0; i < size; i++) {
			Map dataMap = new HashMap();
			Set es = mr.entrySet();
			Iterator it = es.iterator();
			while (it.hasNext()) {
				Map.Entry me = (Map.Entry) it.next();
				Object key = me.getKey();
				Map value = (Map) me.getValue();// must be a map
				String type = (String) value.get("type");
				if ("detail".equalsIgnoreCase(type)) {
					List clist = (List) dataMap.get(key);
					if (clist == null) {
						List cnlist = new ArrayList();
						dataMap.put(key, cnlist);
						clist = cnlist;
					}
					fillDetail(doc, (Map) value.get("fields"), clist,
							(String) value.get("endcondition"));
				} else if ("xpath".equalsIgnoreCase(type)) {
					// Each xpath field's row path is tested against the end condition. A match
					// returns at once, so the ending row and all later rows are left out.
					if (checkEndcondition(doc,
							createXpath((String) value.get("value"), i, true),
							endcondition)) {
						return;
					}
					dataMap.put(
							key,
							getValue(doc,
									createXpath((String) value.get("value"), i,
											true)));
				} else {
					dataMap.put(key, value.get("value"));
				}

			}
			list.add(dataMap);
		}
	}

	/**
	 * Parses the HTML with Jsoup and maps each configured name to an extracted string, a list of
	 * row maps or a constant. A null or empty mapping throws.
	 */
	@SuppressWarnings("unchecked")
	public Map parseFillData(String html, Map mappingRelation)
			throws Exception {
		Document doc = Jsoup.parse(html);
		// 获取html内容xml表示
		if (mappingRelation == null || mappingRelation.size() == 0) {
			throw new RuntimeException("mappingRelation is Necessary!");
		}

		Map dataMap = new HashMap();
		Set es = mappingRelation.entrySet();
		Iterator it = es.iterator();
		while (it.hasNext()) {
			Map.Entry me = (Map.Entry) it.next();

			Object key = me.getKey();
			Map value = (Map) me.getValue();// must be a map
			String type = (String) value.get("type");
			if ("detail".equalsIgnoreCase(type)) {
				List clist = (List) dataMap.get(key);
				if (clist == null) {
					List cnlist = new ArrayList();
					dataMap.put(key, cnlist);
					clist = cnlist;
				}
				fillDetail(doc, (Map) value.get("fields"), clist,
						(String) value.get("endcondition"));
			} else if ("xpath".equalsIgnoreCase(type)) {
				dataMap.put(key, getValue(doc, (String) value.get("value")));
			} else {
				dataMap.put(key, value.get("value"));
			}
		}

		return dataMap;
	}

	/**
	 * Picks the file in filedir whose name matches filename, ignoring case, reads it as UTF-8 and
	 * parses it. It throws if filedir is not a directory, the name is blank or no file matches.
	 */
	private Map getConfigMap(String filedir, String filename) throws Exception {
		Map configMap = new HashMap();
		File fd = new File(filedir);
		if (!fd.isDirectory())
			throw new RuntimeException("filedir is not a directory!");
		if (filename == null || "".equals(filename.trim()))
			throw new RuntimeException("filename is null!");
		File[] fs = fd.listFiles();
		for (int i = 0; i < fs.length; i++) {
			File f = fs[i];
			if (f.getName().equalsIgnoreCase(filename)) {
				parseConfigXML(
						configMap,
						TextFileUtil.readAsText(new FileInputStream(f), "utf-8"));
				return configMap;
			}
		}
		throw new RuntimeException("Get config Str error!");
	}

	/**
	 * Fills configMap from each field element under the root, keyed by name, so a later field with
	 * the same name replaces an earlier one. A non-detail field keeps its type and value text.
	 */
	@SuppressWarnings({ "unchecked", "unused" })
	private static void parseConfigXML(Map configMap, String xml)
			throws Exception {
		// external entities and DTDs are not resolved
		SAXReader reader = new SAXReader();
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		org.dom4j.Document doc = reader.read(new StringReader(xml));
		org.dom4j.Element rootElt = doc.getRootElement();
		Iterator iter = rootElt.elementIterator("field");
		while (iter.hasNext()) {
			Map fieldMap = new HashMap();
			org.dom4j.Element recordEle = (org.dom4j.Element) iter.next();
			String name = recordEle.elementText("name");
			String type = recordEle.elementText("type");
			fieldMap.put("type", type);
			if ("detail".equalsIgnoreCase(type)) {
				// The value element is serialized and parsed as its own document, so its field
				// children become the nested fields map.
				String cxml = recordEle.element("value").asXML();
				String endCondition = recordEle.elementText("endcondition");
				// A blank end condition is left out, so fillDetail receives null and never stops
				// early.
				if (endCondition != null && !"".equals(endCondition.trim())) {
					fieldMap.put("endcondition", endCondition);
				}
				Map dfieldMap = new HashMap();
				fieldMap.put("fields", dfieldMap);
				parseConfigXML(dfieldMap, cxml);
			} else {
				String value = recordEle.elementText("value");
				fieldMap.put("value", value);
			}
			configMap.put(name, fieldMap);
		}
	}
}
