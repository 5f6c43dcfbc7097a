// Stand-in for the host platform: opens a form with the plug-ins of its metadata, runs their life cycle
// and records what a user would see (notifications, control updates, client calls, forms shown, URLs
// opened); the driver delivers the user's actions (item clicks, operations, closing a child form, edits
// and added rows, after which the client callbacks the plug-ins queued come back), each a request for
// which the plug-ins register their listeners anew, and opens copies.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.IFormController;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView, IPageCache, IClientViewProxy, IFormController {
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
    /** Forms shown to the user, in order. */
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    /** URLs opened for the user, in order. */
    public final List<String> openedUrls = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    /** Messages of the confirm boxes shown, in order. */
    public final List<String> confirms = new ArrayList<>();
    private ConfirmCallBackListener confirmListener;
    /** The form that showed each form parameter, so that the form opened with it knows its parent. */
    private static final Map<FormShowParameter, FormView> SHOWN_BY = java.util.Collections.synchronizedMap(new WeakHashMap<>());
    private FormView parentView;
    /** Fields and controls shown (true) or hidden (false) by the plug-ins. */
    public final Map<String, Boolean> visible = new HashMap<>();
    /** The operations invoked on this form, in order. */
    public final List<String> operations = new ArrayList<>();
    private Object returnData;
    private final List<String> clientCallBacks = new ArrayList<>();
    private LocaleString formTitle;
    private boolean closed;

    /** A view over a record of an entity (a list: over none), shown from the form that showed its parameter, or from none. */
    protected FormView(FormShowParameter parameter, String entityId) {
        this.parameter = parameter;
        this.model = new DataModel(Metadata.type(entityId), this);
        this.parentView = SHOWN_BY.get(parameter);
    }

    /** Creates the plug-ins the form's metadata names; they hear preOpenForm and register their listeners. */
    protected void attachPlugIns() {
        JSONObject node = getMeta();
        if (node.getJSONArray("plugins") != null) {
            for (String name : node.getJSONArray("plugins").toJavaList(String.class)) {
                AbstractFormPlugin plugIn = (AbstractFormPlugin) Metadata.create(name);
                plugIn.setView(this);
                plugIns.add(plugIn);
            }
        }
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        plugIns.forEach(p -> p.preOpenForm(preOpen));
        beginRequest();
    }

    /**
     * Opens a form: a bill parameter with a pk loads that record, otherwise a new one is created; a
     * list parameter opens a list.
     */
    public static FormView open(FormShowParameter parameter) {
        if (parameter instanceof ListShowParameter) {
            return ListView.open((ListShowParameter) parameter);
        }
        FormView view = create(parameter);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            view.load(pk);
        } else {
            view.setDefaults(parameter.getFormId());
            EventObject event = new EventObject(view.model);
            view.plugIns.forEach(p -> p.afterCreateNewData(event));
            view.bind();
        }
        view.endRequest();
        return view;
    }

    /**
     * New data gets the default values of its form's metadata ("defaults", also those of the entity
     * it extends): "currentuser" is the current user, "currentusercompany" the company of the user's
     * department; other values are taken as they are.
     */
    private void setDefaults(String formId) {
        JSONObject meta = Metadata.file(formId);
        if (meta.getString("extends") != null) {
            setDefaults(meta.getString("extends"));
        }
        JSONObject defaults = meta.getJSONObject("defaults");
        if (defaults == null) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        for (String key : defaults.keySet()) {
            Object value = defaults.get(key);
            model.getDataEntity().set(key, "currentuser".equals(value) ? userId : "currentusercompany".equals(value) ? companyOf(userId) : value);
        }
    }

    private static Object companyOf(long userId) {
        DynamicObject user = Store.loadRef("bos_user", userId);
        for (DynamicObject row : user == null ? List.<DynamicObject>of() : user.getDynamicObjectCollection("entryentity")) {
            for (DynamicObject org = row.getDynamicObject("dpt"); org != null; org = org.getDynamicObject("parent")) {
                if (org.getBoolean("iscompany")) {
                    return org.getPkValue();
                }
            }
        }
        return null;
    }

    /** Opens a new bill copied from a stored one (its ids cleared): the plug-ins hear afterCopyData. */
    public static FormView copy(FormShowParameter parameter, Object sourcePk) {
        FormView view = create(parameter);
        DynamicObject copy = Store.record(view.model.getDataEntity().getDynamicObjectType(), sourcePk);
        clearIds(copy);
        view.model.setDataEntity(copy);
        EventObject event = new EventObject(view.model);
        view.plugIns.forEach(p -> p.afterCopyData(event));
        view.bind();
        view.endRequest();
        return view;
    }

    private static void clearIds(DynamicObject obj) {
        obj.setPkValue(0L);
        for (DynamicProperty entry : obj.getDynamicObjectType().getEntries()) {
            obj.getDynamicObjectCollection(entry.getName()).forEach(FormView::clearIds);
        }
    }

    private static FormView create(FormShowParameter parameter) {
        ThreadCache.clear();
        FormView view = new FormView(parameter, parameter.getFormId());
        view.attachPlugIns();
        return view;
    }

    /**
     * A request of the user begins: the host creates the plug-ins anew for it, so they register their
     * listeners again, on controls whose listeners of the last request are gone.
     */
    private void beginRequest() {
        for (Control control : controls.values()) {
            if (control instanceof EntryGrid) {
                ((EntryGrid) control).getHyperLinkClickListeners().clear();
            } else if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).getBeforeF7SelectListeners().clear();
            }
        }
        plugIns.forEach(p -> p.registerListener(new EventObject(this)));
    }

    /**
     * A request of the user ends: the client echoes the callbacks queued during it, each in a request
     * of its own; the per-request cache is cleared between requests.
     */
    private void endRequest() {
        ThreadCache.clear();
        while (!clientCallBacks.isEmpty()) {
            ClientCallBackEvent event = new ClientCallBackEvent(this, clientCallBacks.remove(0));
            plugIns.forEach(p -> p.clientCallBack(event));
            ThreadCache.clear();
        }
    }

    /** The user edits a field (of an entry row), which focuses that row. */
    public void edit(String key, Object value, int row) {
        beginRequest();
        focusRowOf(key, row);
        model.setValue(key, value, row);
        endRequest();
    }

    /** Focuses the row of the entry that holds the field; a header field has no row. */
    private void focusRowOf(String key, int row) {
        DynamicProperty entry = model.getDataEntityType().findEntryOf(key);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry.getName(), row);
        }
    }

    /** The user adds a row at the end of an entry, which focuses it; its index. */
    public int addRow(String entryKey) {
        beginRequest();
        int row = model.createNewEntryRow(entryKey);
        model.setEntryCurrentRowIndex(entryKey, row);
        endRequest();
        return row;
    }

    private void load(Object pk) {
        DynamicObject bill = Store.record(model.getDataEntity().getDynamicObjectType(), pk);
        if (bill == null) {
            throw new IllegalArgumentException("No " + parameter.getFormId() + " record " + pk);
        }
        model.setDataEntity(bill);
        EventObject event = new EventObject(model);
        plugIns.forEach(p -> p.afterLoadData(event));
        bind();
    }

    /** The plug-ins hear beforeBindData, then afterBindData. */
    protected void bind() {
        EventObject event = new EventObject(model);
        plugIns.forEach(p -> p.beforeBindData(event));
        plugIns.forEach(p -> p.afterBindData(event));
    }

    /** Reads the form's record again from the store, as the host's controller does. */
    @Override
    public void loadData() {
        load(model.getDataEntity().getPkValue());
    }

    /**
     * The user clicks a toolbar or menu item: every plug-in hears beforeItemClick, then itemClick
     * unless one cancelled; an item that the form's metadata binds to an operation ("items") then
     * invokes it.
     */
    public void itemClick(String itemKey) {
        beginRequest();
        JSONObject items = getMeta().getJSONObject("items");
        String operationKey = items == null ? null : items.getString(itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        plugIns.forEach(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent click = new ItemClickEvent(this, itemKey, operationKey);
        plugIns.forEach(p -> p.itemClick(click));
        if (operationKey != null) {
            invokeOperation(operationKey);
        }
    }

    /** The metadata node that names the form's plug-ins and toolbar items. */
    protected JSONObject getMeta() {
        return Metadata.file(parameter.getFormId());
    }

    /** The bills an operation of the form runs on. */
    protected Object[] getOperationTargets() {
        return new Object[]{model.getDataEntity()};
    }

    /**
     * The user invokes an operation of the form: beforeDoOperation (a plug-in may cancel), then the
     * operation on the form's record; its failure message is shown; then afterDoOperation with the
     * result. An operation that the entity's metadata does not name (refresh, draw) is the form's own
     * and succeeds without a service call. Null when cancelled.
     */
    @Override
    public OperationResult invokeOperation(String operationKey) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operationKey));
        plugIns.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        operations.add(operationKey);
        OperationResult result = execute(operationKey);
        if (result.isSuccess()) {
            model.setDataChanged(false);
        } else {
            notifications.add(result.getMessage());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, operationKey, result);
        plugIns.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    /** Runs an operation of the form's entity on the form's bills. */
    protected OperationResult execute(String operationKey) {
        if (Metadata.operation(getEntityId(), operationKey) == null) {
            OperationResult result = new OperationResult();
            result.setSuccess(true);
            return result;
        }
        return OperationServiceHelper.executeOperate(operationKey, getEntityId(), getOperationTargets(), OperateOption.create());
    }

    /** What the form hands its parent when it closes (the user's choice). */
    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    /** Closes the form; the form that showed it hears closedCallBack with the returned data. */
    @Override
    public void close() {
        closed = true;
        if (parentView != null) {
            parentView.closeChild(parameter, returnData);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** Driver side: what the form handed its parent, or null. */
    public Object getReturnData() {
        return returnData;
    }

    /** The client sends the form a custom event. */
    public void customEvent(String key, String eventName, String eventArgs) {
        beginRequest();
        CustomEventArgs event = new CustomEventArgs(this, key, eventName, eventArgs);
        plugIns.forEach(p -> p.customEvent(event));
    }

    /** The user closes a child form that this form showed, with its return data. */
    public void closeChild(FormShowParameter child, Object returnData) {
        beginRequest();
        CloseCallBack callBack = child.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugIn().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /**
     * The control of a key: a control the form's metadata names under "controls" (kind "combo": the
     * edit of a combo field, "label" or "attachmentpanel"), the grid of an entry (a sub-entry too), the
     * edit of a basedata or other field; null when the form has none. One instance per key.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key.toLowerCase(Locale.ROOT), k -> {
            JSONObject kinds = Metadata.file(parameter.getFormId()).getJSONObject("controls");
            String kind = kinds == null ? null : kinds.getString(key);
            if ("attachmentpanel".equals(kind)) {
                return new AttachmentPanel(key, this);
            }
            if ("label".equals(kind)) {
                return new Label(key);
            }
            if (kind != null) {
                return "combo".equals(kind) ? new ComboEdit(key) : new Control(key);
            }
            IDataEntityProperty prop = model.getProperty(key);
            if (!(prop instanceof DynamicProperty)) {
                return null;
            }
            DynamicProperty.Kind fieldKind = ((DynamicProperty) prop).getKind();
            return fieldKind == DynamicProperty.Kind.ENTRY ? new EntryGrid(key, model)
                    : fieldKind == DynamicProperty.Kind.BASEDATA ? new BasedataEdit(key, this)
                    : fieldKind == DynamicProperty.Kind.TEXT ? new TextEdit(key) : new FieldEdit(key);
        });
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public void showForm(FormShowParameter formShowParameter) {
        shownForms.add(formShowParameter);
        SHOWN_BY.put(formShowParameter, this);
    }

    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(message);
    }

    protected List<AbstractFormPlugin> getPlugIns() {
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

    /** A message box: the message is shown; the listener would hear the user's answer. */
    @Override
    public void showMessage(String message, MessageTypes messageType, ConfirmCallBackListener callBack) {
        notifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public FormView getParentView() {
        return parentView;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener) {
        confirms.add(message);
        confirmListener = listener;
    }

    /** The user answers the last confirm box shown. */
    public void answerConfirm(MessageBoxResult result) {
        beginRequest();
        confirmListener.getPlugIn().confirmCallBack(new MessageBoxClosedEvent(this, confirmListener.getCallBackId(), result));
    }

    /** Shows a control's value again; the stand-in has no screen, the model holds what is shown. */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void addClientCallBack(String name) {
        clientCallBacks.add(name);
    }

    /** Shows a cell again; as updateView(key). */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateView(String key, int row, int parentRow) {
    }

    @Override
    public void remove(String key) {
        pageCache.remove(key);
    }

    @Override
    public void setVisible(Boolean visibleOrNot, String... keys) {
        for (String key : keys) {
            visible.put(key, visibleOrNot);
        }
    }

    /** The user clicks a control (a button, or the button of an edit): every plug-in hears click. */
    public void click(String key) {
        beginRequest();
        EventObject event = new EventObject(getControl(key));
        plugIns.forEach(p -> p.click(event));
    }

    /** The stand-in has no client: the other form's model already holds the changes. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** The page of the form: one per view. */
    @Override
    public String getPageId() {
        return Integer.toHexString(System.identityHashCode(this));
    }

    @Override
    public void updateView() {
    }

    /** The user clicks a hyperlink cell of an entry grid: the grid's listeners hear it. */
    public void hyperLinkClick(String entryKey, String fieldName, int row) {
        beginRequest();
        EntryGrid grid = getControl(entryKey);
        HyperLinkClickEvent event = new HyperLinkClickEvent(grid, fieldName, row);
        grid.getHyperLinkClickListeners().forEach(l -> l.hyperLinkClick(event));
    }

    /**
     * The user opens the F7 list of a basedata field (in a row, whose cell click focuses that row
     * first): the records it lists after the plug-ins filtered it.
     */
    public List<DynamicObject> openF7(String fieldKey, int row) {
        focusRowOf(fieldKey, row);
        beginRequest();
        BasedataEdit edit = getControl(fieldKey);
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(((DynamicProperty) model.getProperty(fieldKey)).getRefEntity());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, row, list, model.getProperty(fieldKey));
        edit.getBeforeF7SelectListeners().forEach(l -> l.beforeF7Select(event));
        QFilter[] filters = list.getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        return Arrays.asList(BusinessDataServiceHelper.load(list.getBillFormId(), "id", filters));
    }

    @Override
    public void setFormTitle(LocaleString title) {
        formTitle = title;
    }

    /** Driver side: the title the form shows, or null when the plug-ins did not set one. */
    public LocaleString getFormTitle() {
        return formTitle;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }
}
