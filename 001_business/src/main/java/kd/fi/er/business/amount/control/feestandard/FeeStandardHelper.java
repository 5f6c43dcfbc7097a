/*
 * Looks up expense fee standards and picks one to apply. One path finds enabled standards by
 * company, reimbursement level, currency, expense item and standard type. Another finds every
 * standard the current user reaches through an audited reimbursement setting. A match is then
 * chosen in memory by dimension values: first one created by the applier's company, otherwise the
 * newest by modification time. Standard types, read by number, give their dimension and expense
 * item numbers and, with a company parameter, decide whether fee control is on. Date helpers turn
 * a business date and control period into its first and last day.
 */
package kd.fi.er.business.amount.control.feestandard;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.curator.shaded.com.google.common.collect.Lists;
import org.apache.curator.shaded.com.google.common.collect.Sets;

public class FeeStandardHelper {

    private static Log logger = LogFactory.getLog(FeeStandardHelper.class);

    /**
     * Returns false the first time a row index is seen in the current thread cache and records it,
     * then true on each later call for that index, so a row refresh runs once; the key is the
     * class name followed by the index.
     */
    public static boolean firedRefreshEvent(int rowIndex) {
        String key = FeeStandardHelper.class.getName() + rowIndex;
        if (ThreadCache.exists(key)) {
            return true;
        } else {
            ThreadCache.put(key, 1);
        }
        return false;
    }

    /**
     * 查询费用标准
     */
    public static Collection<DynamicObject> queryFeeStandard(DynamicObject company, DynamicObject reimburselevel,
                                                             DynamicObject currency, DynamicObject expenseitem,
                                                             DynamicObject standardType) {
        // All four of level, currency, expense item and standard type must be set, otherwise an
        // empty list comes back without a query.
        if (reimburselevel != null
                && currency != null
                && expenseitem != null
                && standardType != null) {
            // Restricts er_standard to the ids the base-data service gives for this company; the
            // remaining filters demand an exact match on each key and enable equal to "1".
            QFilter baseDataIdInFilter = BaseDataServiceHelper.getBaseDataIdInFilter("er_standard", (Long) company.getPkValue());
            QFilter[] qfilters = new QFilter[]{baseDataIdInFilter,
                    new QFilter("expenseitem", "=", expenseitem.getPkValue()),
                    new QFilter("reimburselevel", "=", reimburselevel.getPkValue()),
                    new QFilter("currency", "=", currency.getPkValue()),
                    new QFilter("stardardtype", "=", standardType.getPkValue()),
                    new QFilter("enable", "=", "1")
            };
            // At most 5000 keys are fetched, then the records are loaded through the cache and
            // returned as that map's values.
            List<Object> pks = QueryServiceHelper.queryPrimaryKeys("er_standard", qfilters, "id", 5000);
            return BusinessDataServiceHelper.loadFromCache(pks.toArray(), "er_standard").values();
        }
        return Collections.emptyList();
    }

