// Stand-in for the host platform: a click on a toolbar or menu item.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ItemClickEvent extends EventObject {
    private final String itemKey;
    private String operationKey;

    public ItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    /** A click on an item that invokes an operation. */
    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        this(source, itemKey);
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
