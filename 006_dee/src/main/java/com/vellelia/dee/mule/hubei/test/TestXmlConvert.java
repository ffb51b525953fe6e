/*
 * Passes a small XML document with a single isSucess element to the XML converter, asking for an
 * ExchangePackageResponse. It prints the resulting object, or the trace of an API error.
 */
package com.vellelia.dee.mule.hubei.test;

import com.vellelia.dee.api.ApiException;
import com.vellelia.dee.parser.xml.XmlConverter;
import com.vellelia.dee.response.ExchangePackageResponse;

public class TestXmlConvert {
	public static void main(String[] args) {
		XmlConverter xc = new XmlConverter();
		try {
			Object bdr = xc.toResponse("<bokedee_send_data><isSucess>true</isSucess></bokedee_send_data>",ExchangePackageResponse.class);
			System.out.println(bdr);
		} catch (ApiException e) {
			e.printStackTrace();
		}
	}
}
