// Stand-in for the host platform: the state of a data entity; a bill made by a push is marked so.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean pushChanged;

    public boolean isPushChanged() {
        return pushChanged;
    }

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }
}
