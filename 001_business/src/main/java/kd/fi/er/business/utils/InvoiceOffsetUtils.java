/*
 * Keeps invoice deductibility in step with expense detail rows. getMapInvoices joins a bill's
 * invoiceitementry link rows (detail id to invoice id) against invoiceentry;
 * getExpenseRowMapInvoicesOffset reads the offset flags of the linked invoices, and
 * refreshInvoiceOffsetAndOutAmount copies a detail's offset flag onto them before having
 * AmountChangeUtil recompute that row's in/out amounts. deductibleOfTaxPayer is a separate org
 * lookup.
 */
package kd.fi.er.business.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.model.ChangeField;

/**
 * 发票抵扣工具类
 */
public class InvoiceOffsetUtils {

    /**
     * 纳税人可抵扣: 费用承担公司(未填时取申请人公司)为一般纳税人(taxpayertype "1")
     */
    public static boolean deductibleOfTaxPayer(Long companyId, Long costCompanyId) {
        // The cost company wins when set; with both ids null the result is false without any load.
        Long orgId = costCompanyId != null ? costCompanyId : companyId;
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        return org != null && "1".equals(org.getString("taxpayertype"));
    }

    /**
     * 明细关联的发票(invoiceitementry.itementryid -> invoiceheadentryid -> invoiceentry)是否都可抵扣(offset), 无关联发票时不可抵扣
     */
    public static boolean getExpenseRowMapInvoicesOffset(DynamicObject bill, Long detailPk, IFormView view) {
        List<DynamicObject> invoices = getMapInvoices(bill, detailPk);
        // The empty check comes first because allMatch on an empty stream is true, which would
        // report a row with no invoices as deductible.
        return !invoices.isEmpty() && invoices.stream().allMatch(invoice -> invoice.getBoolean("offset"));
    }

    /**
     * 明细关联的发票行
     */
    public static List<DynamicObject> getMapInvoices(DynamicObject bill, Object detailPk) {
        // A null detailPk matches no link row and gives an empty list; matching uses equals, so
        // the id types in link rows and invoice pks must agree (Long against Long).
        List<Object> invoiceIds = bill.getDynamicObjectCollection("invoiceitementry").stream()
                .filter(item -> detailPk != null && detailPk.equals(item.get("itementryid")))
                .map(item -> item.get("invoiceheadentryid")).collect(Collectors.toList());
        return bill.getDynamicObjectCollection("invoiceentry").stream()
                .filter(invoice -> invoiceIds.contains(invoice.getPkValue())).collect(Collectors.toList());
    }

    /**
     * 可抵扣税额变化后, 关联发票按明细的抵扣标记更新, 并重算明细的价外费用
     */
    public static void refreshInvoiceOffsetAndOutAmount(IFormView view, int rowIndex, int tripRowIndex) {
        IDataModel model = view.getModel();
        // Returns quietly when rowIndex is at or past the detail count of that trip, so getDetail
        // is only called for an existing row.
        if (rowIndex >= AmountChangeUtil.getDetails(model, tripRowIndex).size()) {
            return;
        }
        DynamicObject detail = AmountChangeUtil.getDetail(model, tripRowIndex, rowIndex);
        // Sets every linked invoice's offset to the detail's flag, true or false, then
        // recalculates all in/out fields of the row via ChangeField.All.
        getMapInvoices(model.getDataEntity(), detail.getPkValue()).forEach(invoice -> invoice.set("offset", detail.getBoolean("offset")));
        AmountChangeUtil.updateInOutAmount(model, rowIndex, tripRowIndex, ChangeField.All);
    }
}
