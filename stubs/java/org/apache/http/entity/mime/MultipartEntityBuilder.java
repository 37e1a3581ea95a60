// Stand-in for a patched httpmime (4.3 MultipartEntityBuilder plus an upload ProgressListener set
// by setListener), which no registry serves. build() gives a multipart/form-data HttpEntity
// (httpcore 4.4) that writes a real body with a boundary and reports the bytes written so far.
package org.apache.http.entity.mime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;

public class MultipartEntityBuilder {

    /** Told the number of body bytes written so far, after each block. */
    public interface ProgressListener {
        void transferred(long num);
    }

    private static final char[] BOUNDARY_CHARS =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private static final byte[] CRLF = {'\r', '\n'};

    private HttpMultipartMode mode = HttpMultipartMode.STRICT;
    private Charset charset;
    private ProgressListener listener;
    /** Each part: its headers and its content. */
    private final List<Object[]> parts = new ArrayList<Object[]>();

    public static MultipartEntityBuilder create() {
        return new MultipartEntityBuilder();
    }

    public MultipartEntityBuilder setMode(HttpMultipartMode mode) {
        this.mode = mode;
        return this;
    }

    public MultipartEntityBuilder setCharset(Charset charset) {
        this.charset = charset;
        return this;
    }

    public MultipartEntityBuilder setListener(ProgressListener listener) {
        this.listener = listener;
        return this;
    }

    public MultipartEntityBuilder addTextBody(String name, String text) {
        StringBuilder headers = new StringBuilder();
        headers.append("Content-Disposition: form-data; name=\"").append(name).append("\"\r\n");
        if (mode == HttpMultipartMode.STRICT) {
            headers.append("Content-Type: text/plain; charset=").append(textCharset().name()).append("\r\n");
            headers.append("Content-Transfer-Encoding: 8bit\r\n");
        }
        parts.add(new Object[] {headers.toString(), text});
        return this;
    }

    public MultipartEntityBuilder addPart(String name, ByteArrayBody body) {
        StringBuilder headers = new StringBuilder();
        headers.append("Content-Disposition: form-data; name=\"").append(name)
                .append("\"; filename=\"").append(body.getFilename()).append("\"\r\n");
        headers.append("Content-Type: ").append(body.getMimeType()).append("\r\n");
        if (mode == HttpMultipartMode.STRICT) {
            headers.append("Content-Transfer-Encoding: binary\r\n");
        }
        parts.add(new Object[] {headers.toString(), body});
        return this;
    }

    public HttpEntity build() {
        String boundary = generateBoundary();
        // Header text: the given charset in browser mode, plain ASCII in strict mode.
        Charset headerCharset = mode == HttpMultipartMode.BROWSER_COMPATIBLE && charset != null
                ? charset : Charset.forName("US-ASCII");
        // Unlike httpmime, which writes the parts only when the entity is sent, this builds the
        // whole body into memory at build time.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            for (Object[] part : parts) {
                body.write(("--" + boundary).getBytes(headerCharset));
                body.write(CRLF);
                body.write(((String) part[0]).getBytes(headerCharset));
                body.write(CRLF);
                if (part[1] instanceof ByteArrayBody) {
                    ((ByteArrayBody) part[1]).writeTo(body);
                } else {
                    body.write(((String) part[1]).getBytes(textCharset()));
                }
                body.write(CRLF);
            }
            body.write(("--" + boundary + "--").getBytes(headerCharset));
            body.write(CRLF);
        } catch (IOException e) {
            // A ByteArrayOutputStream does not fail.
        }
        String contentType = "multipart/form-data; boundary=" + boundary
                + (charset != null ? "; charset=" + charset.name() : "");
        return new MultipartFormEntity(body.toByteArray(), contentType, listener);
    }

    /** Text parts in the given charset, else ISO-8859-1 as httpmime's plain text default. */
    private Charset textCharset() {
        return charset != null ? charset : Charset.forName("ISO-8859-1");
    }

    private static String generateBoundary() {
        StringBuilder buffer = new StringBuilder();
        Random rand = new Random();
        int count = rand.nextInt(11) + 30; // a random size from 30 to 40
        for (int i = 0; i < count; i++) {
            buffer.append(BOUNDARY_CHARS[rand.nextInt(BOUNDARY_CHARS.length)]);
        }
        return buffer.toString();
    }

    private static class MultipartFormEntity extends AbstractHttpEntity {

        private static final int BLOCK_SIZE = 4096;

        private final byte[] body;
        private final ProgressListener listener;

        MultipartFormEntity(byte[] body, String contentType, ProgressListener listener) {
            this.body = body;
            this.listener = listener;
            setContentType(contentType);
        }

        public boolean isRepeatable() {
            return true;
        }

        public long getContentLength() {
            return body.length;
        }

        /**
         * httpmime's multipart entity throws UnsupportedOperationException here; this one returns
         * a stream over the built bytes.
         */
        public InputStream getContent() {
            return new ByteArrayInputStream(body);
        }

        public void writeTo(OutputStream out) throws IOException {
            int written = 0;
            while (written < body.length) {
                int n = Math.min(BLOCK_SIZE, body.length - written);
                out.write(body, written, n);
                written += n;
                if (listener != null) {
                    listener.transferred(written);
                }
            }
            out.flush();
        }

        public boolean isStreaming() {
            return false;
        }
    }
}
