/*
 * Fills and clears cost center and cost company fields on expense and travel bill forms, for both
 * the header and entry rows. The static map gives, for the header ("head") or an entry name, the
 * property names of the cost department, cost company and cost center. initCostCenter and
 * setCostCenterByCostDept look up a leaf cost center linked to the department. The ...Change
 * methods take a chosen cost center, read its accountorg through getCostCompanyByCenter, and write
 * that company to entry and header fields. Several entry points read "company" first and stop when
 * getCostOrgUseMode returns "0".
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 成本中心/费用承担公司相关处理工具类
 */
public class ErCostCenterUtil {

    /**
     * Maps the header key "head" or an entry name to a tuple: item1 is the cost department
     * property, item2 the cost company property, item3 the cost center property. Callers index it
     * with entryName and read tuple fields at once, so entryName must be one of these keys.
     */
    public static final Map<String, ThreeTuple<String, String, String>> COSTDEPT_COSTCENTER_MAP;

    static {
        Map<String, ThreeTuple<String, String, String>> temp = new HashMap<>(3);
        temp.put("head", new ThreeTuple<>("costdept", "costcompany", "std_costcenter"));
        temp.put("expenseentryentity", new ThreeTuple<>("entrycostdept", "entrycostcompany", "std_entrycostcenter"));
        // writeoffmoney and clearloanentry map to the same three property names, so both entries
        // read and write the same source-entry fields.
        temp.put("writeoffmoney", new ThreeTuple<>("sourceentrycostdept", "sourceentrycostcompany", "std_srcentrycostcenter"));
        temp.put("withholdingentry", new ThreeTuple<>("whentrycostdeptid", "whentrycostcompanytid", "whentrycostcenter"));
        temp.put("tripentry", new ThreeTuple<>("entrycostdept", "entrycostcompany", "std_entrycostcenter"));
        temp.put("entryentity", new ThreeTuple<>("travelcostdept", "travelcostcompany", "travelcostcenter"));
        // 核销借款分录成本中心
        temp.put("clearloanentry", new ThreeTuple<>("sourceentrycostdept", "sourceentrycostcompany", "std_srcentrycostcenter"));
        // 成本域规则字段
        temp.put("expenseentryentity_rule", new ThreeTuple<>("entrycostdept_orgrule", "entrycostcompany_orgrule", "std_entrycostcenter_crule"));
        // sharedetailentry reuses the _orgrule department and company names of
        // expenseentryentity_rule but has its own cost center property.
        temp.put("sharedetailentry", new ThreeTuple<>("entrycostdept_orgrule", "entrycostcompany_orgrule", "sdstd_entrycostcenter"));
        // Wrapped as unmodifiable, so a put from any caller fails at runtime instead of changing
        // the shared lookup.
        COSTDEPT_COSTCENTER_MAP = Collections.unmodifiableMap(temp);
    }


