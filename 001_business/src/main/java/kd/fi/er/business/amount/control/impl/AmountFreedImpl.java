/*
 * Finds the amount-release configuration for an organization and expense item. It prefers an
 * enabled item-specific one over an enabled default one, and caches the result, null included, per
 * thread for the current trace. From the configuration's day and rate rows it derives the released
 * share for a day of the month: 1 when no configuration or no rows apply, 0 when release waits for
 * next month, otherwise the AmountFreed rate divided by 100. The variant without a day uses today.
 */
package kd.fi.er.business.amount.control.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.amount.control.AmountFreed;
import kd.fi.er.business.amount.control.AmountFreedService;
import kd.fi.er.business.cache.TraceCache;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.curator.shaded.com.google.common.base.Objects;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmountFreedImpl implements AmountFreedService {

    private static final Logger logger = LoggerFactory.getLogger(AmountFreedImpl.class);

    /**
     * Keyed by "orgId$$expenseItemId"; getAmountFreed empties it when the trace changes, so
     * entries last for one trace on a thread.
     */
    private static ThreadLocal<TraceCache<String, DynamicObject>> amountFeedDOMapTL = ThreadLocal.withInitial(()-> new TraceCache<>());

    @Override
    public BigDecimal getHaveFreededAmount(int day, Long orgId, Long expenseItemId) {
        DynamicObject amountFeed = getAmountFreed(orgId, expenseItemId);
        if (amountFeed == null) {
            return BigDecimal.ONE;
        }
        if (amountFeed.getBoolean("nextmonthfree")) {
            return BigDecimal.ZERO;
        }
        DynamicObjectCollection entryEntity = amountFeed.getDynamicObjectCollection("entryentity");
        if (entryEntity == null || entryEntity.size() == 0) {
            logger.warn(String.format("found amountFeed,but entryEntity is null ,param is :day->%s,orgId->%s,expenseItemId->%s",
                    day, orgId, expenseItemId));
            return BigDecimal.ONE;
        }
        AmountFreed amountFreed = AmountFreed.buildAmountFreed();
        entryEntity.forEach(v-> amountFreed.setAmountFreedEntry(v.getInt("freedday"), v.getInt("freedrate")));
        // The rate is divided by 100 in float and rounded half up to two places, so a rate of 30
        // gives 0.30.
        return new BigDecimal(amountFreed.getHaveFeededAmount(day) / 100.0f).setScale(2, RoundingMode.HALF_UP);
    }

    @Override
    public BigDecimal getHaveFreededAmount(Long orgId, Long expenseItemId) {
        LocalDate localDate = LocalDate.now();
        // On the month's last day 31 is passed whatever its length, so the 28th of a 28-day month
        // and the 30th of a 30-day month both become 31; other days pass unchanged.
        BigDecimal haveFreededAmount = getHaveFreededAmount(
                localDate.getDayOfMonth() == localDate.lengthOfMonth() ? 31 : localDate.getDayOfMonth(),
                orgId,
                expenseItemId);
        if (haveFreededAmount.compareTo(BigDecimal.ZERO) == 0) {
            logger.warn(String.format("getHaveFreededAmount is :%s,param is: orgId->%s,expenseItemId->%s",
                    haveFreededAmount,orgId,expenseItemId));
        }
        return haveFreededAmount;
    }

    @Override
    public DynamicObject getAmountFreed(Long orgId, Long expenseItemId) {
        String key = orgId + "$$" + expenseItemId;
        TraceCache<String, DynamicObject> traceCache = amountFeedDOMapTL.get();
        // On a new trace the cache is emptied and the lookup runs; on the same trace a cached key,
        // even one holding null, returns without querying.
        if (!traceCache.isCurrentTrace()) {
            traceCache.clearAndSetTraceId();
        } else if (traceCache.isCurrentTrace() && traceCache.containKey(key)) {
            return traceCache.get(key);
        }
        QFilter baseDataProFilter = BaseDataServiceHelper.getBaseDataProFilter("er_amountfreed", orgId, "id");
        if (baseDataProFilter == null)  {
            traceCache.put(key, null);
            return null;
        }
        // Each query starts from a copy, so baseDataProFilter stays as it was for the default
        // query below.
        QFilter notDefaultQFilter = baseDataProFilter.copy().and(new QFilter("expenseitem.fbasedataid_id", "=", expenseItemId))
                .and(new QFilter("enable", "=", "1"));
        Map<Object, DynamicObject> freedDOFromCache = BusinessDataServiceHelper.loadFromCache("er_amountfreed",
                "id,number,name,nextmonthfree,entryentity.freedday,entryentity.freedrate,isdefault,createtime,createorg",
                new QFilter[]{notDefaultQFilter});
        DynamicObject[] notDefaultAmoutFreeDOs = freedDOFromCache.values().toArray(new DynamicObject[freedDOFromCache.size()]);
        logger.info("getAmountFreed(" + orgId + "," + expenseItemId + ");" +
                " qFilter=" + SerializationUtils.toJsonString(notDefaultQFilter) +
                "; amoutFreedDOs=" + SerializationUtils.toJsonString(notDefaultAmoutFreeDOs));
        DynamicObject amountFreeDO = getIWantAmountFreeDO(notDefaultAmoutFreeDOs, orgId);
        if (amountFreeDO != null) {
            traceCache.put(key, amountFreeDO);
            return amountFreeDO;
        }
        QFilter defaultQFilter = baseDataProFilter.copy().and(new QFilter("isdefault", "=", Boolean.TRUE))
                .and(new QFilter("enable", "=", "1"));
        Map<Object, DynamicObject> defaultAmoutFreeDOsFromCache = BusinessDataServiceHelper.loadFromCache(
                "er_amountfreed",
                "id,number,name,nextmonthfree,entryentity.freedday,entryentity.freedrate," +
                        "isdefault,createtime,createorg",
                new QFilter[]{defaultQFilter});
        DynamicObject[] defaultAmoutFreeDOs = defaultAmoutFreeDOsFromCache.values().toArray(new DynamicObject[defaultAmoutFreeDOsFromCache.size()]);
        amountFreeDO = getIWantAmountFreeDO(defaultAmoutFreeDOs, orgId);
        traceCache.put(key, amountFreeDO);
        return amountFreeDO;
    }

    /**
     * A single candidate is returned whatever organization created it; with several, the first
     * created by useOrgId in array order wins.
     */
    private DynamicObject getIWantAmountFreeDO(DynamicObject[] amountFreeDOs, Long useOrgId) {
        if (amountFreeDOs == null || amountFreeDOs.length <= 0) {
            return null;
        }
        if (amountFreeDOs.length == 1) {
            return amountFreeDOs[0];
        }
        Optional<DynamicObject> findFirstOpt = Arrays.stream(amountFreeDOs)
                .filter(d -> Objects.equal(ErCommonUtils.getPk(d.getDynamicObject("createorg")), useOrgId))
                .findFirst();
        if (findFirstOpt.isPresent()) {
            return findFirstOpt.get();
        }
        // 如果没有寻找到，则取创建日期最新的一个
        Arrays.sort(amountFreeDOs, (d1, d2)->d2.getDate("createtime").compareTo(d1.getDate("createtime")));
        return amountFreeDOs[0];
    }
}
