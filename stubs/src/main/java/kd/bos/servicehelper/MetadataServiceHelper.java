// Stand-in for the host platform: the metadata of an entity, read from the module's metadata files.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.Metadata;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.type(entityName);
    }
}
