/*
 * Shared lookups for expense bills: primary-key normalisation, date conversion, per-company
 * expense parameters read from er_emparameter, and a check for in-progress downstream bills. Each
 * parameter getter calls getEMParameter with a fixed key and maps a missing row or a null company
 * to a default, so callers never get null back from them. isHasOnWayDownBill issues one exists
 * query per EntityInfo in list order and stops at the first hit.
 */
package kd.fi.er.business.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.model.EntityInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用公共工具类
 */
public class ErCommonUtils {

    /**
     * 获取主键: 基础资料取其主键, 数字或数字文本转为Long, 空值返回null
     */
    public static Long getPk(Object o) {
        if (o instanceof DynamicObject) {
            // Recurses on the object's pk, so a data object whose pk is a Number or numeric text
            // ends up in one of the branches below.
            return getPk(((DynamicObject) o).getPkValue());
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        // Text such as " 42 " is trimmed and gives 42L; blank text gives null, and non-numeric
        // text makes Long.valueOf throw NumberFormatException.
        return o == null || StringUtils.isBlank(o.toString()) ? null : Long.valueOf(o.toString().trim());
    }

    /**
     * 日期转换: 取系统时区当天零点
     */
    public static Date getDateFromLocalDate(LocalDate localDate) {
        // Midnight in the JVM default zone, so the same LocalDate yields different instants on
        // servers set to different zones.
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 获取公司的费用参数值(实体 er_emparameter: 公司、参数键、参数值), 未设置时返回null
     *
     * @param companyId 公司
     * @param key       参数键
     */
    public static Object getEMParameter(Long companyId, String key) {
        if (companyId == null) {
            return null;
        }
        // Filters on both company and key; the stored value is returned unconverted, leaving
        // parsing to the getters below.
        DynamicObject param = QueryServiceHelper.queryOne("er_emparameter", "value",
                new QFilter[]{new QFilter("company", "=", companyId), new QFilter("key", "=", key)});
        return param == null ? null : param.get("value");
    }

    /**
     * 获取关联申请冲销校验方式: "1"按币别校验原币, "2"按本位币合计校验, 未设置为"0"不校验
     */
    public static Object getLoanCheckType(Long companyId) {
        Object type = getEMParameter(companyId, "loanchecktype");
        return type == null ? "0" : type;
    }

    /**
     * 判断单据是否有下游在途单据: 任一下游实体的分录源单id为该单据且单据状态为在途状态
     *
     * @param srcEntityId 源单实体标识
     * @param srcPk       源单id
     * @param downBills   下游单据实体信息
     */
    public static boolean isHasOnWayDownBill(String srcEntityId, Long srcPk, List<EntityInfo> downBills) {
        for (EntityInfo info : downBills) {
            // The path is built as entryName + "." + sourceName, so a downstream bill matches when
            // any of its entry rows carries srcPk in that source field.
            QFilter sourceFilter = new QFilter(info.getEntryName() + "." + info.getSourceName(), "=", srcPk);
            QFilter statusFilter = new QFilter("billstatus", "in", Arrays.asList(info.getStatusNames()));
            if (QueryServiceHelper.exists(info.getEntityName(), new QFilter[]{sourceFilter, statusFilter})) {
                return true;
            }
        }
        return false;
    }

    /**
     * 刷新界面上分录行的字段
     */
    public static void updateView(IFormView view, int rowIndex, String[] fields) {
        for (String field : fields) {
            view.updateView(field, rowIndex);
        }
    }

    /**
     * 取子分录字段值: 父分录行号与子分录行号同时指定
     */
    public static Object getValueInModel(IDataModel model, String field, String entryName, int rowIndex, String parentEntryName, int parentRowIndex) {
        // Reads the field at rowIndex inside the parent row parentRowIndex; both indexes must be
        // valid rows of the current model.
        return model.getValue(field, rowIndex, parentRowIndex);
    }

    /**
     * 获取成本域启用模式: "0"不启用成本中心, "1"成本中心与费用承担公司关联, "2"只启用成本中心; 未设置为"0"
     */
    public static String getCostOrgUseMode(Long companyId) {
        Object mode = getEMParameter(companyId, "costorgusemode");
        // Any non-null stored value is stringified, so a numeric 2 becomes "2".
        return mode == null ? "0" : mode.toString();
    }

    /**
     * 获取成本中心选择方式: 1为费用部门变化时不清空成本中心; 未设置为0
     */
    public static int getCostCenterSelect(Long companyId) {
        Object select = getEMParameter(companyId, "costcenterselect");
        // Integer.parseInt throws NumberFormatException when the stored value is not integer text,
        // e.g. "true"; the same holds for the show-type getter below.
        return select == null ? 0 : Integer.parseInt(select.toString());
    }

    /**
     * 获取费用承担显示方式: 1分录承担, 2首行分录带到表头, 3只在表头显示费用承担公司; 未设置为1
     */
    public static int getExpenseAssumeShowTypes(Long companyId) {
        Object showType = getEMParameter(companyId, "expenseassumeshowtypes");
        return showType == null ? 1 : Integer.parseInt(showType.toString());
    }
}
