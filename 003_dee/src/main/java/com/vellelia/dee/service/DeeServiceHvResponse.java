/*
 * JAXB bean for the deeServiceHvResponse wrapper. Its single required field holds the string that
 * deeServiceHv returns to the caller. The field name matches the @WebResult name,
 * deeServiceHvReturn.
 */
package com.vellelia.dee.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "deeServiceHvReturn"
})
@XmlRootElement(name = "deeServiceHvResponse")
public class DeeServiceHvResponse {

    @XmlElement(required = true)
    protected String deeServiceHvReturn;

    public String getDeeServiceHvReturn() {
        return deeServiceHvReturn;
    }

    public void setDeeServiceHvReturn(String value) {
        this.deeServiceHvReturn = value;
    }

}
