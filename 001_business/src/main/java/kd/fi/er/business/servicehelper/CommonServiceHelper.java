/*
 * Writes derived header fields onto bills in memory: the payee department and company from the
 * account entry, and trip summary fields from a trip request's itinerary rows. Neither method
 * saves the bill.
 */
package kd.fi.er.business.servicehelper;

import java.util.Comparator;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErOrgUtils;

/**
 * 费用单据公共服务
 */
public class CommonServiceHelper {

    /**
     * 处理收款人部门及公司: 收款人类型为员工时, 取账户明细首行收款人的所属部门及该部门所属公司(上级组织中首个公司),
     * 否则清空
     */
    public static void handlePayerDeptAndCompInfo(DynamicObject bill) {
        DynamicObjectCollection accountEntry = bill.getDynamicObjectCollection("accountentry");
        // Only an employee payee (payertype bos_user) with at least one account row is used, and
        // only that first row's payer; otherwise both fields below are set from a null department.
        DynamicObject payer = "bos_user".equals(bill.getString("payertype")) && !accountEntry.isEmpty()
                ? accountEntry.get(0).getDynamicObject("payer") : null;
        DynamicObjectCollection depts = payer == null ? null : payer.getDynamicObjectCollection("entryentity");
        // The payer's first entryentity row supplies the department.
        DynamicObject dept = depts == null || depts.isEmpty() ? null : depts.get(0).getDynamicObject("dpt");
        bill.set("payerdeptid", ErCommonUtils.getPk(dept));
        bill.set("payercompid", ErCommonUtils.getPk(ErOrgUtils.getCompany(dept)));
    }

    /**
     * 按行程分录计算出差申请单表头的行程冗余字段: 最早出发日期、最晚返回日期, 首行的返回日期、交通工具、出发地、目的地,
     * 末行的目的地
     */
    public static void executeRedundancyField(DynamicObject tripReqBill) {
        DynamicObjectCollection trips = tripReqBill.getDynamicObjectCollection("tripentry");
        DynamicObject first = trips.isEmpty() ? null : trips.get(0);
        DynamicObject last = trips.isEmpty() ? null : trips.get(trips.size() - 1);
        // Dates are compared across all rows and nulls are skipped. Rows starting on day 5 and day
        // 3 and ending on day 8 and day 6 give a start of day 3 and an end of day 8, whatever the
        // row order.
        tripReqBill.set("rstartdate", trips.stream().map(trip -> trip.getDate("startdate")).filter(Objects::nonNull)
                .min(Comparator.naturalOrder()).orElse(null));
        tripReqBill.set("renddate", trips.stream().map(trip -> trip.getDate("enddate")).filter(Objects::nonNull)
                .max(Comparator.naturalOrder()).orElse(null));
        // The remaining fields come from the first row, except rto, which comes from the last row;
        // with a single row both are the same row.
        tripReqBill.set("rfirstenddate", first == null ? null : first.getDate("enddate"));
        tripReqBill.set("rvehicle", first == null ? null : first.get("vehicle"));
        tripReqBill.set("rfrom", first == null ? null : first.get("from"));
        tripReqBill.set("rfirstto", first == null ? null : first.get("to"));
        tripReqBill.set("rto", last == null ? null : last.get("to"));
    }
}
