// Stand-in for the host platform: fills the referenced basedata of data entities.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {
    void fillReferenceData(Object[] dataEntities, IDataEntityType type);
}
