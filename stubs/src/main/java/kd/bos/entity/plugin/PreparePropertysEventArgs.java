// Stand-in for the host platform: the fields an operation plug-in asks to load (this stand-in loads whole records).
package kd.bos.entity.plugin;

import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys;

    public PreparePropertysEventArgs(List<String> fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
