/*
 * This list plugin decides which of two stakeholder-change buttons to show and guards the push to
 * a stakeholder change bill. afterBindData reads the stakeholderschange expense parameter for the
 * current organisation and shows one button while hiding the other. beforeDoOperation only acts on
 * the "pushstakeholders" operation. For each selected row it asks the BOTP tracker for downstream
 * bills, then judgeTargetBillStatus queries any er_stakeholderchangebill targets. The push is
 * cancelled with a tip as soon as one of them has status A, B, C or D.
 */
package kd.fi.er.formplugin.stakeholderchange.plugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 是否显示【人员变更】或【干系人变更】按钮
 */
public class ErStakeHoldersChangeBtnListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(ErStakeHoldersChangeBtnListPlugin.class);

    /**
     * Keys of the two list buttons toggled in afterBindData.
     */
    private static final String CHANGE_STAKEHOLDER_FLOW = "changestakeholderflow";
    private static final String CHANGE_PROJECT_OWNER = "changedprojectower";

    /**
     * Parameter key read through ErCommonUtils.getEMParameter.
     */
    private static final String STAKEHOLDERS_CHANGE = "stakeholderschange";

    @Override
    public void afterBindData(EventObject e) {
        // The organisation of the current request is used as the company for the parameter lookup.
        Long companyId = RequestContext.get().getOrgId();
        String stakeHoldersChange = (String) ErCommonUtils.getEMParameter(companyId, STAKEHOLDERS_CHANGE);
        logger.info("干系人变更流程参数:" + stakeHoldersChange);

        // A null or empty parameter leaves both buttons with their default visibility.
        if (StringUtils.isEmpty(stakeHoldersChange)) {
            return;
        }
        // "0" shows changedprojectower and hides changestakeholderflow, "1" does the reverse, and
        // any other value changes nothing.
        switch (stakeHoldersChange) {
            case "0": {
                this.getView().setVisible(Boolean.FALSE, CHANGE_STAKEHOLDER_FLOW);
                this.getView().setVisible(Boolean.TRUE, CHANGE_PROJECT_OWNER);
                break;
            }
            case "1": {
                this.getView().setVisible(Boolean.FALSE, CHANGE_PROJECT_OWNER);
                this.getView().setVisible(Boolean.TRUE, CHANGE_STAKEHOLDER_FLOW);
                break;
            }
            default: {
                break;
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        switch (operateKey) {
            case "pushstakeholders":
                //判断对应单据所属于的最终单据是否处于变更单的流程中
                IListView listView = (IListView) this.getView();
                ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                // The list's entity type id is the source form id passed to the tracker.
                String billFormId = ((ListView) listView).getEntityTypeId();

                for (int i = 0; i < selectedRows.size(); i++) {
                    ListSelectedRow listSelectedRow = selectedRows.get(i);
                    Long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
                    // Rows are looked up one at a time; the result maps each downstream entity
                    // number to the ids of its bills.
                    Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(billFormId, new Long[]{primaryKeyValue});
                    // A selected bill with no downstream bills can never block the push.
                    if (targetBills.size() == 0) {
                        continue;
                    }
                    boolean result = this.judgeTargetBillStatus(targetBills);
                    // The first blocking row cancels the operation and the loop stops, so the tip
                    // is shown once.
                    if (result) {
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("对应单据已存在变更申请流程，请等流程结束后再进行变更。",
                                "ErStakeHoldersChangeBillPlugin_02", "fi-er-formplugin"));
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 判断目标单据中是否有单据处于流通状态
     */
    private boolean judgeTargetBillStatus(Map<String, HashSet<Long>> targetBills) {
        // Only stakeholder change bills are checked; downstream bills of any other type never
        // block.
        if (!targetBills.containsKey("er_stakeholderchangebill")) {
            return false;
        }

        // Statuses are matched as substrings of this comma-separated list, so A, B, C and D all
        // count as blocking.
        String cancelPushBillStatus = "A,B,C,D";

        HashSet<Long> billIds = targetBills.get("er_stakeholderchangebill");
        DynamicObjectCollection billData = QueryServiceHelper.query("er_stakeholderchangebill", "id,billstatus",
                new QFilter[]{new QFilter("id", "in", billIds)});
        for (int i = 0; i < billData.size(); i++) {
            DynamicObject dynamicObject = billData.get(i);
            String billStatus = dynamicObject.getString("billstatus");
            // Returns on the first matching bill, without reading the rest.
            if (cancelPushBillStatus.contains(billStatus)) {
                return true;
            }
        }

        return false;
    }

}
