// Stand-in for the host platform: a list of an entity's records, with the plug-ins of the entity's
// "list" metadata and the rows the user selects. Its operations run on the selected bills; a push
// operation converts them into the bills of its target by its rule and shows those bills.
package kd.bos.mvc.list;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.FormView;
import kd.bos.host.Metadata;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class ListView extends FormView implements IListView {
    private final String entityTypeId;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private ListView(ListShowParameter parameter) {
        super(parameter, parameter.getBillFormId());
        this.entityTypeId = parameter.getBillFormId();
    }

    /** Opens the list of the parameter's bill entity: registerListener, beforeBindData, afterBindData. */
    public static ListView open(ListShowParameter parameter) {
        ListView view = new ListView(parameter);
        view.attachPlugIns();
        view.bind();
        return view;
    }

    public static ListView open(String entityTypeId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityTypeId);
        return open(parameter);
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    @Override
    protected JSONObject getMeta() {
        JSONObject list = Metadata.file(entityTypeId).getJSONObject("list");
        return list == null ? new JSONObject() : list;
    }

    @Override
    public String getEntityId() {
        return entityTypeId;
    }

    @Override
    protected Object[] getOperationTargets() {
        return selectedRows.getPrimaryKeyValues();
    }

    @Override
    protected OperationResult execute(String operationKey) {
        JSONObject op = Metadata.operation(entityTypeId, operationKey);
        if (op == null || !"push".equals(op.getString("type"))) {
            return super.execute(operationKey);
        }
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(entityTypeId);
        args.setTargetEntityNumber(op.getString("target"));
        args.setRuleId(op.getString("rule"));
        args.getSelectedRows().addAll(selectedRows);
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        for (DynamicObject target : result.getTargets()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(args.getTargetEntityNumber());
            parameter.setPkId(target.getPkValue());
            showForm(parameter);
        }
        return result;
    }

    /** The records the list shows: those of its entity that pass the list's filters. */
    public DynamicObject[] getRecords() {
        ListShowParameter parameter = (ListShowParameter) getFormShowParameter();
        return BusinessDataServiceHelper.load(entityTypeId, "id",
                parameter.getListFilterParameter().getQFilters().toArray(new QFilter[0]));
    }

    /** The user selects rows by the pks of shown records; an entry row is given as {pk, entry row pk}. */
    public void select(Object... pks) {
        selectedRows.clear();
        DynamicObject[] records = getRecords();
        for (Object pk : pks) {
            Object[] keys = pk instanceof Object[] ? (Object[]) pk : new Object[]{pk};
            DynamicObject record = null;
            for (DynamicObject shown : records) {
                if (String.valueOf(shown.getPkValue()).equals(String.valueOf(keys[0]))) {
                    record = shown;
                }
            }
            if (record == null) {
                throw new IllegalArgumentException("The list of " + entityTypeId + " shows no record " + keys[0]);
            }
            ListSelectedRow row = new ListSelectedRow(record.getPkValue());
            row.setBillStatus(record.getDynamicObjectType().getProperty("billstatus") == null ? null : record.getString("billstatus"));
            row.setEntryPrimaryKeyValue(keys.length > 1 ? keys[1] : null);
            selectedRows.add(row);
        }
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }
}
