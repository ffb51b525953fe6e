package com.vellelia.dee.mule.html.transformer.xsoup.xevaluator;

import org.jsoup.nodes.Element;

/**
 * 使用xpath语法多次定位一个节点的接口
 */
public interface XPathEvaluator {

    /**
     * 使用xpath表达式，根据Element来解析出新的Elements
     *
     * @param element 元素
     * @return Elements集合，无解析结果时，集合大小为零(size=0)
     */
    XElements evaluate(Element element);

    /**
     * xpath表达式指定的是属性
     *
     * @return true表示xpath表达式指定的是属性，false表示xpath表达式不是指定的属性
     */
    boolean hasAttribute();

}
