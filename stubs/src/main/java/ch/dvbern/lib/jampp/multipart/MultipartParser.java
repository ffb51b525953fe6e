// Stands in for JAMPP (ch.dvbern.lib.jampp multipart parser, not served by Maven Central): called members only, parsing through commons-fileupload.
package ch.dvbern.lib.jampp.multipart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.fileupload.ParameterParser;

/**
 * Parses a multipart/form-data body whose boundary line (with its leading "--") is given: form
 * fields become StandardParameters, file fields FileParameters stored in the temp folder.
 */
public class MultipartParser {

    private final LineInput input;

    private final String boundary;

    private final File tempFolder;

    public MultipartParser(LineInput input, String boundary, File tempFolder) {
        this.input = input;
        this.boundary = boundary.startsWith("--") ? boundary.substring(2) : boundary;
        this.tempFolder = tempFolder;
    }

    public List parse() throws IOException {
        List<Object> parameters = new ArrayList<Object>();
        MultipartStream stream = new MultipartStream(input.getInputStream(), boundary.getBytes("ISO-8859-1"), 4096, null);
        for (boolean more = stream.skipPreamble(); more; more = stream.readBoundary()) {
            String disposition = null;
            for (String header : stream.readHeaders().split("\r\n")) {
                if (header.toLowerCase().startsWith("content-disposition:")) {
                    disposition = header.substring(header.indexOf(':') + 1);
                }
            }
            ParameterParser pp = new ParameterParser();
            pp.setLowerCaseNames(true);
            Map<String, String> params = disposition == null ? new java.util.HashMap<String, String>() : pp.parse(disposition, ';');
            String name = params.get("name");
            String fileName = params.get("filename");
            if (fileName == null) {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                stream.readBodyData(value);
                parameters.add(new StandardParameter(name, value.toByteArray()));
            } else {
                File file = File.createTempFile("upload", ".tmp", tempFolder);
                OutputStream out = new FileOutputStream(file);
                try {
                    stream.readBodyData(out);
                } finally {
                    out.close();
                }
                parameters.add(new FileParameter(name, new UploadedFile(fileName, file)));
            }
        }
        return parameters;
    }
}