    /**
     * 检测费用承担单位的必录信息
     *
     * @param plugin
     * @param formType
     * @return
     */
    public static boolean checkCostOrg(AbstractFormPlugin plugin, String formType) {
        // Reads the header fields of the plugin's own view; messages are shown on that same view.
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        DynamicObject company = (DynamicObject)model.getValue("company");
        // Without an applicant company this returns false and shows no message.
        if (company == null) {
            return false;
        }
        Long companyId = (Long)company.getPkValue();
        String costMode = ErCommonUtils.getCostOrgUseMode(companyId);
        DynamicObject costCenter = (DynamicObject)model.getValue("std_costcenter");
        List<String> errMsgs = new ArrayList<>();
        boolean res = true;

        // Mode "0" requires company and costcompany, mode "1" also requires the cost center, and
        // mode "2" requires only the cost center. Any other mode passes. Example: mode "1" with an
        // empty costcompany and no cost center collects two messages and returns false.
        switch (costMode) {
            case "0": {
                if (model.getValue("company") == null) {
                    errMsgs.add(ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "ErCostCenterUtil_1", "fi-er-business", new Object[0]));
                    res = false;
                }
                if (model.getValue("costcompany") == null) {
                    errMsgs.add(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "ErCostCenterUtil_2", "fi-er-business", new Object[0]));
                    res = false;
                }
                break;
            }
            case "1": {
                // 需要校验 公司相关字段
                if (model.getValue("company") == null) {
                    errMsgs.add(ResManager.loadKDString("申请人公司为空，请联系管理员设置。","ErExpenseBaseEdit_1","fi-er-business",new Object[0]));
                    res = false;
                }
                if (model.getValue("costcompany") == null) {
                    errMsgs.add(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。","ErExpenseBaseEdit_2","fi-er-business",new Object[0]));
                    res = false;
                }
                if (costCenter == null) {
                    errMsgs.add(ResManager.loadKDString("成本中心为空，请联系管理员设置。", "ErCostCenterUtil_0", "fi-er-business", new Object[0]));
                    res = false;
                }
                break;
            }
            case "2": {
                // 校验 成本中心
                if (costCenter == null) {
                    errMsgs.add(ResManager.loadKDString("成本中心为空，请联系管理员设置。", "ErCostCenterUtil_0", "fi-er-business", new Object[0]));
                    res = false;
                }
                break;
            }
            default:
                break;
        }

