/*
 * Brings external files into a bill's attachment panel. upload downloads a file from the record's
 * downloadlink and skips it if the panel already holds a uid equal to ordernum. Otherwise it
 * stores the bytes in the temp file cache and then the file service, and uploads one panel entry
 * for the bill. buildInvoiceAttachmentMap downloads an invoice-cloud attachment into the temp
 * cache and returns the field map the panel expects. AttType maps type codes to the file
 * extensions used in naming.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.common.model.attachment.AttachmentData;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;

import org.apache.commons.lang3.StringUtils;

/**
 * @apiNote 附件处理工具类
 */
public class AttachmentUtils {
    private static Log log = LogFactory.getLog(AttachmentUtils.class);

    /**
     * 下载附件数据流并上传至附件面板
     * 下载失败返回信息
     *
     * 上传的影像信息附件的uid为订单号
     *
     * @return 失败时含 message，成功时含 filePath
     */
    public static Map<String, String> upload(IFormView view, IDataModel model, DynamicObject planebill, Boolean isweb) {
        // The result holds message on failure or filePath on success; when the file is already
        // present, message is empty.
        Map<String, String> result = new HashMap<>();
        String message = "";
        String ordernum = planebill.getString("ordernum");
        String downloadlink = planebill.getString("downloadlink");
        log.info("影像信息文件原地址：{}", downloadlink);

        AttachmentPanel filePanel = view.getControl("attachmentpanel");
        if (filePanel == null) {
            log.info("订单：{} 影像信息上传差旅报销单不存在附件框：{},{}", planebill.getString("ordernum"));
            message = ResManager.loadKDString("订单影像信息上传差旅报销单不存在附件框。", "AttachmentUtils_1", "fi-er-business", new Object[0]);
            result.put("message", message);
            return result;
        }
        List<Map<String, Object>> attachmentRowDataInBill = filePanel.getAttachmentData();
        // The panel rows are round-tripped through JSON so they can be read as AttachmentData
        // objects.
        List<AttachmentData> attachmentDataInBill = JSON.parseArray(JSONArray.toJSONString(attachmentRowDataInBill), AttachmentData.class);

        Set<String> oldUids = attachmentDataInBill.stream().map(data -> data.getUid()).collect(Collectors.toSet());
        log.info("影像信息文件：{}", JSON.toJSONString(oldUids));
        // The uid is set to ordernum below, so a second call for the same order uploads nothing
        // and returns an empty message.
        if (oldUids.contains(ordernum)) {
            result.put("message", message);
            return result;
        }

        List<Map<String, Object>> newAttachmentDatas = Lists.newArrayListWithExpectedSize(1);

        // The same timestamp is used for both lastModified and createdate.
        long currentTimeMillis = System.currentTimeMillis();
        AttachmentData attachmentDataForUpload = new AttachmentData();
        attachmentDataForUpload.setBillPkId(String.valueOf(model.getDataEntity().getPkValue()));

        String attachmentName = ordernum;

        // 下载数据流
        Map<String, Object> data = HttpServiceHelper.doGetInputStream(downloadlink);
        InputStream inputStream = (InputStream) data.get("in");
        if (inputStream == null) {
            log.info("订单影像信息上传差旅报销单异常 no stream");
            message = ResManager.loadKDString("订单影像信息上传差旅报销单异常 no stream。", "AttachmentUtils_3", "fi-er-business", new Object[0]);
            result.put("message", message);
            return result;
        }

        String type = null;
        try {
            // The content type is guessed from the stream's leading bytes, which needs mark/reset
            // support to rewind. A read failure is rethrown unchecked. The file takes the subtype as
            // its extension (image/png gives png); an unrecognized stream is taken as a pdf.
            type = URLConnection.guessContentTypeFromStream(inputStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        type = type == null ? AttType.PDF.getExtension() : StringUtils.substringAfter(type, "/");
        // The extension is appended only when it is missing; for example, order A1 with an
        // image/png stream becomes A1.png, while A1.png stays as it is.
        if (!attachmentName.endsWith("." + type)) {
            attachmentName = attachmentName + "." + type;
        }
        attachmentDataForUpload.setType(type);
        log.info("影像信息文件名称：{}", attachmentName);
        attachmentDataForUpload.setName(attachmentName);

        byte[] bytes;
        try {
            // The whole file is read into memory so the same bytes can be stored and their length
            // recorded as the size.
            bytes = ByteStreams.toByteArray(inputStream);
        } catch (IOException e) {
            log.info("订单：{}影像信息上传差旅报销单异常：{}", planebill.getString("ordernum"), e.getMessage());
            message = ResManager.loadKDString("订单影像信息上传差旅报销单异常。", "AttachmentUtils_2", "fi-er-business", new Object[0]);
            result.put("message", message);
            return result;
        }
        TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();

        String filePath = "";
        // Which temp-cache call is used depends on isweb; the resulting path is passed to
        // saveTempToFileService, and the path that call returns replaces it.
        if (isweb) {
            filePath = tempFile.saveAsFullUrl(attachmentName, new ByteArrayInputStream(bytes), 30000);
        } else {
            filePath = tempFile.saveAsUrl(attachmentName, new ByteArrayInputStream(bytes), 30000);
        }
        log.info("影像信息文件地址 redis ：{}", filePath);

        // The file is stored under the em app with the view's entity id and the bill id, and the
        // returned path becomes both the panel url and the reported filePath.
        filePath = AttachmentServiceHelper.saveTempToFileService(filePath, "em", view.getEntityId(), model.getDataEntity(true).getLong("id"), attachmentName);
        log.info("影像信息文件地址：{}", filePath);

        // 影响附件面板显示的类
        attachmentDataForUpload.setUrl(filePath);
        attachmentDataForUpload.setSize(bytes.length);
        attachmentDataForUpload.setClient("web");
        // The order number as uid is what the duplicate check above compares against.
        attachmentDataForUpload.setUid(ordernum);
        attachmentDataForUpload.setEntityNum(model.getDataEntityType().getName());
        attachmentDataForUpload.setStatus("success");
        attachmentDataForUpload.setLastModified(currentTimeMillis);
        attachmentDataForUpload.setCreatedate(currentTimeMillis);

        log.info("影像信息文件：{}", JSON.toJSON(attachmentDataForUpload));
        // The entry is converted back to a map because the panel upload takes raw field maps.
        newAttachmentDatas.add((Map<String, Object>) JSON.toJSON(attachmentDataForUpload));
        AttachmentServiceHelper.upload(view.getEntityId(), model.getDataEntity(true).getLong("id"), "attachmentpanel", newAttachmentDatas);
        result.put("filePath", filePath);

        return result;
    }

    /**
     * 将下载的发票附件流临时存储到服务器，并返回附件面板要求的字段 map
     */
    public static Map<String, Object> buildInvoiceAttachmentMap(InvoiceAttachmentVo attachment) {
        // 是否同步附件到单据体
        if(!KingdeeInvoiceCloudConfig.syncInvoiceAttachmentToBill()) {
            log.info("发票集成,AbstractImportInvoicePlugin_getInvoiceAttachments: 未开启同步附件");
            return null;
        }

        Map<String, Object> urlData = HttpServiceHelper.doGetInputStream(attachment.getLocalUrl());
        InputStream attachStream = (InputStream) urlData.get("in");
        if (attachStream == null) {
            return null;
        }

        Long size = (Long) urlData.get("size");
        log.info(String.format("urlData size: %d", size));
        try {
            // If the response has no size or a size that is not positive, the stream's available()
            // estimate is used; an exception here is only logged.
            size = (size == null || size <= 0L) ? attachStream.available() : size;
            log.info(String.format("attachStream.available() : %d",attachStream.available()));
        } catch (Exception e) {
            // 获取文件大小异常，不影响下面的逻辑
            log.info("发票集成,文件大小获取失败" + e.getMessage());
        }

        String originalFileName = attachment.getOriginalFileName();
        String extension = "";
        // The extension from the original name is kept only if it has at most four characters:
        // a.pdf gives pdf, while a.jpeg2 gives an empty extension and falls back to the attachment
        // type code.
        if (StringUtils.isNotBlank(originalFileName)) {
            int lastIndexOfDot = originalFileName.lastIndexOf('.');
            if (lastIndexOfDot >= 0) {
                String tmp = originalFileName.substring(lastIndexOfDot + 1);
                // 原始文件名称包含后缀名，且长度限制4
                extension = tmp.length() <= 4 ? tmp : "";
            }
        }

        if (StringUtils.isBlank(extension)) {
            String attType = attachment.getAttachmentType();
            if(!StringUtils.isBlank(attType)) {
                // The code is mapped through AttType, and an unmatched code yields unknown.
                extension = AttType.getExtByType(attType);
            }
        }

        String attachmentName = attachment.getAttachmentName();
        // The display name is the attachment name, then the original file name, and otherwise
        // default with no extension added.
        String fileName = StringUtils.isNotBlank(attachmentName) ? attachmentName : originalFileName;

        if (StringUtils.isNotBlank(fileName)) {
            int lastIndexOfDot = fileName.lastIndexOf('.');
            // An extension is appended when the name has no dot or its suffix is longer than four
            // characters; for example, receipt with extension pdf becomes receipt.pdf.
            if(lastIndexOfDot < 0) {
                fileName += "." + extension;
            } else {
                String ext = fileName.substring(lastIndexOfDot + 1);
                boolean valid = ext.length() <= 4;
                if(!valid) {
                    fileName += "." + extension;
                }
            }
        } else {
            fileName = "default";
        }
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String filePath = tempFileCache.saveAsFullUrl(fileName, attachStream, 3000);
        // If the size is still not positive, it is measured by reading the stored file back from
        // the attachment file service, and 1024 is used if that read fails.
        if (size <= 0L) {
            FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
            try (InputStream inputStream = attachmentFileService.getInputStream(filePath)) {
                byte[] bytes = ByteStreams.toByteArray(inputStream);
                size = (long)bytes.length;
                log.info(String.format("FileServiceFactory.getAttachmentFileService() file size : %d",size));
            } catch (IOException e) {
                log.error("获取附件文件大小失败",e);
                size = 1024L;
            }
        }
        // The panel uid is the attachment's serial number exactly as returned.
        String uid = attachment.getSerialNo();
        Map<String, Object> filePanelMap = new HashMap(8);
        filePanelMap.put("name", fileName);
        filePanelMap.put("size", size);
        // The type falls back to pdf when no extension was found.
        filePanelMap.put("type", StringUtils.isNotBlank(extension) ? extension : AttType.PDF.getExtension());
        filePanelMap.put("status", "success");
        filePanelMap.put("url", filePath);
        filePanelMap.put("uid", uid);
        filePanelMap.put("description",attachment.getRemark());
        return filePanelMap;
    }

    public enum AttType {
        PDF("1", "pdf"),
        PNG("2", "png"),
        DOC("3", "doc"),
        XLS("6", "xls"),
        PPTX("7", "ppt"),
        TXT("8", "txt");

        public static final String DOT = ".";
        private String type;
        private String extension;

        AttType(String type, String extension) {
            this.type = type;
            this.extension = extension;
        }

        /**
         * A blank or unmatched code returns unknown; for example, 6 returns xls and 4 returns
         * unknown.
         */
        public static String getExtByType(String type) {
            if(StringUtils.isBlank(type)) {
                return "unknown";
            }
            AttType[] values = AttType.values();
            Optional<AttType> findFirst = Stream.of(values).filter(v -> v.getType().equals(type)).findFirst();
            if(findFirst.isPresent()) {
                return findFirst.get().getExtension();
            }
            return "unknown";
        }

        public String getType() {
            return type;
        }

        public String getExtension() {
            return extension;
        }

    }
}
