/*
 * Keeps the invoices linked to a trip expense detail in step with that detail's deduction fields.
 * A detail is found by trip row and detail row through AmountChangeUtil.getDetail, and its primary
 * key is mapped to linked invoices by InvoiceOffsetUtils.getMapInvoices. The methods that change
 * invoice data finish by refreshing invoiceentry so the grid shows the new values.
 */
package kd.fi.er.formplugin.util;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.model.ChangeField;

/**
 * 差旅明细抵扣联动: 关联发票的抵扣标记、可抵扣税额与价外费用
 */
public class OffsetUtils {

    /**
     * 明细抵扣标记变化: 关联发票同步抵扣标记, 可抵扣税额抵扣时取税额, 不抵扣时为0
     */
    public static void setInvoiceOffset(boolean isOffset, DynamicObject bill, int rowIndex, int tripRowIndex, IDataModel model, IFormView view) {
        // getDetail takes the trip row first and then the detail row, while model.getValue below
        // takes the detail row first and the trip row as parent.
        Object detailPk = AmountChangeUtil.getDetail(model, tripRowIndex, rowIndex).getPkValue();
        InvoiceOffsetUtils.getMapInvoices(bill, detailPk).forEach(invoice -> invoice.set("offset", isOffset));
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", rowIndex, tripRowIndex);
        // For example, with taxamount 13 an offset detail gets deductibletax 13 and a non-offset
        // one gets 0.
        model.setValue("deductibletax", isOffset ? taxAmount : BigDecimal.ZERO, rowIndex, tripRowIndex);
        view.updateView("invoiceentry");
    }

    /**
     * 可抵扣税额变化后重算明细的价外费用
     */
    public static void updateOutAmount(ChangeData changeData, IDataModel model, IFormView view) {
        // The changed cell's row and parent row identify the detail, and ChangeField.All is passed
        // to AmountChangeUtil for the recalculation.
        AmountChangeUtil.updateInOutAmount(model, changeData.getRowIndex(), changeData.getParentRowIndex(), ChangeField.All);
    }

    /**
     * 明细价外费用变化: 关联发票的价外费用(outamount) = 关联到该发票的各明细价外费用之和
     */
    public static void updateInvoiceOutAmount(int rowIndex, int tripRowIndex, BigDecimal amount, IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity();
        Object detailPk = AmountChangeUtil.getDetail(model, tripRowIndex, rowIndex).getPkValue();
        // Each linked invoice is totalled again from every detail of every trip, so an invoice
        // shared by details with iteminoutamount 20 and 30 gets outamount 50, not only the changed
        // value; the new value must already be in the model.
        for (DynamicObject invoice : InvoiceOffsetUtils.getMapInvoices(bill, detailPk)) {
            BigDecimal outAmount = BigDecimal.ZERO;
            for (DynamicObject trip : bill.getDynamicObjectCollection("tripentry")) {
                for (DynamicObject detail : trip.getDynamicObjectCollection("entryentity")) {
                    List<DynamicObject> invoices = InvoiceOffsetUtils.getMapInvoices(bill, detail.getPkValue());
                    // Invoices are matched by primary key equality.
                    if (invoices.stream().anyMatch(item -> item.getPkValue().equals(invoice.getPkValue()))) {
                        outAmount = outAmount.add(detail.getBigDecimal("iteminoutamount"));
                    }
                }
            }
            invoice.set("outamount", outAmount);
        }
        view.updateView("invoiceentry");
    }
}
