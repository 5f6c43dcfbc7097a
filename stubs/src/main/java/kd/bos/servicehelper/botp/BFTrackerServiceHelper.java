// Stand-in for the host platform: the links between source and target bills, read from the store's
// botp_billtracker records.
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {
    /** The target bills of the given source bills, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Long[] sourceIds) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (DynamicObject link : QueryServiceHelper.query("botp_billtracker", "targetentity,targetid", new QFilter[]{
                new QFilter("sourceentity", "=", sourceEntity), new QFilter("sourceid", "in", Arrays.asList(sourceIds))})) {
            targets.computeIfAbsent(link.getString("targetentity"), key -> new HashSet<>()).add(link.getLong("targetid"));
        }
        return targets;
    }
}
