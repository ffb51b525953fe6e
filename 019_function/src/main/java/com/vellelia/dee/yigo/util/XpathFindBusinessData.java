package com.vellelia.dee.yigo.util;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * 按XPath路径从返回的XML中查找业务数据
 */
public class XpathFindBusinessData {
	private String encoding = "UTF-8";

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * @param xml 返回的XML内容，按encoding解析
	 * @param xpath 路径，如MESSAGE/HEADER/RETURNCODE
	 * @return 节点的文本，未找到时为空串
	 */
	public String findBusinessData(String xml, String xpath) throws Exception {
		InputSource source = new InputSource(new ByteArrayInputStream(xml.getBytes(encoding)));
		source.setEncoding(encoding);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		Document doc = factory.newDocumentBuilder().parse(source);
		return XPathFactory.newInstance().newXPath().evaluate(xpath, doc);
	}
}
