/*
 * JAXB registry that creates the deeServiceHv request and response wrapper beans.
 */
package com.vellelia.dee.service;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public DeeServiceHv createDeeServiceHv() {
        return new DeeServiceHv();
    }

    public DeeServiceHvResponse createDeeServiceHvResponse() {
        return new DeeServiceHvResponse();
    }

}
