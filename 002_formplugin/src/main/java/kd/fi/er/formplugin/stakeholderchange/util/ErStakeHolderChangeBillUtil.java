/*
 * Builds the data a stakeholder-change bill needs from its source bills. For each source bill it
 * loads the "projectower" entry, looks up each referenced bos_user, collects the user objects and
 * joins their names into one ";"-separated string per bill id. The collection-level
 * dealProjectOwner calls the per-bill overload once per row, with all calls sharing one
 * billRelatedOwner map, and then writes each bill's joined names into its "projectname" field.
 * setDataByIndex, with help from dealApplierMsg, copies a source bill's number, date, description,
 * owners and applier into one entry row of the model; refreshBaseInfoLabel shows a base-data name
 * or plain text in a Label.
 */
package kd.fi.er.formplugin.stakeholderchange.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.utils.ErCommonUtils;

public class ErStakeHolderChangeBillUtil {

    /**
     * 处理单据中项目责任人数据，并把责任人名字写入 projectname
     * @param billData 表体所有数据
     * @param entityId 单据实体标识
     * @return 单据Id 与对应的项目责任人集合
     */
    public static Map<String, DynamicObjectCollection> dealProjectOwner(DynamicObjectCollection billData, String entityId) {
        // Null or empty input returns an empty map and leaves every row untouched.
        if (CollectionUtils.isEmpty(billData)) {
            return new HashMap<>(16);
        }
        Map<String, DynamicObjectCollection> userAndBillIdMap = new HashMap<>(16);
        Map<Long, String> billRelatedOwner = new HashMap<>(16);
        // Each row triggers its own load by id and fills billRelatedOwner as a side effect, so
        // this loop must finish before the projectname loops below; a duplicate id overwrites its
        // earlier map entry.
        billData.forEach(dynamicObject -> {
            Long billId = Long.parseLong(dynamicObject.get("id").toString());
            // 获取所有责任人名对应单据Id
            userAndBillIdMap.put(String.valueOf(billId), dealProjectOwner(billRelatedOwner, entityId, billId));
        });
        // 如果没有责任人，设置为空
        if (billRelatedOwner.size() == 0) {
            for (DynamicObject billDatum : billData) {
                billDatum.set("projectname", "");
            }
        } else {
            for (DynamicObject billDatum : billData) {
                Object id = billDatum.get("id");
                // Bills without an owner entry fall back to "": for bills 1 and 2 where only bill
                // 1 has owners A and B, the results are "A;B" and "".
                billDatum.set("projectname", billRelatedOwner.getOrDefault(Long.parseLong(id.toString()), ""));
            }
        }
        return userAndBillIdMap;
    }

    /**
     * 刷新标签显示的名称
     * @param propValue 基础资料或文本值
     * @param propControl 显示名称的 Label
     */
    public static void refreshBaseInfoLabel(Object propValue, Label propControl) {
        String value = null;
        // A DynamicObject shows its "name" in the current locale and a String is shown as is; any
        // other value, including null, sets the label text to null.
        if (propValue instanceof DynamicObject) {
            ILocaleString name = ((DynamicObject) propValue).getLocaleString("name");
            value = name.getLocaleValue();
        } else if (propValue instanceof String) {
            value = (String) propValue;
        }
        // A null label is accepted and turns the call into a no-op.
        if (propControl != null) {
            propControl.setText(value);
        }
    }

