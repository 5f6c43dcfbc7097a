// Stand-in for the host platform: opens a form with the plug-ins of its metadata, runs their life cycle
// and records what a user would see (notifications, control updates, client calls).
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView implements IFormView, IPageCache, IClientViewProxy {
    private final FormShowParameter parameter;
    private final DataModel model;
    private final List<AbstractFormPlugin> plugIns = new ArrayList<>();
    private final Map<String, String> pageCache = new HashMap<>();
    /** What the user was shown, in order. */
    public final List<String> notifications = new ArrayList<>();
    /** Control metadata updates: control key, then the properties. */
    public final List<Object[]> controlUpdates = new ArrayList<>();
    /** Calls to client controls: control key, method, arguments. */
    public final List<Object[]> clientCalls = new ArrayList<>();

    private FormView(FormShowParameter parameter, MainEntityType type) {
        this.parameter = parameter;
        this.model = new DataModel(type, this);
    }

    /** Opens a form: a bill parameter with a pk loads that record, otherwise a new one is created. */
    public static FormView open(FormShowParameter parameter) {
        String formId = parameter.getFormId();
        FormView view = new FormView(parameter, Metadata.type(formId));
        for (String name : Metadata.list(formId, "plugins")) {
            AbstractFormPlugin plugIn = (AbstractFormPlugin) Metadata.create(name);
            plugIn.setView(view);
            view.plugIns.add(plugIn);
        }
        view.plugIns.forEach(p -> p.registerListener(new EventObject(view)));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        EventObject event = new EventObject(view.model);
        if (pk != null) {
            DynamicObject bill = Store.record(view.model.getDataEntity().getDynamicObjectType(), pk);
            if (bill == null) {
                throw new IllegalArgumentException("No " + formId + " record " + pk);
            }
            view.model.setDataEntity(bill);
            view.plugIns.forEach(p -> p.afterLoadData(event));
        } else {
            view.plugIns.forEach(p -> p.afterCreateNewData(event));
        }
        view.plugIns.forEach(p -> p.beforeBindData(event));
        view.plugIns.forEach(p -> p.afterBindData(event));
        return view;
    }

    List<AbstractFormPlugin> getPlugIns() {
        return plugIns;
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return this;
    }

    @Override
    public String get(String key) {
        return pageCache.get(key);
    }

    @Override
    public void put(String key, String value) {
        pageCache.put(key, value);
    }

    @Override
    public void put(Map<String, String> values) {
        pageCache.putAll(values);
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.isInstance(this) ? serviceClass.cast(this) : null;
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        clientCalls.add(new Object[]{key, methodName, args});
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> props) {
        controlUpdates.add(new Object[]{key, props});
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
    }
}
