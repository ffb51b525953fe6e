package com.vellelia.dee.mule.html.transformer.xsoup.xevaluator;

import java.util.List;

import org.jsoup.select.Elements;

/**
 * 使用xpath语法单次定位多个节点的接口
 */
public interface XElements {

    /**
     * 定位得到节点集合的第一个节点，获得节点或属性的值
     */
    String get();

    /**
     * 定位得到的节点集合，获得节点或属性集合的值
     */
    List<String> list();

    /**
     * 获得定位的原始的节点集合
     */
    Elements getElements();

}