    /**
     * 查询我能看到的标准列表
     */
    public static List<DynamicObject> queryMyFeeStandard() {
        long currUserId = RequestContext.get().getCurrUserId();
        DataSet leftDataSet = null, rightDataSet = null, dataSet = null;
        List<DynamicObject> lists = Lists.newArrayListWithCapacity(16);
        Set<Object> pkSet = Sets.newHashSet(16);
        try {
            // The setting row is taken only when audited (status C), and its id is compared with
            // the current user id.
            leftDataSet = QueryServiceHelper.queryDataSet("queryMyFeeStandard.leftDataSet", "er_reimbursesetting",
                    "id",
                    new QFilter[]{new QFilter("auditstatus", "=", "C"),//审核通过
                            new QFilter("id", "=", currUserId)
                    },
                    null
            );
            rightDataSet = QueryServiceHelper.queryDataSet("queryMyFeeStandard.rightDataSet", "er_reimbursesetting_rel",
                    "reimburselevel,company,user",
                    new QFilter[]{new QFilter("user", "=", currUserId)},
                    null
            );
            // Each joined row carries one company and reimbursement level from the user's relation
            // rows, and standards are looked up once per row.
            dataSet = leftDataSet.leftJoin(rightDataSet)
                    .on("id", "user")
                    .select(new String[]{"reimburselevel", "company", "user"})
                    .finish();
            QFilter enableFilter = new QFilter("enable", "=", "1");
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                QFilter qFilter = new QFilter("reimburselevel", "=", row.getLong("reimburselevel"))
                        .and(enableFilter);
                Map<Object, DynamicObject> queryBaseDataFromCache = BaseDataServiceHelper.queryBaseDataFromCache(
                        "er_standard",
                        row.getLong("company"),
                        qFilter,
                        "id,stardardtype,standardamount,ctlnumber,ctlperiod,currency.sign,currency.amtprecision,dimension,expenseitem"
                );
                queryBaseDataFromCache.forEach((k, v) -> {
                    // A standard reached through several companies or levels is kept once; pkSet
                    // admits the first copy, so the list stays in first-seen order.
                    if (pkSet.add(v.getPkValue())) {
                        lists.add(v);
                    }
                });
            }
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("queryMyFeeStandard error", e.getMessage()));
        } finally {
            // All three data sets are closed whether or not the loop finished; each is
            // null-checked because an early failure leaves later ones unassigned.
            if (leftDataSet != null) {
                leftDataSet.close();
            }
            if (rightDataSet != null) {
                rightDataSet.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return lists;
    }

    /**
     * 查询费用标准类型的维度列表
     */
    public static List<String> queryDimensions(String standardNum) {
        DynamicObject standardType = queryStandardType(standardNum);
        return collectDimension(standardType);
    }

    /**
     * Returns the number of each base data record referenced by the type's dimension rows, in row
     * order, skipping rows without one; a null type gives an empty list.
     */
    public static List<String> collectDimension(DynamicObject standardType) {
        if (standardType == null) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        DynamicObjectCollection objectCollection = standardType.getDynamicObjectCollection("dimension");
        List<String> dimensions = Lists.newArrayListWithExpectedSize(objectCollection.size());
        for (int i = 0; i < objectCollection.size(); i++) {
            DynamicObject fbasedataid = objectCollection.get(i).getDynamicObject("fbasedataid");
            if (fbasedataid != null) {
                dimensions.add(fbasedataid.getString("number"));
            }
        }
        return dimensions;
    }

    /**
     * 查询费用标准类型
     */
    public static DynamicObject queryStandardType(String standardNum) {
        // A null or empty number returns null without querying, which isOpenFeeStand reads as no
        // standard type.
        if (StringUtils.isEmpty(standardNum)) {
            return null;
        }
        return BusinessDataServiceHelper
                .loadSingleFromCache("er_standard_type",
                        new QFilter[]{new QFilter("number", "=", standardNum)
                        });
    }

    /**
     * 查询费用标准类型配置的费用项目
     */
    public static Set<String> getStandardTypeFilterInExpenseItem(DynamicObject standardType) {
        // Collects the expense item numbers of the type's entry rows, duplicates collapsed and
        // empty references skipped; a null type or no rows gives the immutable empty set.
        if (standardType != null) {
            DynamicObjectCollection entryentity = standardType.getDynamicObjectCollection("entryentity");
            if (!entryentity.isEmpty()) {
                Set<String> nums = Sets.newHashSetWithExpectedSize(entryentity.size());
                for (DynamicObject entry : entryentity) {
                    DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
                    if (expenseitem != null) {
                        nums.add(expenseitem.getString("number"));
                    }
                }
                return nums;
            }
        }
        return Collections.emptySet();
    }

    /**
     * 从费用标准列表中匹配符合条件的标准
     */
    public static DynamicObject matchFeeStandardInMemory(Collection<DynamicObject> feeStandList,
                                                         Map<String, Object> dimensionMap, Long applierCompany) {
        // Holds matches not created by the applier's company, newest modifytime first; if nothing
        // matches it stays null and null is returned.
        Set<DynamicObject> result = null;
        for (DynamicObject feeStand : feeStandList) {
            if (allSame(dimensionMap, feeStand)) {
                // A match created by the applier's company is returned at once, even over newer
                // matches seen earlier.
                if (applierCompany.equals(feeStand.getDynamicObject("createorg").getPkValue())) {
                    return feeStand;
                }
                if (result == null) {
                    // The comparator never returns 0, so equal modifytimes are both kept; with
                    // matches modified at 100 and 200, the one at 200 sorts first and is returned.
                    result = Sets.newTreeSet((o1, o2) -> o1.getDate("modifytime").getTime() - o2.getDate("modifytime").getTime() > 0 ? -1 : 1);
                }
                result.add(feeStand);
            }
        }
        return result == null ? null : result.iterator().next();
    }

    /**
     * True only when, for each dimension key, the standard's field of that name equals the given
     * value under the equals rule below; an empty map matches every standard.
     */
    private static boolean allSame(Map<String, Object> dimensionMap, DynamicObject feeStand) {
        for (Map.Entry<String, Object> entry : dimensionMap.entrySet()) {
            String dimension = entry.getKey();
            Object o1 = feeStand.get(dimension);
            Object o2 = entry.getValue();
            if (!equals(o1, o2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same reference or two nulls are equal and exactly one null is not; a DynamicObject on either
     * side is reduced to its primary key, so a record equals its own id value.
     */
    public static boolean equals(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }
        if (o1 == null || o2 == null) {
            return false;
        }
        if (o1 instanceof DynamicObject) {
            o1 = ((DynamicObject) o1).getPkValue();
        }
        if (o2 instanceof DynamicObject) {
            o2 = ((DynamicObject) o2).getPkValue();
        }
        return o1.equals(o2);
    }

    /**
     * 返回周期的开始和结束日期，通过周期内任意一天计算出周期
     */
    public static Date[] getPeriodDate(String ctrlPeriod, Date bizdate) {
        // The instant is read in the server's default time zone, so the period is cut around that
        // local calendar day.
        LocalDate localDate = bizdate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate[] localDatePeriod = null;
        // A null ctrlPeriod throws NullPointerException from the switch; any other unknown code
        // yields a period of just that day.
        switch (ctrlPeriod) {
            case "week":
                localDatePeriod = getWeek(localDate);
                break;
            case "month":
                localDatePeriod = getMonth(localDate);
                break;
            case "season":
                localDatePeriod = getSeason(localDate);
                break;
            case "year":
                localDatePeriod = getYear(localDate);
                break;
            default:
                localDatePeriod = new LocalDate[]{localDate, localDate};
                break;
        }
        return new Date[]{ErCommonUtils.getDateFromLocalDate(localDatePeriod[0]),
                ErCommonUtils.getDateFromLocalDate(localDatePeriod[1])};
    }

    private static LocalDate[] getYear(LocalDate localDate) {
        LocalDate firstDay = localDate.withDayOfYear(1);
        LocalDate lastDay = localDate.withDayOfYear(localDate.lengthOfYear());
        return new LocalDate[]{firstDay, lastDay};
    }

    private static LocalDate[] getSeason(LocalDate localDate) {
        // Moves to the quarter's first month, day 1, and ends two months later on that month's
        // last day, so any day in August gives July 1 to September 30.
        LocalDate firstDay = localDate.with(localDate.getMonth().firstMonthOfQuarter()).withDayOfMonth(1);
        LocalDate lastDay = firstDay.plusMonths(2).withDayOfMonth(firstDay.plusMonths(2).lengthOfMonth());
        return new LocalDate[]{firstDay, lastDay};
    }

    private static LocalDate[] getMonth(LocalDate localDate) {
        LocalDate firstDay = localDate.withDayOfMonth(1);
        LocalDate lastDay = localDate.withDayOfMonth(localDate.lengthOfMonth());
        return new LocalDate[]{firstDay, lastDay};
    }

    private static LocalDate[] getWeek(LocalDate localDate) {
        // Uses the Monday-to-Sunday week holding the date; a Wednesday gives the Monday two days
        // before and the Sunday four days after.
        LocalDate firstDay = localDate.with(DayOfWeek.MONDAY);
        LocalDate lastDay = localDate.with(DayOfWeek.SUNDAY);
        return new LocalDate[]{firstDay, lastDay};
    }

    public static boolean isOpenFeeStand(String reimburseType, Long companyId) {
        // The company parameter is read only when the type is not asset and a standard type with
        // that number exists.
        return !"asset".equals(reimburseType) && queryStandardType(reimburseType) != null && SystemParamterUtil.getBoolParamResult(companyId, "feestandardcontrol");
    }

    public static void calcIsOverStd(int rowIndex, IDataModel dataModel) {
        DynamicObject expenseitem = (DynamicObject) dataModel.getValue("expenseitem", rowIndex);
        // Only items whose isreimburseamountctl is "3" can be over, and only when strictly
        // greater: approved 120 against control 100 sets true, 100 against 100 does not.
        if (expenseitem != null && "3".equals(expenseitem.get("isreimburseamountctl"))) {
            BigDecimal controlAmt = (BigDecimal) dataModel.getValue("controlamt", rowIndex);
            BigDecimal oriappAmt = (BigDecimal) dataModel.getValue("expeapproveamount", rowIndex);
            if (oriappAmt.compareTo(controlAmt) > 0) {
                dataModel.setValue("isover", true, rowIndex);
                return;
            }
        }
        // Every other case resets isover to false so an earlier true does not remain.
        dataModel.setValue("isover", false, rowIndex);
    }

    /**
     * 显示周期中文
     */
    public static String getPeriodStr(String ctrlPeriod) {
        switch (ctrlPeriod) {
            case "year":
                return ResManager.loadKDString("年", "FeeStandard_period_year", "fi-er-formplugin");
            case "season":
                return ResManager.loadKDString("季", "FeeStandard_period_season", "fi-er-formplugin");
            case "month":
                return ResManager.loadKDString("月", "FeeStandard_period_month", "fi-er-formplugin");
            case "week":
                return ResManager.loadKDString("周", "FeeStandard_period_week", "fi-er-formplugin");
            default:
                return ctrlPeriod;
        }
    }
}
