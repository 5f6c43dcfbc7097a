// Stand-in for the host platform: the result of a push or draw: the target bills it built.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.operate.result.OperationResult;

public class ConvertOperationResult extends OperationResult {
    private final List<DynamicObject> targets = new ArrayList<>();

    public List<DynamicObject> getTargets() {
        return targets;
    }

    /** The target bills, their references filled by the provider. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, BillEntityType type) {
        provider.fillReferenceData(targets.toArray(), type);
        return new ArrayList<>(targets);
    }

    /** Frees the cached target bills. */
    public void release(IRefrencedataProvider provider, BillEntityType type) {
        targets.clear();
    }
}
