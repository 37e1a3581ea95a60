// Stand-in for httpmime's ByteArrayBody, part of the stand-in for the patched httpmime with an
// upload progress listener that the app was built against (see MultipartEntityBuilder): a file
// part held in memory.
package org.apache.http.entity.mime.content;

import java.io.IOException;
import java.io.OutputStream;

public class ByteArrayBody {

    private final byte[] data;
    private final String filename;

    public ByteArrayBody(byte[] data, String filename) {
        this.data = data;
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }

    public String getMimeType() {
        return "application/octet-stream";
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(data);
    }
}