    /**
     * 获取项目人员共通方法
     * 包括项目人员集合
     *
     * @param billRelatedOwner 单据ID对应的项目责任人名字
     * @param entityId         单据实体标识
     * @param ids              查询单据ID
     * @return 项目人员集合
     */
    public static DynamicObjectCollection dealProjectOwner(Map<Long, String> billRelatedOwner,
                                                            String entityId,
                                                            Long ids) {
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        // Only the "projectower" property is loaded, and the single-id filter yields zero or one
        // bill row.
        DynamicObject[] load = BusinessDataServiceHelper.load(entityId,
                "projectower",
                new QFilter[]{new QFilter("id", "=", ids)});
        for (DynamicObject row : load) {
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) row.get("projectower");
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                // getPk reduces the fbasedataid reference in each entry row to the user's primary
                // key.
                QFilter qFilter = new QFilter("id", "=", ErCommonUtils.getPk(dynamicObject.get("fbasedataid")));
                DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name,id", new QFilter[]{qFilter});
                DynamicObject[] bos_users = BusinessDataServiceHelper.load("bos_user", "name,id", new QFilter[]{qFilter});
                // A user that cannot be found is skipped, so it adds neither an object nor a name.
                if (user == null) {
                    continue;
                }
                // The map key is the loaded bill's id, which equals the ids parameter.
                Long fid = row.getLong("id");
                for (DynamicObject bos_user : bos_users) {
                    dynamicObjects.add(bos_user);
                }
                // 单据已经有责任人，拼接名字
                if (billRelatedOwner.containsKey(fid)) {
                    String ownerName = billRelatedOwner.get(fid);
                    ownerName = ownerName + ";" + user.get("name");
                    // 拼接后直接放入单据
                    billRelatedOwner.put(fid, ownerName);
                } else {
                    // 单据还没有责任人，直接放入
                    Object name = user.get("name");
                    // A first owner with no name stores "", so later owners still append, giving
                    // e.g. ";B".
                    if (Objects.isNull(name)) {
                        // 名字为空，直接放空
                        billRelatedOwner.put(fid, "");
                        continue;
                    }
                    billRelatedOwner.put(fid, user.get("name").toString());
                }
            }
        }
        return dynamicObjects;
    }

    /**
     * 获取项目人员共通方法
     * 包括项目人员集合
     *
     * @param entityId 单据实体标识
     * @param ids      查询单据ID
     * @return 项目人员集合
     */
    public static DynamicObjectCollection dealProjectOwner(String entityId,
                                                            String ids) {
        // A throwaway map is passed, so only the user collection is returned; ids must parse as a
        // long.
        return dealProjectOwner(new HashMap<>(), entityId, Long.parseLong(ids));
    }


    /**
     * 处理申请人字段和名字
     *
     * @param applierId 申请人id
     * @return applierafter 为申请人id，applierbefore 为申请人名字
     */
    public static Map<String, Object> dealApplierMsg(Long applierId) {
        HashMap<String, Object> resMap = new HashMap<>(2);
        // 人员id
        QFilter qFilter = new QFilter("id", "=", applierId);
        DynamicObject[] applierUser = BusinessDataServiceHelper.load("bos_user", "name,id",
                new QFilter[]{qFilter});
        // An unknown applier yields an empty map, so callers using getOrDefault fall back to "".
        if (applierUser == null || applierUser.length == 0) {
            return new HashMap<>();
        }
        resMap.put("applierafter", applierUser[0].get("id"));
        resMap.put("applierbefore", applierUser[0].get("name"));
        return resMap;
    }

    /**
     * Fills entry row rowIndex from one source bill and stores entryId as the original bill type;
     * stakeholderbefore only carries owner names if dealProjectOwner has already set projectname
     * on dynamicObject.
     */
    public static void setDataByIndex(IDataModel model, int rowIndex, DynamicObject dynamicObject, String entryId) {
        model.setValue("oribillno", dynamicObject.getString("billno"), rowIndex);
        model.setValue("bizdate", dynamicObject.get("bizdate"), rowIndex);
        model.getValue("oribillno", rowIndex);
        model.setValue("oridescription", dynamicObject.get("description"), rowIndex);
        model.setValue("stakeholderbefore", dynamicObject.get("projectname"), rowIndex);
        model.setValue("oribilltype", entryId, rowIndex);
        // requireNonNull throws NullPointerException when the source bill has no applier.
        Map<String, Object> applier = ErStakeHolderChangeBillUtil.dealApplierMsg(Objects.requireNonNull(ErCommonUtils.getPk(dynamicObject.get("applier"))));
        model.setValue("applierbefore", applier.getOrDefault("applierbefore", ""), rowIndex);
        model.setValue("applierafter", applier.getOrDefault("applierafter", ""), rowIndex);
    }

}
