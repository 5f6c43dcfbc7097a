package kd.fi.er.business.servicehelper;

import kd.bos.orm.query.QFilter;

/**
 * 费用项目服务
 */
public class ExpenseItemServiceHelper {

    /**
     * 部门可用的费用项目: 未指定适用部门, 或适用部门包含该部门
     *
     * @param deptId 部门
     */
    public static QFilter getRelDeptFilter(Long deptId) {
        return new QFilter("reldept", "is null", null).or(new QFilter("reldept", "=", deptId));
    }
}
