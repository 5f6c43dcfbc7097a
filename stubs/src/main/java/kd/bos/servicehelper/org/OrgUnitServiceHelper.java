// Stand-in for the host platform: the org tree, read from the parents of the bos_org records.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** The orgs under the given ones at any depth (and the given ones when includeSelf) in the org view. */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf) {
        Set<Long> found = new LinkedHashSet<>();
        if (includeSelf) {
            found.addAll(orgIds);
        }
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("parent", "in", level)})) {
                if (found.add(org.getLong("id"))) {
                    next.add(org.getLong("id"));
                }
            }
            level = next;
        }
        return new ArrayList<>(found);
    }
}
