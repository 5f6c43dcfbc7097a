/*
 * Form plugin for the loan-bill stop-payment page, where amounts may only be reduced.
 * beforeBindData copies the isstopreim custom parameter into the model; afterBindData then, in
 * stop mode only, caches each expense-entry approved amount and account-entry receive amount keyed
 * by entry primary key, and unlocks the description and those two amount columns. propertyChanged
 * uses that cache to reject increases of expeapproveamount.
 */
package kd.fi.er.formplugin.daily.web.loan;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class ErLoanStopGridEdit extends AbstractFormPlugin {

    /**
     * Loaded lazily by getClientViewProxy and reused for later column calls.
     */
    private IClientViewProxy clientViewProxy = null;

    @Override
    public void beforeBindData(EventObject e) {
        // 获取单据页面传入参数,并设置到Model中
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // This runs before binding so afterBindData and propertyChanged can read the flag from the
        // model.
        this.getModel().setValue("isstopreim", parameter.getCustomParam("isstopreim"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Boolean isStop = (Boolean) this.getModel().getValue("isstopreim");
        // 不是止付打开,直接返回
        if (!isStop) {
            return;
        }
        // 获取页面缓存对象
        IPageCache pageCache = this.getPageCache();
        // 初始化Map(Key:id,value:值),放入缓存
        Map<String, String> preAmounts = new HashMap<String, String>(
                Math.addExact(this.getModel().getEntryRowCount("expenseentryentity"), this.getModel().getEntryRowCount("accountentry")));
        DynamicObjectCollection expEntries = this.getModel().getEntryEntity("expenseentryentity");
        for (DynamicObject entry : expEntries) {
            String key = String.valueOf(entry.getPkValue());
            // Amounts are stored as strings keyed by the entry's primary key; propertyChanged
            // parses them back with new BigDecimal.
            preAmounts.put(key, String.valueOf(entry.getBigDecimal("expeapproveamount")));
        }
        expEntries = this.getModel().getEntryEntity("accountentry");
        for (DynamicObject entry : expEntries) {
            String key = String.valueOf(entry.getPkValue());
            preAmounts.put(key, String.valueOf(entry.getBigDecimal("orireceiveamount")));
        }
        // One map holds both entries' amounts, so a lookup needs only the row's primary key and
        // not the entry name.
        pageCache.put(preAmounts);

        // 解锁字段
        unlockFirst("description", null);
        unlockFirst("expeapproveamount", "expenseentryentity");
        unlockFirst("orireceiveamount", "accountentry");


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        String propDisName = e.getProperty().getDisplayName().getLocaleValue();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the set is examined, with its row index locating the edited
        // entry row.
        Object propValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex(); // 当前修改的是第几行

        switch (propName) {
            case "expeapproveamount":
                // 是否止付
                Boolean isStop = (Boolean) this.getModel().getValue("isstopreim");
                if (!isStop) {
                    return;
                }
                // 金额只允许改小
                IPageCache pageCache = getPageCache();
                // The entry name comes from the changed property's parent, so the row is read from
                // the entry that owns the field.
                DynamicObject entity = this.getModel().getEntryRowEntity(e.getProperty().getParent().getName(), rowIndex);
                // 从缓存取出原单据上的金额
                BigDecimal preAmount = new BigDecimal(pageCache.get(String.valueOf(entity.getPkValue())));
                BigDecimal newAmount = (BigDecimal) propValue;
                // With a cached 1000, entering 1200 gives compareTo > 0 and is reverted to the old
                // value; 800 or 1000 is kept.
                if (newAmount.compareTo(preAmount) > 0) {
                    this.getModel().setValue(propName, oldValue, rowIndex);
                    // 提示新金额不能大于原单金额
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("止付%1$s不能大于原%1$s。", "ErLoanStopGridEdit_1", "fi-er-formplugin"), propDisName));
                }
                break;
            default:
                break;
        }

    }


    private void unlockFirst(String field, String entryKey) {
        // Both branches set property "l" to 0 for the field, at form level or as a grid column
        // property.
        if (StringUtils.isEmpty(entryKey)) {
            Map<String, Object> prop = new HashMap<>(1);
            prop.put("l", 0);
            this.getView().updateControlMetadata(field, prop);
        } else {
            this.getClientViewProxy().invokeControlMethod(entryKey, "setColProp", new Object[]{field, "l", 0});
        }
    }

    private IClientViewProxy getClientViewProxy() {
        // The service is fetched from the view once per plugin instance.
        if (clientViewProxy == null) {
            clientViewProxy = this.getView().getService(IClientViewProxy.class);
        }
        return clientViewProxy;
    }

    /**
     * 重命名列名
     *
     * @param field  字段
     * @param header 修改字段名称
     */
    private void setColumnProperty(String field, String header) {
        Map<String, Object> arg = new HashMap<>();
        arg.put("zh_CN", header);
        Map<String, Object> map = new HashMap<>();
        map.put("header", arg);
        this.getView().updateControlMetadata(field, map);
    }
}
