// Stands in for JAMPP (ch.dvbern.lib.jampp multipart parser, not served by Maven Central): called members only, parsing through commons-fileupload.
package ch.dvbern.lib.jampp.multipart;

import java.io.UnsupportedEncodingException;

/** A form field of a multipart body. */
public class StandardParameter {

    private final String name;

    private final byte[] value;

    StandardParameter(String name, byte[] value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getStringValue(String encoding) throws UnsupportedEncodingException {
        return new String(value, encoding);
    }
}
