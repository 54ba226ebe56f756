// Stand-in for the host platform's temporary file cache (kd.bos): a file is kept in a folder of the
// system's temporary directory and its URL (file:...) is what a user downloads. A file the user uploads
// is kept the same way; its URL carries the config key and id it is read back by.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;

public class TempFileCache implements TempFileCacheDownloadable {

    private static final String UPLOAD_KEY = "upload";

    private static final Map<String, Path> UPLOADS = new ConcurrentHashMap<>();

    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            Path folder = Files.createTempDirectory("epdm-tempfile");
            Path file = folder.resolve(name);
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Keeps a file the user uploads and returns its URL, which names it by config key and id. */
    public String upload(String name, InputStream in) {
        String url = saveAsUrl(name, in, 0);
        String id = String.valueOf(UPLOADS.size() + 1);
        UPLOADS.put(id, Paths.get(URI.create(url)));
        return url + "?configKey=" + UPLOAD_KEY + "&id=" + id;
    }

    @Override
    public Content get(String configKey, String id) {
        Path file = UPLOAD_KEY.equals(configKey) ? UPLOADS.get(id) : null;
        if (file == null) {
            return null;
        }
        return () -> {
            try {
                return Files.newInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    /** Whether the file of the URL is still kept. */
    public boolean exists(String url) {
        try {
            return url != null && url.startsWith("file:") && Files.exists(Paths.get(URI.create(url.contains("?") ? url.substring(0, url.indexOf('?')) : url)));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
