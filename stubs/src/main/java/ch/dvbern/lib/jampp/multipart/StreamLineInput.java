// Stands in for JAMPP (ch.dvbern.lib.jampp multipart parser, not served by Maven Central): called members only, parsing through commons-fileupload.
package ch.dvbern.lib.jampp.multipart;

import java.io.InputStream;

/** A multipart body read from a stream. */
public class StreamLineInput implements LineInput {

    private final InputStream in;

    public StreamLineInput(InputStream in) {
        this.in = in;
    }

    public InputStream getInputStream() {
        return in;
    }
}
