package com.vellelia.dee.mule.html.transformer.xsoup.xevaluator;

import org.jsoup.nodes.Element;

/**
 * 使用xpath语法单次定位一个节点的接口
 */
public interface XElement {

    /**
     * 定位得到的节点元素，获得节点或属性的值
     */
    String get();

    /**
     * 获得定位的原始的节点元素
     */
    Element getElement();

}
