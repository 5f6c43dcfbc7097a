// Stand-in for the host platform: the file service, in memory (path -> content).
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Stores the file under its path and returns the path. */
    public String upload(FileItem item) {
        try {
            files.put(item.getPath(), item.getInputStream().readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return item.getPath();
    }

    /** The content stored under the path, or null. */
    public InputStream getInputStream(String path) {
        byte[] content = files.get(path);
        return content == null ? null : new ByteArrayInputStream(content);
    }
}
