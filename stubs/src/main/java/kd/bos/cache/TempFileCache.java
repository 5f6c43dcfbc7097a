// Stand-in for the host platform: the temp file cache; a file saved here is read back by its URL
// through the file service.
package kd.bos.cache;

import java.io.InputStream;
import java.util.UUID;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

public class TempFileCache {
    public String saveAsUrl(String name, InputStream in, int timeout) {
        return save("tempfile/" + UUID.randomUUID() + "/" + name, in);
    }

    public String saveAsFullUrl(String name, InputStream in, int timeout) {
        return save("/tempfile/" + UUID.randomUUID() + "/" + name, in);
    }

    private static String save(String url, InputStream in) {
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(null, url, in));
    }
}
