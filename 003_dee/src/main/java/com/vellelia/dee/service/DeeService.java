/*
 * JAXB bean for the deeService element, with child elements xml and action, both required and
 * written in that order. Fields are bound directly because of FIELD access, so the getters and
 * setters play no part in marshalling.
 */
package com.vellelia.dee.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "xml",
    "action"
})
@XmlRootElement(name = "deeService")
public class DeeService {

    // Mapped to the xml child element, which comes first because of propOrder.
    @XmlElement(required = true)
    protected String xml;
    @XmlElement(required = true)
    protected String action;

    public String getXml() {
        return xml;
    }

    public void setXml(String value) {
        this.xml = value;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String value) {
        this.action = value;
    }

}
