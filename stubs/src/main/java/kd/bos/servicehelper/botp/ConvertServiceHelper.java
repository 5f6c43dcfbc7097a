// Stand-in for the host platform: BOTP conversion. A rule of the module's metadata (botp_convertrules)
// maps the fields of a source bill, and of each row of its source entry, onto a target bill; the
// rule's convert plug-ins then run. A push makes one target bill per source bill, saves it and records
// the links; a draw makes one target bill of all selected rows for the page that draws them.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        return convert(args, true);
    }

    public static ConvertOperationResult draw(DrawArgs args) {
        return convert(args, false);
    }

    private static ConvertOperationResult convert(PushArgs args, boolean push) {
        ConvertOperationResult result = new ConvertOperationResult();
        JSONObject rule = rule(args);
        if (rule == null) {
            result.setMessage("No convert rule from " + args.getSourceEntityNumber() + " to " + args.getTargetEntityNumber());
            return result;
        }
        MainEntityType srcType = Metadata.type(args.getSourceEntityNumber());
        MainEntityType tgtType = Metadata.type(args.getTargetEntityNumber());
        String srcEntry = rule.getString("entry");
        JSONObject fields = rule.getJSONObject("fields");
        // source bill pk -> the selected entry row pks (empty: every row)
        Map<Object, List<Object>> selected = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            List<Object> rows = selected.computeIfAbsent(Store.toLong(row.getPrimaryKeyValue()), k -> new ArrayList<>());
            if (row.getEntryPrimaryKeyValue() != null) {
                rows.add(Store.toLong(row.getEntryPrimaryKeyValue()));
            }
        }
        List<List<Object>> groups = new ArrayList<>();
        if (push) {
            selected.keySet().forEach(pk -> groups.add(Collections.singletonList(pk)));
        } else {
            groups.add(new ArrayList<>(selected.keySet()));
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (List<Object> group : groups) {
            DynamicObject target = new DynamicObject(tgtType);
            List<DynamicObject> sources = new ArrayList<>();
            for (Object pk : group) {
                DynamicObject bill = Store.record(srcType, pk);
                sources.add(bill);
                List<Object> selectedRows = selected.get(pk);
                List<DynamicObject> rows = new ArrayList<>();
                if (srcEntry == null) {
                    rows.add(null);
                } else {
                    for (DynamicObject row : bill.getDynamicObjectCollection(srcEntry)) {
                        if (selectedRows.isEmpty() || selectedRows.contains(row.getPkValue())) {
                            rows.add(row);
                        }
                    }
                }
                for (DynamicObject row : rows) {
                    map(fields, srcEntry, bill, row, target);
                }
            }
            ExtendedDataEntity extended = new ExtendedDataEntity(target);
            extended.setValue("ConvertSource", sources);
            set.add(extended);
            result.getTargets().add(target);
        }
        JSONArray plugins = rule.getJSONArray("plugins");
        if (plugins != null) {
            AfterFieldMappingEventArgs afterFieldMapping = new AfterFieldMappingEventArgs(set);
            for (String name : plugins.toJavaList(String.class)) {
                AbstractConvertPlugIn plugIn = (AbstractConvertPlugIn) Metadata.create(name);
                plugIn.setContext(srcType, tgtType);
                plugIn.afterFieldMapping(afterFieldMapping);
            }
        }
        if (push) {
            for (int i = 0; i < groups.size(); i++) {
                DynamicObject target = result.getTargets().get(i);
                SaveServiceHelper.save(new DynamicObject[]{target});
                for (Object pk : groups.get(i)) {
                    DynamicObject link = new DynamicObject(Metadata.type("botp_billtracker"));
                    link.set("sourceentity", srcType.getName());
                    link.set("sourceid", pk);
                    link.set("targetentity", tgtType.getName());
                    link.set("targetid", target.getPkValue());
                    SaveServiceHelper.save(new DynamicObject[]{link});
                }
            }
        }
        result.setSuccess(true);
        return result;
    }

    /** The rule of the given id, or else the first rule from the source to the target. */
    private static JSONObject rule(PushArgs args) {
        for (JSONObject rule : Metadata.file("botp_convertrules").getJSONArray("rules").toJavaList(JSONObject.class)) {
            boolean sameEnds = args.getSourceEntityNumber().equals(rule.getString("source"))
                    && args.getTargetEntityNumber().equals(rule.getString("target"));
            if (sameEnds && (args.getRuleId() == null || args.getRuleId().equals(rule.getString("id")))) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Writes the mapped values: a target "entry.field" goes into a new row of that target entry, one
     * per source row; a source 'text' is a constant, "entry.field" reads the source row, anything else
     * the source bill (dotted through basedata).
     */
    private static void map(JSONObject fields, String srcEntry, DynamicObject bill, DynamicObject row, DynamicObject target) {
        Map<String, DynamicObject> newRows = new HashMap<>();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String source = field.getValue().toString();
            Object value;
            if (source.startsWith("'")) {
                value = source.substring(1, source.length() - 1);
            } else if (srcEntry != null && source.startsWith(srcEntry + ".")) {
                value = row.get(source.substring(srcEntry.length() + 1));
            } else {
                value = bill.get(source);
            }
            String key = field.getKey();
            int dot = key.indexOf('.');
            DynamicObject holder = target;
            if (dot > 0) {
                String entry = key.substring(0, dot);
                holder = newRows.computeIfAbsent(entry, k -> target.getDynamicObjectCollection(k).addNew());
                key = key.substring(dot + 1);
            }
            holder.set(key, value);
        }
    }
}
