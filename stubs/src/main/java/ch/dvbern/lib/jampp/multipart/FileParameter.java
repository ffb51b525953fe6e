// Stands in for JAMPP (ch.dvbern.lib.jampp multipart parser, not served by Maven Central): called members only, parsing through commons-fileupload.
package ch.dvbern.lib.jampp.multipart;

/** A file field of a multipart body. */
public class FileParameter {

    private final String name;

    private final UploadedFile uploadedFile;

    FileParameter(String name, UploadedFile uploadedFile) {
        this.name = name;
        this.uploadedFile = uploadedFile;
    }

    public String getName() {
        return name;
    }

    public UploadedFile getUploadedFile() {
        return uploadedFile;
    }
}
