/**
 * Places every element in this package in the service namespace, with qualified local elements.
 */
@XmlSchema(namespace = "http://vellelia.com/dee/service/", elementFormDefault = XmlNsForm.QUALIFIED)
package com.vellelia.dee.service;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
