// Stands in for JAMPP (ch.dvbern.lib.jampp multipart parser, not served by Maven Central): called members only, parsing through commons-fileupload.
package ch.dvbern.lib.jampp.multipart;

import java.io.InputStream;

/** The input of a multipart body. */
public interface LineInput {

    InputStream getInputStream();
}
