package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.utils.ErCommonUtils;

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
        DynamicObject payer = "bos_user".equals(bill.getString("payertype")) && !accountEntry.isEmpty()
                ? accountEntry.get(0).getDynamicObject("payer") : null;
        DynamicObject dept = null;
        if (payer != null && !payer.getDynamicObjectCollection("entryentity").isEmpty()) {
            dept = payer.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("dpt");
        }
        DynamicObject company = dept;
        while (company != null && !company.getBoolean("iscompany")) {
            company = company.getDynamicObject("parent");
        }
        bill.set("payerdeptid", ErCommonUtils.getPk(dept));
        bill.set("payercompid", ErCommonUtils.getPk(company));
    }
}
