/*
 * Form plugin for entering a fee standard record. A new record gets its cost company from the
 * create org's accounting org and its currency from the base currency of the create org and cost
 * company. The expense item picker only lists items whose isreimburseamountctl is "3". The
 * dimension panel shows only the fields named by the chosen standard type and makes them required.
 * Changing the type clears all dimension values before the new fields are shown and filled with
 * defaults. Changing the cost company resets the currency and drops an expense item that is not
 * valid for the new company.
 */
package kd.fi.er.formplugin.amount.control;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

/**
 *  费用标准新增表单插件
 */
public class FeeStandardAddPlugin extends AbstractFormPlugin {

    private static final String STARDARDTYPE = "stardardtype";

    private static final String EXPENSEITEM = "expenseitem";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 创建组织条件
        DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
        // Without a create org, neither the cost company nor the currency is filled.
        if (createorg == null) return;
        Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId((Long) createorg.getPkValue(), true);
        // Only forms that actually have a costcompany field get it. The currency is set afterwards
        // because it depends on the cost company.
        if (getModel().getProperty("costcompany")!=null) {
            getModel().setValue("costcompany", accountOrgId);
            changeCurrency();
        }
    }

    /**
     * 添加F7的选中监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit expense = this.getControl(EXPENSEITEM);
        if (expense != null) {
            expense.addBeforeF7SelectListener(new BeforeF7SelectListener(){
                @Override
                public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                    ListShowParameter cardF7Param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // Appended to the picker's existing filters, so only items with code "3"
                    // (fee-standard controlled) can be picked.
                    cardF7Param.getListFilterParameter().getQFilters().add(new QFilter("isreimburseamountctl", "=", "3"));
                }
            });
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 隐藏维度面板中的所有字段
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_standard_dimension", "number", new QFilter[0]);
        List<Object> collect = objectDynamicObjectMap.values().stream().map(it -> it.get("number")).collect(Collectors.toList());
        this.getView().setVisible(false, collect.toArray(new String[collect.size()]));
        this.getView().setVisible(false, new String[]{"fieldsetpanelap"});

        // 如果费用标准类型存在，进行相关控制：显示维度面板；字段必录
        DynamicObject stardardtypeItem = getModel().getDataEntity().getDynamicObject(STARDARDTYPE);
        if (Objects.nonNull(stardardtypeItem)){
            this.dealStardardTypeVisible(stardardtypeItem, false);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change entry is used.
        Object newValue=valueSet[0].getNewValue();
        switch (propName){
            case STARDARDTYPE: // 费用标准类型
                // Clearing comes first so that values from the previous type's dimensions are not
                // left behind in now-hidden fields.
                this.clearValidValue(); // 先清空原来分组维度字段的值
                this.dealStardardTypeVisible((DynamicObject) newValue, true);
                break;
            case "costcompany": // 核算主体
                changeCurrency();
                // Falls through to no further case. A cleared cost company only resets the
                // currency and leaves the expense item alone.
                DynamicObject costcompany = (DynamicObject)e.getChangeSet()[0].getNewValue();
                if (costcompany != null)
                    checkExpenseItemValid((Long)costcompany.getPkValue());
        }
    }

    /**
     * 校验费用项目有效性：费用项目对于核算主体是否有效
     * @param newCostCompanyPk 新的核算主体
     */
    private void checkExpenseItemValid(Long newCostCompanyPk){
        if (newCostCompanyPk == null) return;
        Object expenseitem = this.getModel().getValue(EXPENSEITEM);
        if (expenseitem == null) return;
        // The item counts as valid only if it is found under the base-data scope of the new
        // company; if it is not found, the field is cleared.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", newCostCompanyPk);
        DynamicObject single = BusinessDataServiceHelper.loadSingleFromCache("er_expenseitemedit", "id", new QFilter[]{baseDataFilter, QFilter.of("id = ?", ((DynamicObject) expenseitem).getPkValue())});
        if (single==null)
            this.getModel().setValue(EXPENSEITEM, null);
    }

    private void changeCurrency(){
        // Depends on both createorg and costcompany, so it is recomputed whenever either is set
        // here.
        this.getModel().setValue("currency", BaseCurrencyServiceHelper.getBaseCurrencyId(this.getModel().getValue("createorg"),  this.getModel().getValue("costcompany")));
    }

    /**
     * @description 处理费用标准条件维度的可见性和必录控制
     * @param dynamicObject 费用标准类型的值
     * @param setDefaultValue 是否给维度字段赋默认值
     */
    private void dealStardardTypeVisible(DynamicObject dynamicObject, boolean setDefaultValue){
        // The panel stays hidden when the type is null or has no dimension rows.
        this.getView().setVisible(false, new String[]{"fieldsetpanelap"});
        if (dynamicObject==null) return;
        // 维度字段
        DynamicObjectCollection objectCollection = dynamicObject.getDynamicObjectCollection("dimension");
        if (objectCollection.size()==0) return;
        // The number of each dimension's basedata record is used directly as the field key on this
        // form.
        List<String> dimensionNumber = objectCollection.stream()
                .map(it->  it.getDynamicObject("fbasedataid"))
                .map(it-> it.getString("number"))
                .collect(Collectors.toList());
        // 显示面板
        this.getView().setVisible(true, new String[]{"fieldsetpanelap"});
        // 隐藏没有显示的字段
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_standard_dimension", "number", new QFilter[0]);
        // These are the known dimension numbers that the current type does not use; they are
        // hidden after the current fields are shown.
        List<Object> collect = objectDynamicObjectMap.values().stream().map(it -> it.get("number"))
                .filter(it->!dimensionNumber.contains(it))
                .collect(Collectors.toList());
        // 显示当前字段
        String[] showFields = new String[dimensionNumber.size()];
        dimensionNumber.toArray(showFields);
        this.getView().setVisible(true, showFields);
        this.getView().setVisible(false, collect.toArray(new String[collect.size()]));
        // 设置字段必录
        for(String field: showFields){
            // A dimension with no matching control on the form is skipped rather than failing.
            FieldEdit fieldEdit = this.getControl(field);
            if (fieldEdit != null){
                fieldEdit.setMustInput(true);
            }
        }
        // 字段赋默认值
        if (setDefaultValue) this.setDefaultValue(showFields);
    }

    /**
     * @description 给 {@code fields} 中的字段默认赋值
     * @param fields 维度字段
     */
    private void setDefaultValue(String [] fields ){
        // Default values come from entity metadata; properties that are not a FieldProp are left
        // untouched.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(this.getView().getEntityId());
        for(String field: fields){
            DynamicProperty property = dataEntityType.getProperty(field);
            if (property instanceof FieldProp){
                Object defValue = ((FieldProp)property).getDefValue();
                this.getModel().setValue(field, defValue);
            }
        }
    }

    /**
     * @description 清空所有维度的值
     */
    private void clearValidValue(){
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_standard_dimension", "number", new QFilter[0]);
        Set<String> objectSet = objectDynamicObjectMap.values().stream().map(it -> String.valueOf(it.get("number"))).collect(Collectors.toSet());
        for (String ite: objectSet){
            // Only dimensions that exist as fields on this model are cleared; other dimension
            // numbers are ignored.
            if (this.getModel().getProperty(ite)!=null){
                this.getModel().setValue(ite, null);
            }
        }
    }
}
