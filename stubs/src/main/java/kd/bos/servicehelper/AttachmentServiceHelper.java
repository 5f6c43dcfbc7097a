// Stand-in for the host platform: the attachments of bills (panel rows per form, bill and panel key),
// in memory; files go from the temp cache to the file service.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

public class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> ATTACHMENTS = new HashMap<>();

    private static String key(String formId, Object pk, String attachKey) {
        return formId + "/" + pk + "/" + attachKey;
    }

    public static synchronized List<Map<String, Object>> getAttachments(String formId, Object pk, String attachKey) {
        return new ArrayList<>(ATTACHMENTS.getOrDefault(key(formId, pk, attachKey), List.of()));
    }

    public static synchronized void upload(String formId, Object pk, String attachKey, List<Map<String, Object>> attachments) {
        ATTACHMENTS.computeIfAbsent(key(formId, pk, attachKey), k -> new ArrayList<>()).addAll(attachments);
    }

    /** Moves a temp file into the file service; returns its path there. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pk, String name) {
        String path = "/" + appId + "/" + formId + "/" + pk + "/" + name;
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, FileServiceFactory.getAttachmentFileService().getInputStream(tempUrl)));
    }
}
