package com.vellelia.dee;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A reply of the server, read from JSON (ResponseUtil.unmarshalJson) or XML (ResponseUtil.unmarshalXml).
 */
@XmlRootElement
public class BokeDeeResponse {

}
