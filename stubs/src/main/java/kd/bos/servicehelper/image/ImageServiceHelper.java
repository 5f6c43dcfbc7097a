// Stand-in for the host platform: the image service. It registers a bill's image and gives it a new
// image number; the registered images are kept in memory.
package kd.bos.servicehelper.image;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.image.pojo.ImageInfo;

public class ImageServiceHelper {
    /** The registered images by image number. */
    public static final Map<String, ImageInfo> IMAGES = new LinkedHashMap<>();

    public static synchronized String createImageInfo(ImageInfo imageInfo) {
        if (imageInfo.getBillId() == null || imageInfo.getOrgId() == null) {
            throw new IllegalArgumentException("An image needs its bill and org");
        }
        String imageNo = String.format("IMG%s%06d", imageInfo.getOrgId(), IMAGES.size() + 1);
        IMAGES.put(imageNo, imageInfo);
        return imageNo;
    }
}
