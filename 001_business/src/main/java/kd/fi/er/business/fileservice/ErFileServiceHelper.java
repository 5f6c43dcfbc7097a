package kd.fi.er.business.fileservice;

import java.io.InputStream;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;

/**
 * 费用文件服务
 */
public class ErFileServiceHelper {

    /**
     * 下载文件并上传到附件文件服务
     *
     * @param downloadUrl 下载地址
     * @param fileName    文件名
     * @param dir         文件服务目录
     * @return 文件服务路径, 下载失败时为null
     */
    public static String uploadFile(String downloadUrl, String fileName, String dir) {
        InputStream in = (InputStream) HttpServiceHelper.doGetInputStream(downloadUrl).get("in");
        return in == null ? null : FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, dir + fileName, in));
    }
}
