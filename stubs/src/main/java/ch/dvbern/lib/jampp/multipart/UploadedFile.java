// Stands in for JAMPP (ch.dvbern.lib.jampp multipart parser, not served by Maven Central): called members only, parsing through commons-fileupload.
package ch.dvbern.lib.jampp.multipart;

import java.io.File;

/** An uploaded file: its name on the client and where its content was stored. */
public class UploadedFile {

    private final String fileName;

    private final File temporaryFile;

    UploadedFile(String fileName, File temporaryFile) {
        this.fileName = fileName;
        this.temporaryFile = temporaryFile;
    }

    public String getFileName() {
        return fileName;
    }

    public File getTemporaryFile() {
        return temporaryFile;
    }
}
