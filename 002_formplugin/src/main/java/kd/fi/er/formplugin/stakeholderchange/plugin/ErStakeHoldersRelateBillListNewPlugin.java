package kd.fi.er.formplugin.stakeholderchange.plugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.stakeholderchange.util.ErStakeHolderChangeBillUtil;

import org.apache.commons.lang3.StringUtils;

public class ErStakeHoldersRelateBillListNewPlugin extends AbstractFormPlugin implements ClickListener {

    private static final String CONFIRM_BTN = "btn_ok";
    private static final String BTN_CANCEL = "btn_cancel";
    private static final String ENTRY_NAME = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        // Both buttons must be registered here, or click never receives them.
        this.addClickListeners(CONFIRM_BTN, BTN_CANCEL);
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (formShowParameter == null) {
            return;
        }
        // 设置显示单选框还是复选框
        Map<String, Object> ismul = new HashMap<String, Object>(1);
        // With no "update" parameter the value is -1; neither branch runs and an empty metadata
        // map is sent.
        int update = formShowParameter.getCustomParam("update") == null ? -1 : (Integer) formShowParameter.getCustomParam("update");
        // 0 opens the grid for multi-select, while 1 limits it to one row, which then replaces the
        // parent's current row.
        if (update == 0) { // 新增
            ismul.put("ismul", true);
        } else if (update == 1) { // 修改
            ismul.put("ismul", false);
        }
        this.getView().updateControlMetadata(ENTRY_NAME, ismul);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        /*
         * 1、查询出当前用户所负责的所有单据
         */
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String entryId = customParams.get("entryId").toString();
        DynamicObjectCollection collection = getCollection();
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        IDataModel model = this.getModel();
        // New rows are indexed straight into the query result, which relies on the grid being
        // empty so the new rows are numbered from 0 and match collection positions.
        int[] rowIndexes = model.batchCreateNewEntryRow(ENTRY_NAME, collection.size());
        for (int rowIndex : rowIndexes) {
            DynamicObject dynamicObject = collection.get(rowIndex);
            // The owners of each bill are looked up again by entity number and bill id.
            DynamicObjectCollection dynamicObjects = ErStakeHolderChangeBillUtil.dealProjectOwner(entryId, dynamicObject.get("id").toString());
            model.setValue("billno", dynamicObject.get("billno"), rowIndex);
            model.setValue("bizdate", dynamicObject.get("bizdate"), rowIndex);
            model.setValue("description", dynamicObject.get("description"), rowIndex);
            // A bill with no owners stores an empty string instead of an empty collection.
            model.setValue("projectower", (dynamicObjects.size() == 0) ? "" : dynamicObjects, rowIndex);
            model.setValue("id", dynamicObject.get("id"), rowIndex);
            model.setValue("applier", dynamicObject.get("applier"), rowIndex);
            model.setValue("projectname", dynamicObject.get("projectname"), rowIndex);
        }


    }

    private DynamicObjectCollection getCollection() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String entryId = customParams.get("entryId").toString();
        Object currentUserId = customParams.get("currentUserId");
        // This first query gathers the bills where the user is one of the multi-valued projectower
        // entries, matched on fbasedataid.
        DynamicObjectCollection load = QueryServiceHelper.query(entryId, "id,projectower,billstatus",
                new QFilter[]{new QFilter("projectower.fbasedataid", "=", currentUserId)});
        List<Object> ids = new ArrayList<>();
        if (load != null) {
            for (int i = 0; i < load.size(); i++) {
                System.out.println(load.get(i).get("billstatus"));
                // Only the primary keys are kept; they feed the "id in" part of the filter below.
                ids.add(ErCommonUtils.getPk(load.get(i).get("id")));
            }
        }
        List<QFilter> qFilters = Lists.newArrayListWithCapacity(8);
        // These bill numbers are excluded, so bills the caller passes in billNos are not offered
        // again.
        List<Object> billNos = (List<Object>) formShowParameter.getCustomParam("billNos");
        if (CollectionUtils.isNotEmpty(billNos)) {
            QFilter qFilter = new QFilter("billno", "not in", billNos);
            qFilters.add(qFilter);
        }
        List<String> billStatus = Lists.newArrayListWithCapacity(2);
        billStatus.add("H");
        billStatus.add("I");
        QFilter filter = new QFilter("creator", "=", currentUserId).or(new QFilter("applier", "=", currentUserId)).or(new QFilter("id", "in", ids)).and("billstatus", "not in", billStatus);
        qFilters.add(filter);
        // As in the conversion plugin, projectower is also read as projectname before the utility
        // processes the result.
        DynamicObjectCollection billData = QueryServiceHelper.query(entryId, "id,billno,bizdate,description,projectower,applier,projectower as  projectname", qFilters.toArray(new QFilter[0]));

        ErStakeHolderChangeBillUtil.dealProjectOwner(billData, entryId);

        return billData;
    }

    /**
     * 按钮点击事件
     *
     * @param evt 参数
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IFormView view = getView();
        IDataModel model = this.getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        IFormView parentView = this.getView().getParentView();
        switch (key) {
            case CONFIRM_BTN:
                // Confirming with nothing selected closes the dialog without touching the parent.
                int[] selectRows = ((EntryGrid) this.getControl(ENTRY_NAME)).getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    view.close();
                    break;
                }
                DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
                // Selected indexes refer to positions in the full entry collection read from the
                // data entity.
                DynamicObjectCollection allData = (DynamicObjectCollection) model.getDataEntity(true).get(ENTRY_NAME);// 获得表体所有数据
                for (int i = 0; i < selectRows.length; i++) {
                    dynamicObjects.add(allData.get(selectRows[i]));
                }
                // 向父页面返回选择的订单信息
                setParentData(dynamicObjects, parentView);
                // The parent's model changes are pushed to the parent page before this dialog
                // closes.
                view.sendFormAction(parentView);
                view.close();
                break;
            case BTN_CANCEL:
                getView().close();
                break;
            default:
                break;
        }
    }

    private void setParentData(DynamicObjectCollection dynamicObjectCollection, IFormView parentView) {
        IDataModel model = parentView.getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 父界面所有分录
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) model.getDataEntity(true).get("changeentryentity");
        // 获得父页面关联订单所在的行号
        Integer currentRowIndex = (Integer) formShowParameter.getCustomParam("currentRowIndex");
        //0 新增 1 修改
        int updateIndex = (Integer) formShowParameter.getCustomParam("update");
        String entryId = formShowParameter.getCustomParam("entryId").toString();
        // 获取当前分录行数据
        DynamicObject currentRow = dynamicObjects.get(currentRowIndex);
        // 向父页面设置数据
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            DynamicObjectCollection datas = ErStakeHolderChangeBillUtil.dealProjectOwner(entryId, dynamicObject.get("id").toString());
            // In modify mode (update 1), or when the current row has no oribillno yet, the
            // selection is written into the current row. Otherwise, for example in add mode with
            // the current row already holding a bill number, each selected bill gets a newly
            // appended row.
            if (Objects.isNull(currentRow.get("oribillno")) || StringUtils.equals("", currentRow.getString("oribillno")) || updateIndex == 1) {
                ErStakeHolderChangeBillUtil.setDataByIndex(model, currentRowIndex, dynamicObject, entryId);
                // stakeholderafter starts as the bill's current owners, or an empty string when it
                // has none.
                model.setValue("stakeholderafter", (datas.size() == 0) ? "" : datas, currentRowIndex);
            } else {
                int newRowIndex = model.createNewEntryRow("changeentryentity");
                ErStakeHolderChangeBillUtil.setDataByIndex(model, newRowIndex, dynamicObject, entryId);
                model.setValue("stakeholderafter", (datas.size() == 0) ? "" : datas, newRowIndex);
            }
        }
    }


}