        // formType "1" shows each message as a Permission message with an "ok" callback to the
        // plugin. It also sets page cache "showCostCenterTip" to "false", which
        // travelEntryCostCenterChangeForPC reads to hold back a second tip. formType "6" shows
        // each message as an error notification. Other form types show nothing but still get the
        // result.
        for (String msg: errMsgs) {
            if ("1".equals(formType)) {
                view.showMessage(msg, MessageTypes.Permission,
                        new ConfirmCallBackListener("ok", plugin));
                view.getPageCache().put("showCostCenterTip", "false");
            } else if ("6".equals(formType)){
                view.showErrorNotification(msg);
            }
        }
        return res;
    }

    /**
     * 初始化成本中心
     */
    public static void initCostCenter(IDataModel model, String entryName, int rowIndex, int parentRow) {
        // entryName must be a key of COSTDEPT_COSTCENTER_MAP; the header uses "head" with rowIndex
        // and parentRow of -1.
        ThreeTuple<String, String, String> tuple = ErCostCenterUtil.COSTDEPT_COSTCENTER_MAP.get(entryName);
        String deptPropName = tuple.item1;
        String costComPropName = tuple.item2;
        String centerPropName = tuple.item3;

        // When the map names std_entrycostcenter but the model only has entrycostcenter, that
        // property is written instead.
        if(centerPropName.equals("std_entrycostcenter") && model.getProperty("std_entrycostcenter") == null && model.getProperty("entrycostcenter")!= null){
            centerPropName = "entrycostcenter";
        }

        DynamicObject costDept = (DynamicObject)model.getValue(deptPropName, rowIndex, parentRow);
        DynamicObject company = (DynamicObject)model.getValue("company");
        if (company == null) {
            return;
        }
        // The mode is read only after company is known to be present; mode "0" leaves every field
        // untouched.
        String useMode = ErCommonUtils.getCostOrgUseMode((Long)company.getPkValue());
        // 不使用成本域, 不处理
        if ("0".equals(useMode)) {
            return;
        }

        // With no cost department, the existing cost center is kept rather than cleared.
        if (costDept == null) {
            return;
        }

        // 带出费用部门关联的成本中心
        Map<Object, DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("bos_costcenter",
                new QFilter[]{new QFilter("entryentity.data", "=", costDept.getPkValue()),
                        new QFilter("isleaf", "=", true)});

        DynamicObject costCenter = null;
        // Takes the first non-null center in the cached map. When several leaf centers are linked
        // to the department, which one wins follows the map's iteration order.
        for (Map.Entry<Object, DynamicObject> entry : dys.entrySet()) {
            costCenter = entry.getValue();
            if (costCenter != null) {
                break;
            }
        }

        // Written even when no center matched, so a department without a linked leaf center clears
        // the previous center.
        model.setValue(centerPropName, costCenter, rowIndex, parentRow);
        // Only mode "1" also sets the cost company. It becomes null when no center was found, or
        // when checkLeafCostCompany rejects the center's accountorg because that org has child
        // companies. Otherwise it is the accountorg, which may itself be null.
        if ("1".equals(useMode)) {
            // 带出公司关联的成本公司
            if (costCenter == null) {
                model.setValue(costComPropName, null, rowIndex, parentRow);
            } else {
                DynamicObject costCompany = costCenter.getDynamicObject("accountorg");
                if (checkLeafCostCompany((Long)company.getPkValue(), costCompany)) {
                    model.setValue(costComPropName, costCenter == null ? null : costCenter.get("accountorg"), rowIndex, parentRow);
                } else {
                    model.setValue(costComPropName, null, rowIndex,parentRow);
                }
            }
        }
    }

    /**
     * 更新表头的成本中心
     */
    public static void initHeadCostCenter(IFormView view, boolean show) {
        // Fills the header center from the header cost department first, so the propagation below
        // reads the fresh value.
        ErCostCenterUtil.initCostCenter(view.getModel(), "head", -1, -1);
        // Trip reimbursement and trip request bills skip pushing the header center into
        // expenseentryentity rows; only other bill types get that propagation.
        if (!ErEntityTypeUtils.isTripReimburseBill(view.getEntityId()) && !ErEntityTypeUtils.isTripReqBill(view.getEntityId())) {
            headCostCenterChange(view,
                view.getModel().getValue(COSTDEPT_COSTCENTER_MAP.get("head").item3),show);
        }
    }

    /**
     * 初始化分录上的成本中心字段
     */
    public static void initEntryCostCenter(IDataModel model, String entryName, int rowIndex, int parentRow) {
        // Delegates unchanged to initCostCenter; the entry name selects which entry's properties
        // are used.
        initCostCenter(model, entryName, rowIndex, parentRow);
    }

    /**
     * 监听表头'成本中心'字段值变化, 联动更新分录上的成本中心以及'成本公司'
     */
    public static void headCostCenterChange(IFormView view, Object propValue, boolean show) {
        if (propValue == null) return;
        DynamicObject company = (DynamicObject)view.getModel().getValue("company");
        // 非成本中心的启用模式, 直接退出
        String selectMode = ErCommonUtils.getCostOrgUseMode((Long)company.getPkValue());
        if ("0".equals(selectMode)) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObject newCostCenter = (DynamicObject)propValue;
        // The cost company is derived once from the new center and reused for every row and for
        // the header.
        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter, view, show);
        // Only expenseentryentity rows are updated, whatever other entries the bill holds.
        int entryRowCount = model.getEntryRowCount("expenseentryentity");

        for (int i = 0; i < entryRowCount; i++) {
            // The row's cost center is set inside beginInit/endInit, while entrycostcompany is set
            // after endInit as a normal assignment. std_entrycostcenter is preferred, then
            // entrycostcenter; a model with neither gets only the company.
            model.beginInit();
            if (model.getProperty("std_entrycostcenter") != null) {
                model.setValue("std_entrycostcenter", newCostCenter, i);
            } else if (model.getProperty("entrycostcenter") != null) {
                model.setValue("entrycostcenter", newCostCenter, i);
            }
            model.endInit();
            model.setValue("entrycostcompany", newCostCompany, i);
        }
        // The header costcompany ends with the same value as every expense row.
        model.setValue("costcompany", newCostCompany);
    }

    /**
     * Reloads the center from cache by id so that "accountorg" is read from stored data. The
     * center must exist there, or the next line throws NullPointerException. A tip is shown when
     * the center has no cost company. When the company has child companies it is cleared, with a
     * tip when show is true; show only keeps the tips from showing.
     */
    private static DynamicObject getCostCompanyByCenter(DynamicObject newCostCenter, IFormView view, boolean show) {
        IDataModel model = view.getModel();
        // 带出成本中心相关的'成本公司', 没有成本公司或者不是末级成本公司, 需要空一下
        Map<Object, DynamicObject> centerBaseData = BusinessDataServiceHelper.loadFromCache("bos_costcenter",
                new QFilter[]{new QFilter("id", "=", newCostCenter.getPkValue())});
        newCostCenter = centerBaseData.get(newCostCenter.getPkValue());

        DynamicObject newCostCompany = newCostCenter.getDynamicObject("accountorg");
        // A null accountorg gives this tip. checkLeafCostCompany returns true for null, so the
        // second tip below does not also appear; only an accountorg with child companies reaches
        // the second one.
        if (newCostCompany == null && show) {
            view.showTipNotification(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "ErCostCenterUtil_2", "fi-er-business", new Object[0]));
        }

        if (!checkLeafCostCompany(ErCommonUtils.getPk(model.getValue("company")), newCostCompany)) {
            newCostCompany = null;
            if (show) view.showTipNotification(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "ErCostCenterUtil_2", "fi-er-business", new Object[0]));
        }
        return newCostCompany;
    }

    /**
     * 更新差旅的成本中心和成本公司
     */
    public static void costCenterChangeForTrip(IFormView view, Object propValue) {
        if (propValue == null) return;
        DynamicObject company = (DynamicObject)view.getModel().getValue("company");
        // 非成本中心的启用模式, 直接退出
        String selectMode = ErCommonUtils.getCostOrgUseMode((Long)company.getPkValue());
        if ("0".equals(selectMode)) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObject newCostCenter = (DynamicObject)propValue;
        // Tips are always allowed here (show is true).
        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter, view, true);
        // The header cost company is set before the rows, using the same derived value.
        model.setValue("costcompany", newCostCompany);
        DynamicObjectCollection tripEntries = model.getEntryEntity("tripentry");
        int entryRowCount = model.getEntryRowCount("tripentry");
        for (int i = 0; i < entryRowCount; i++) {
            model.beginInit();
            model.setValue("std_entrycostcenter", newCostCenter, i);
            model.endInit();
            model.setValue("entrycostcompany", newCostCompany, i);
            // Only trip reimbursement bills also update the nested entryentity detail rows. The
            // detail index j is the row and trip row i is the parent. Example: trip row 1 with
            // three details gets setValue calls at (0,1), (1,1) and (2,1).
            if (ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())) {
                DynamicObjectCollection entryEntries = tripEntries.get(i)
                        .getDynamicObjectCollection("entryentity");
                if (entryEntries != null && entryEntries.size() > 0)
                    for (int j = 0; j < entryEntries.size(); j++) {
                        model.setValue("travelcostcompany", newCostCompany, j, i);
                        model.setValue("travelcostcenter", newCostCenter, j, i);
                    }
            }
        }
    }

    /**
     * 费用部门变化，清空成本中心
     *
     * @param model
     * @param entryName
     * @param rowIndex
     * @param pIndex
     */
    public static void clearCostCenterByCostDept(IDataModel model, String entryName, int rowIndex, int pIndex) {
        Object company = model.getValue("company");
        // This uses getCostCenterSelect, a different setting from getCostOrgUseMode. A result of 1
        // keeps the cost center as it is.
        int mode = ErCommonUtils.getCostCenterSelect(ErCommonUtils.getPk(company));
        if (mode == 1) return;

        // 删除分录上的成本中心
        ThreeTuple<String, String, String> tuple = ErCostCenterUtil.COSTDEPT_COSTCENTER_MAP.get(entryName);
        DynamicObject costDept = (DynamicObject)model.getValue(tuple.item1, rowIndex, pIndex);
        DynamicObject costCenter = (DynamicObject)model.getValue(tuple.item3, rowIndex, pIndex);

        // With no center selected there is nothing to check or clear.
        if (costCenter == null) return;

        // Reloads the full cost center so its entryentity rows, the linked departments, can be
        // read.
        costCenter = BusinessDataServiceHelper.loadSingle("bos_costcenter", new QFilter[]{new QFilter("id", "=", ErCommonUtils.getPk(costCenter))});

        // 校验成本部门是否是成本中心关联的
        DynamicObjectCollection entry = costCenter.getDynamicObjectCollection("entryentity");
        // Collects the data_id of each linked department row.
        Set<Long> idSet = entry.stream().map(row -> row.getLong("data_id")).collect(Collectors.toSet());
        // Example: a center linked to departments {11, 12} is kept for department 12 and cleared
        // for department 13.
        if (idSet.contains(ErCommonUtils.getPk(costDept))) return;
        // 清空成本中心
        model.setValue(tuple.item3, null, rowIndex, pIndex);
    }

    /**
     * PC端分录更新
     */
    public static void costEntryCenterChangeForPC(IFormView view, Object propValue, int rowIndex) {
        if (propValue == null) return;
        DynamicObject company = (DynamicObject)view.getModel().getValue("company");
        // 非成本中心的启用模式, 直接退出
        String selectMode = ErCommonUtils.getCostOrgUseMode((Long)company.getPkValue());
        if ("0".equals(selectMode)) {
            return;
        }

        IDataModel model = view.getModel();
        // showType starts at 1; daily vehicle bills keep 1 and ignore the company's configured
        // value.
        int showType = 1;
        String billtype = (String)model.getValue("formid");
        // 用车单不取配置参数
        if (!ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
            showType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(company));
        }

        DynamicObject newCostCenter = (DynamicObject)propValue;
        // getCostCompanyByCenter has already checked child companies against the same header
        // company, so this check sees either null or an already accepted company.
        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter, view, true);
        if (!checkLeafCostCompany(ErCommonUtils.getPk(company), newCostCompany)) {
            newCostCompany = null;
            view.showTipNotification(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "ErCostCenterUtil_2", "fi-er-business", new Object[0]));
        }
        // 更新分录上的成本公司
        if (showType != 3) {
            model.setValue("entrycostcompany", newCostCompany, rowIndex);
        }
        // 第一条分录上的成本中心/成本公司更新到表头上
        if (rowIndex == 0 && (showType == 2
                || showType == 3)) {
            model.beginInit();
            model.setValue("std_costcenter", newCostCenter);
            model.endInit();
            if (showType != 3)
                model.setValue("costcompany", newCostCompany);
            view.updateView("std_costcenter");
        }
    }

    /**
     * 表头费用部门变化后，清空成本中心
     *
     * @param model
     */
    public static void clearHeadCostCenter(IDataModel model) {
        // Header variant: "head" with row and parent indexes of -1.
        ErCostCenterUtil.clearCostCenterByCostDept(model, "head", -1, -1);
    }

    /**
     * The parent row index is found from the property's entity type: its parent's name names the
     * enclosing entry, and that entry's current row is used. If the property is unknown, parentRow
     * stays -1. Example: a field on entryentity under tripentry uses tripentry's current row.
     */
    public static void clearEntryCostCenter(IDataModel model, int rowIndex, String propName, String entryName) {
        int parentRow = -1;
        IDataEntityProperty prop = model.getProperty(propName);
        if (prop != null) {
            IDataEntityType pet = prop.getParent();
            parentRow = model.getEntryCurrentRowIndex(pet.getParent().getName());
        }
        ErCostCenterUtil.clearCostCenterByCostDept(model, entryName, rowIndex, parentRow);
    }

    /**
     * 校验是否选择了末级成本中心
     */
    public static boolean isLeafCostCenter(Object propValue) {
        // An empty value counts as valid, so clearing the field is allowed.
        if (propValue == null)
            return true;
        Long centerId = (Long)((DynamicObject)propValue).getPkValue();
        List<DynamicObject> costCenters = getCostCenterByFilter(new QFilter("id", "=", centerId));
        // 非法的数据, 不处理
        if (costCenters.size() == 0)
            return true;
        // Otherwise the result is the stored isleaf flag of the single matched center.
        boolean isLeaf = costCenters.get(0).getBoolean("isleaf");
        if (!isLeaf)
            return false;
        return true;
    }

    /**
     * Loads from the cache and returns the map's values as a new list, in the map's iteration
     * order.
     */
    public static List<DynamicObject> getCostCenterByFilter(QFilter filter) {
        Map<Object, DynamicObject> centerBaseData = BusinessDataServiceHelper.loadFromCache("bos_costcenter",
                new QFilter[]{filter});
        return centerBaseData.values().stream().collect(Collectors.toList());
    }

    /**
     * 移动端更新费用承担公司
     */
    public static void costEntryCenterChangeForMob(IFormView view, Object propValue, int rowIndex) {
        if (propValue == null) return;
        DynamicObject company = (DynamicObject)view.getModel().getValue("company");
        // 非成本中心的启用模式, 直接退出
        String selectMode = ErCommonUtils.getCostOrgUseMode((Long)company.getPkValue());
        if ("0".equals(selectMode)) {
            return;
        }

        DynamicObject newCostCenter = (DynamicObject)propValue;
        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter, view, true);
        // The header company is read from the parent view's model, while the cost company is
        // written to this view's own model at rowIndex.
        Long companyId = (Long)((DynamicObject)view.getParentView().getModel().getValue("company")).getPkValue();
        if (!checkLeafCostCompany(companyId, newCostCompany)) {
            newCostCompany = null;
            view.showTipNotification(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "ErCostCenterUtil_2", "fi-er-business", new Object[0]));
        }
        view.getModel().setValue("entrycostcompany", newCostCompany, rowIndex);
    }

    /**
     * Returns true when the cost company may be used. A null cost company is accepted.
     */
    public static boolean checkLeafCostCompany(Long companyId, DynamicObject costCompany) {

        if (costCompany == null) {
            return true;
        }

        int showType = 1;
        String enableCost = "0";

        // A company id of 0 keeps the defaults instead of reading company settings.
        if (companyId != 0) {
            showType = ErCommonUtils.getExpenseAssumeShowTypes(companyId);
            enableCost = SystemParamterUtil.enableCostCompanyEdit(companyId);
        }
        boolean isRelate = !"2".equals(ErStdConfig.get("Costcompany Unbinding")) ||
                showType != 1;

        // The result depends only on the child check: a cost company that is a parent in the
        // queried org structure is rejected.
        if (isHaveChildCostCom((Long)costCompany.getPkValue())) {
            return false;
        }

        return true;
    }


    private static boolean isHaveChildCostCom(Long pId) {
        // Finds orgs whose structure.viewparent is pId within the view whose number is "10".
        QFilter f = new QFilter("structure.viewparent", "=", pId);
        f.and(new QFilter("structure.view.number", "=", "10"));
        Map<Object, DynamicObject> childNodes = BusinessDataServiceHelper.loadFromCache("bos_org", new QFilter[]{f});
        // Each returned node is checked again through its own structure rows. The first row whose
        // view number is "10" gives true. An empty or null result, or no matching row, gives
        // false.
        if (childNodes != null && childNodes.size() != 0) {
            for (Map.Entry<Object, DynamicObject> entry : childNodes.entrySet()) {
                DynamicObject node = entry.getValue();
                DynamicObjectCollection structure = node.getDynamicObjectCollection("structure");
                // Nodes without structure rows are skipped rather than counted as children.
                if (structure.size() == 0) {
                    continue;
                }
                for (DynamicObject struct : structure) {
                    DynamicObject view = struct.getDynamicObject("view");
                    String viewNumber = view.getString("number");
                    if ("10".equals(viewNumber)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * PC端分录更新, 同步到行程下的明细分录
     */
    public static void costEntryCenterChangeForTripPC(IFormView view, Object propValue, int rowIndex) {
        IDataModel model = view.getModel();
        DynamicObject company = (DynamicObject)model.getValue("company");
        // 非成本中心的启用模式, 直接退出
        String selectUseMode = ErCommonUtils.getCostOrgUseMode((Long)company.getPkValue());
        if ("0".equals(selectUseMode)) {
            return;
        }

        // Runs the common entry update first. The values below are then read back from the trip
        // row, so the details get whatever the row now holds, including an entrycostcompany left
        // unchanged under showType 3. A null propValue makes the delegate return, but the copy
        // below still runs.
        costEntryCenterChangeForPC(view, propValue, rowIndex);
        DynamicObject trip = model.getEntryRowEntity("tripentry", rowIndex);
        DynamicObject newCostCenter = trip.getDynamicObject("std_entrycostcenter");
        DynamicObject newCostCompany = trip.getDynamicObject("entrycostcompany");

        // 更新行程明细分录的承担公司和成本中心
        trip.getDynamicObjectCollection("entryentity").forEach((v) -> {
            v.set("travelcostcompany", newCostCompany);
            v.set("travelcostcenter", newCostCenter);
        });
    }

    /**
     * PC端分录, 更新费用承担公司
     */
    public static void travelEntryCostCenterChangeForPC(IFormView view, Object propValue, int rowIndex, int parentRowIndex) {
        if (propValue == null) return;
        IDataModel model = view.getModel();
        DynamicObject newCostCenter = (DynamicObject)propValue;
        boolean show = true;
        // 页面缓存标识判断是否提示, 避免费用承担公司为空的二次提示
        String showCostCenterTip = view.getPageCache().get("showCostCenterTip");
        if ("false".equals(showCostCenterTip)) {
            show = false;
        }
        // 维护费用承担公司
        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter, view, show);
        // Unlike the other change handlers, this one does not check the use mode and does not read
        // the header company itself.
        model.setValue("travelcostcompany", newCostCompany, rowIndex, parentRowIndex);
    }

    public static void costEntryCenterChangeForTripMob(IFormView view, Object propValue, int rowIndex) {
        if (propValue == null) return;
        IDataModel model = view.getModel();
        DynamicObject newCostCenter = (DynamicObject)propValue;
        DynamicObject newCostCompany = getCostCompanyByCenter(newCostCenter, view, true);
        // As on the mobile expense entry, the header company comes from the parent view's model.
        Long companyId = (Long)((DynamicObject)view.getParentView().getModel().getValue("company")).getPkValue();
        if (!checkLeafCostCompany(companyId, newCostCompany)) {
            newCostCompany = null;
            view.showTipNotification(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "ErCostCenterUtil_2", "fi-er-business", new Object[0]));
        }
        view.getModel().setValue("entrycostcompany", newCostCompany, rowIndex);

        DynamicObject trip = model.getEntryRowEntity("tripentry", rowIndex);
        // Copied into an effectively final local so the lambda below can capture it after the
        // reassignment above.
        DynamicObject finalNewCostCompany = newCostCompany;
        // The trip row's detail entries get the same company and center, written directly on the
        // data objects.
        trip.getDynamicObjectCollection("entryentity").forEach((v) -> {
            v.set("travelcostcompany", finalNewCostCompany);
            v.set("travelcostcenter", newCostCenter);
        });
    }

    /**
     * Like initCostCenter but without the use-mode check, without the entrycostcenter fallback,
     * and without setting a cost company. Only the center property is written.
     */
    public static void setCostCenterByCostDept(IFormView view, String entryName, DynamicObject costDept, int rowIndex, int parentRow) {
        ThreeTuple<String, String, String> tuple = ErCostCenterUtil.COSTDEPT_COSTCENTER_MAP.get(entryName);
        String centerPropName = tuple.item3;

        IDataModel model = view.getModel();
        DynamicObject company = (DynamicObject)model.getValue("company");

        if (costDept == null) {
            return;
        }

        // 带出费用部门关联的成本中心
        Map<Object, DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("bos_costcenter",
                new QFilter[]{new QFilter("entryentity.data", "=", costDept.getPkValue()),
                        new QFilter("isleaf", "=", true)});

        DynamicObject costCenter = null;
        for (Map.Entry<Object, DynamicObject> entry : dys.entrySet()) {
            costCenter = entry.getValue();
            if (costCenter != null) {
                break;
            }
        }

        // Writes null when no leaf center is linked to the department, which clears the previous
        // center.
        model.setValue(centerPropName, costCenter, rowIndex, parentRow);
    }
}
