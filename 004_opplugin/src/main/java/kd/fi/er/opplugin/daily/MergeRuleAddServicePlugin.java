/*
 * Validates merge rule records on save. Each record must have a number, and its number, name and
 * bill type must not match any other stored er_mergerulecfg record. Records are checked one by
 * one, and checking stops at the first failure, so each record gets at most one error.
 */
package kd.fi.er.opplugin.daily;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 *合并规则Op插件
 */
public class MergeRuleAddServicePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.addAll(billEntityType.getAllFields().keySet());

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new RuleSaveValidate());
    }


    /**
     * 保存校验
     */
    static class RuleSaveValidate extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                String number = dataEntity.getString("number");
                String billtype = dataEntity.getString("billtype");
                String name = dataEntity.getString("name");
                // A missing number is reported on its own and skips the duplicate queries, because
                // the first of them matches on the number.
                if(StringUtils.isEmpty(number)){
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("\"编码\"不能为空。", "MergeRuleAddServicePlugin_0", "fi-er-opplugin", new Object[0]));
                    continue;
                }
                QFilter fieldFilter = new QFilter("number", "=", number);

                // Excludes the record itself by primary key, so that re-saving an existing rule
                // does not count as a duplicate of itself; the same filter is reused for all three
                // queries.
                QFilter pkIdFilter=new QFilter("id", "!=", dataEntity.getPkValue());
                DynamicObjectCollection er_mergerulecfgs = QueryServiceHelper.query("er_mergerulecfg", "number,billtype", new QFilter[]{fieldFilter,pkIdFilter});
                // Only the row count is used, and the selected columns are never read. The checks
                // run in the order number, then name, then bill type, so a record that clashes on
                // both name and bill type reports only the name.
                if(er_mergerulecfgs.size()>0){
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("\"编码\"已经存在，不允许重复。", "MergeRuleAddServicePlugin_1", "fi-er-opplugin", new Object[0]));
                    continue;
                }
                fieldFilter = new QFilter("name", "=", name);
                er_mergerulecfgs = QueryServiceHelper.query("er_mergerulecfg", "number,billtype", new QFilter[]{fieldFilter,pkIdFilter});
                if(er_mergerulecfgs.size()>0){
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("\"名称\"已经存在，不允许重复。", "MergeRuleAddServicePlugin_3", "fi-er-opplugin", new Object[0]));
                    continue;
                }
                fieldFilter = new QFilter("billtype", "=", billtype);
                er_mergerulecfgs = QueryServiceHelper.query("er_mergerulecfg", "number,billtype", new QFilter[]{fieldFilter,pkIdFilter});
                if(er_mergerulecfgs.size()>0){
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("\"单据类型\"已经存在，不允许重复。", "MergeRuleAddServicePlugin_2", "fi-er-opplugin", new Object[0]));
                    continue;
                }
            }
        }
    }



}
