/*
 * Loan bill list plugin that drives the stop-payment flow and blocks unaudit of stopped bills.
 * After the "stopreim" operation runs, doStopReim checks the selection and, only if the operation
 * succeeded, opens the "<entity>_stop" form in edit mode with the flag isstopreim=true and a close
 * callback. closedCallBack matches that callback's action id and refreshes the list. Separately,
 * beforeItemClick reads each selected bill's saved isstopreim value and cancels unaudit when any
 * is set.
 */
package kd.fi.er.formplugin.daily.web.loan;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.model.EntityInfo;

/**
 * @Description: 借款单列表
 */
public class ErLoanBaseBillList extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is needed for beforeItemClick to fire for toolbar clicks and the unaudit
        // button.
        this.addItemClickListeners("_toolbar_", "bar_unaudit");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        // Only "stopreim" gets post-operation handling; all other operate keys fall through to
        // default.
        switch (opKey) {
            case "stopreim":
                doStopReim(e);
                break;
            default:
                break;
        }
    }

    /**
     * 获取下游代发单、付款单的实体信息
     */
    private static List<EntityInfo> getLoanEntityInfos(ListSelectedRow row) {
        // Both descriptors carry the same status set and an entry name; they differ in entity and
        // in the source-id field used to link back to the loan bill.
        EntityInfo agent = new EntityInfo.Builder().statusName("A", "B","C").entityName("cas_agentpaybill")
                .entryName("entry").sourceName("sourcebillid").build();
        EntityInfo pay = new EntityInfo.Builder().statusName("A", "B","C").entityName("cas_paybill")
                .entryName("entry").sourceName("e_sourcebillid").build();
        List<EntityInfo> res = new ArrayList<>(2);
        res.add(agent);
        res.add(pay);
        return res;
    }

    /**
     * 列表界面点击  止付  按钮 进入到打开[借款单-止付]界面
     */
    private void doStopReim(AfterDoOperationEventArgs e) {
        ListView view = (ListView) this.getView();
        OperationResult opResult = e.getOperationResult();
        ListSelectedRowCollection rows = this.getSelectedRows();
        // 不支持批量操作
        if (rows.size() > 1) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("\"止付\"不支持批量操作。", "ErLoanBaseBillList_2", "fi-er-formplugin"));
            return;
        }
        // 遍历单据,判断是否有下游【在途】单据
        for (ListSelectedRow row : rows) {
            // 1、借款单的单据状态限制：单据状态为审核通过或等待付款的才能点击
            String status = row.getBillStatus();
            // Only status "F" or "E" passes; any other value shows the tip and stops before the
            // downstream check.
            if (!status.equals("F") && !status.equals("E")) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("只有\"审核通过\"或\"等待付款\"的单据允许止付。", "ErLoanBaseBillList_0", "fi-er-formplugin"));
                return;
            }
            // 存在函数：判断是否有下游【在途】单据
            boolean isHsOnWayBills = ErCommonUtils.isHasOnWayDownBill(view.getEntityTypeId(), (Long) row.getPrimaryKeyValue(), getLoanEntityInfos(row));
            if (isHsOnWayBills) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("当前单据具有下游在途\"代发单\"或\"付款单\"，不允许止付。", "ErLoanBaseBillList_1", "fi-er-formplugin"));
                return;
            }
        }
        // 判断OperationResult是否为true
        if (opResult.isSuccess()) {
            //取选中数据的ID、行数据，传入到弹出页面
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            Object selectId = selectedRows.get(0).getPrimaryKeyValue();
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setCustomParam("isstopreim", true);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The target form id is the list's entity type id plus "_stop", so an entity "x" opens
            // form "x_stop".
            formShowParameter.setFormId(String.format("%1$s_stop", view.getEntityTypeId()));
            formShowParameter.setBillStatus(BillOperationStatus.EDIT);
            // 设置pkId
            formShowParameter.setPkId(selectId);
            // 设置回调事件id
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "stopreim"));
            // 弹出页面
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "stopreim":
                // 弹出单据页面关闭后刷新单据列表
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * 止付的单据不允许反审核
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        //当前操作项为unaudit
        if (StringUtils.equals(e.getOperationKey(), "unaudit")) {
            //获取当前选中行的主键
            ListSelectedRowCollection list = this.getSelectedRows();
            // Every selected row is checked; one stopped bill blocks the whole unaudit.
            for (ListSelectedRow row : list) {
                String entityType = ((ListView) this.getView()).getEntityTypeId();
                // The flag is read from stored data by primary key, one query per selected row,
                // selecting only the isstopreim field.
                DynamicObject dys = QueryServiceHelper.queryOne(entityType, "isstopreim", new QFilter[]{new QFilter("id", "=", row.getPrimaryKeyValue())});
                //获取字段"是否止付"的值
                Boolean isStop = dys.getBoolean("isstopreim");
                // 止付的单据不允许反审核
                if (isStop) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("止付单不允许反审核。", "ErLoanBaseBillList_3", "fi-er-formplugin"));
                    // Cancelling stops the unaudit for the whole selection, and break skips the
                    // remaining queries.
                    e.setCancel(true);
                    break;
                }

            }
        }
    }
}
