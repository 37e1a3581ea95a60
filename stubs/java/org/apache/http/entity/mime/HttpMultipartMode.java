// Stand-in for httpmime's HttpMultipartMode, part of the stand-in for the patched httpmime with an
// upload progress listener that the app was built against (see MultipartEntityBuilder).
package org.apache.http.entity.mime;

public enum HttpMultipartMode {
    /** RFC 2388 parts: every part says its content type and transfer encoding */
    STRICT,
    /** Parts as browsers send them: only Content-Disposition, plus Content-Type for files */
    BROWSER_COMPATIBLE
}
