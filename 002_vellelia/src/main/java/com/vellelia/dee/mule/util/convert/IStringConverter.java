package com.vellelia.dee.mule.util.convert;

/**
 * Turns a request parameter's text into the value put in the payload.
 */
public interface IStringConverter {

	Object convert(String value);
}
