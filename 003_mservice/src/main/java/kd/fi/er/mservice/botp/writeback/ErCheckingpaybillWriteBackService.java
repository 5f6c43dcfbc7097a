/*
 * Writes cashier payment events back onto a source bill, choosing the change by the operate value
 * in the target entry map. PAY copies the matching payment entry's actual amount and sets status
 * G, and CANCELPAY zeroes the amount and sets status F. REFUND or RENOTE sets the amount to paid
 * minus refunded. Only PAY and CANCELPAY save the bill here; they then mirror the new status onto
 * the checking bill named by orderformid.
 */
package kd.fi.er.mservice.botp.writeback;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.common.integrationenum.CasWriteBackOperateEnum;

import org.apache.commons.lang3.StringUtils;

public class ErCheckingpaybillWriteBackService extends AbstractWriteBackServcie {

    private static Log logger = LogFactory.getLog(ErCheckingpaybillWriteBackService.class);

    @Override
    protected boolean writeBack(DynamicObject sourceBill, Object tarBillEntryInfo, Object targetPkId) {
        // tarBillEntryInfo must be a Map. An operate value matching none of the four operations
        // changes nothing, and the method still returns true.
        Object operate  = ((Map<String, Object>)tarBillEntryInfo).get("operate");
        if (CasWriteBackOperateEnum.PAY.getValue().equals(operate)) {
            String select = "id, actpayamt, billstatus,entry.e_actamt,entry.e_sourcebillid";
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(targetPkId, "cas_paybill", select);
            DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entry");
            if (entry != null && entry.size() > 0){
                // Each payment entry whose source bill id equals this bill's key overwrites
                // payamount, so when several entries match the last one wins. The status becomes G
                // even when no entry matches.
                for (int i = 0; i < entry.size(); i++) {
                    DynamicObject en = entry.get(i);
                    Object e_sourcebillid = en.get("e_sourcebillid");
                    if (e_sourcebillid != null) {
                        logger.info("entry sourceBillId:{}",e_sourcebillid);
                        Long sourceBillId = Long.valueOf(e_sourcebillid.toString());
                        Object pkValue = sourceBill.getPkValue();
                        logger.info("Line 44 origin sourceBillId:{}",pkValue);
                        if (pkValue != null) {
                            Long pk = Long.valueOf(String.valueOf(pkValue));
                            if (sourceBillId.equals(pk)) {
                                logger.info("Line 48 origin sourceBillId:{}",pkValue);
                                sourceBill.set("payamount", en.get("e_actamt"));
                            }
                        }
                    }
                }
            }
            sourceBill.set("billstatus", "G");
        } else if(CasWriteBackOperateEnum.CANCELPAY.getValue().equals(operate)) {
            sourceBill.set("payamount", BigDecimal.ZERO);
            sourceBill.set("billstatus", "F");
        } else if(CasWriteBackOperateEnum.REFUND.getValue().equals(operate) || CasWriteBackOperateEnum.RENOTE.getValue().equals(operate)){
            DynamicObject cas_paybill = BusinessDataServiceHelper.loadSingle("cas_paybill", "actpayamt,entry,entry.e_refundamt", new QFilter[]{new QFilter("id", "=", targetPkId)});
            // Refunds are summed over all entries, giving zero when there are none. For example,
            // actpayamt 1000 with refunds of 300 and 200 writes back 500 and sets status F.
            // Refunds totalling 1000 write back 0 and set status E.
            BigDecimal refundingAmount =  cas_paybill.getDynamicObjectCollection("entry").stream().map(r -> r.getBigDecimal("e_refundamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal actpayAmount = cas_paybill.getBigDecimal("actpayamt");
            BigDecimal paybillWriteBackAmount = actpayAmount.subtract(refundingAmount);
            sourceBill.set("payamount", paybillWriteBackAmount);
            sourceBill.set("paybillwriteback", paybillWriteBackAmount);
            if (paybillWriteBackAmount.compareTo(BigDecimal.ZERO) > 0) {
                sourceBill.set("billstatus","F");
            } else {
                sourceBill.set("billstatus", "E");
            }

        }

        // 付款和取消付款时保存单据，并同步对账单的付款状态
        if(CasWriteBackOperateEnum.PAY.getValue().equals(operate) || CasWriteBackOperateEnum.CANCELPAY.getValue().equals(operate)){
            SaveServiceHelper.save(new DynamicObject[] { sourceBill });
            String orderformid = sourceBill.getString("orderformid");
            if(StringUtils.isNotEmpty(orderformid)){
                IErDao checkingBillDao = ErDaoFactory.getInstance(orderformid);
                QFilter filter = new QFilter("paybillid", "=",  sourceBill.getPkValue());
                // Checking bill records whose paybillid is this bill get paybillstatus 1 when the
                // bill is now G, and 0 otherwise, which here means after a CANCELPAY.
                checkingBillDao.update("paybillstatus", "G".equals(sourceBill.getString("billstatus"))?"1":"0", filter);
            }
        }
        return true;
    }



    @Override
    public String getSelectFileds() {
        // orderformid and paybillwriteback are included because writeBack reads or sets them on
        // the loaded source bill.
        return "id, billstatus, totalamount_head, payamount, modifytime,paybillwriteback, orderformid";
    }

}
