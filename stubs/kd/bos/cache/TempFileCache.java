// Stand-in for the host platform's temporary file cache (kd.bos): a file is kept in a folder of the
// system's temporary directory and its URL (file:...) is what a user downloads.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class TempFileCache {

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
}
