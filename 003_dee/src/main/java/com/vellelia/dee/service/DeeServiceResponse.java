/*
 * JAXB bean for the deeServiceResponse element, holding one required string in deeServiceReturn.
 * FIELD access binds the field directly, so the accessors are not used when marshalling.
 */
package com.vellelia.dee.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "deeServiceReturn"
})
@XmlRootElement(name = "deeServiceResponse")
public class DeeServiceResponse {

    @XmlElement(required = true)
    protected String deeServiceReturn;

    public String getDeeServiceReturn() {
        return deeServiceReturn;
    }

    public void setDeeServiceReturn(String value) {
        this.deeServiceReturn = value;
    }

}
