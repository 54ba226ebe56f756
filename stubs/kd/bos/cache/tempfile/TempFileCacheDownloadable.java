// Stand-in for the host platform's temporary file cache as a source of uploads (kd.bos): a file the
// user uploaded, read back by the id and config key its URL carries.
package kd.bos.cache.tempfile;

import java.io.InputStream;

public interface TempFileCacheDownloadable {

    Content get(String configKey, String id);

    /** An uploaded file. */
    interface Content {

        InputStream getInputStream();
    }
}
