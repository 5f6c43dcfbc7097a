// Stand-in for the host platform: runs an operation of an entity as the host does. The operation's
// plug-ins, validators and the bill status it sets (audit, for instance) come from the metadata; the
// events run in the host's order, validator errors stop the operation, the data entities are saved
// inside the transaction, and an exception from a plug-in fails the operation with its message (a
// failed transaction is rolled back).
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Metadata;
import kd.bos.host.Store;

/**
 * The option argument is ignored, and the fields that plug-ins add in onPreparePropertys load
 * nothing extra, because bills come whole from the store; the host platform reads its operate
 * options and loads only the prepared fields.
 */
public class OperationServiceHelper {
    /** Runs the operation on bills given by pk or as data entities. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject op = Metadata.operation(entityNumber, operationKey);
        if (op == null) {
            result.setMessage("The entity " + entityNumber + " has no operation " + operationKey);
            return result;
        }
        MainEntityType type = Metadata.type(entityNumber);
        DynamicObject[] bills = new DynamicObject[dataEntities.length];
        for (int i = 0; i < bills.length; i++) {
            bills[i] = dataEntities[i] instanceof DynamicObject ? (DynamicObject) dataEntities[i] : Store.record(type, dataEntities[i]);
        }
        Map<String, Object> operateMeta = new HashMap<>(op);
        operateMeta.put("key", operationKey);
        try {
            List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
            for (Object name : list(op, "plugins")) {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Metadata.create(name.toString());
                plugIn.setContext(type, operateMeta);
                plugIns.add(plugIn);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs(new ArrayList<>());
            plugIns.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
            for (Object name : list(op, "validators")) {
                addValidators.addValidator((AbstractValidator) Metadata.create(name.toString()));
            }
            plugIns.forEach(p -> p.onAddValidators(addValidators));
            ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.length];
            for (int i = 0; i < bills.length; i++) {
                extended[i] = new ExtendedDataEntity(bills[i]);
            }
            for (AbstractValidator validator : addValidators.getValidators()) {
                validator.setContext(entityNumber, operationKey, extended, result.getValidateResult());
                validator.validate();
            }
            if (result.getValidateResult().hasErrors()) {
                result.setMessage(result.getValidateResult().getMessage());
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, bills);
            plugIns.forEach(p -> p.beforeExecuteOperationTransaction(before));
            Object snapshot = Store.snapshot();
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, bills);
                plugIns.forEach(p -> p.beginOperationTransaction(begin));
                String billStatus = op.getString("billstatus");
                if (billStatus != null) {
                    for (DynamicObject bill : bills) {
                        bill.set("billstatus", billStatus);
                    }
                }
                SaveServiceHelper.save(bills);
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, bills);
                plugIns.forEach(p -> p.endOperationTransaction(end));
            } catch (RuntimeException e) {
                // Only the store is restored here; the host platform also calls each plug-in's
                // rollbackOperation when the transaction fails.
                Store.restore(snapshot);
                throw e;
            }
            AfterOperationArgs after = new AfterOperationArgs(operationKey, bills);
            plugIns.forEach(p -> p.afterExecuteOperationTransaction(after));
        } catch (RuntimeException e) {
            result.setMessage(e.getMessage());
            return result;
        }
        result.setSuccess(true);
        return result;
    }

    private static JSONArray list(JSONObject op, String key) {
        return op.getJSONArray(key) == null ? new JSONArray() : op.getJSONArray(key);
    }
}
