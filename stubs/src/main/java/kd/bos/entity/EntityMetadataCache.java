// Stand-in for the host platform: the entity types read from the module's metadata.
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.type(entityName);
    }
}
