// Stand-in for the host platform: hears clicks on buttons and edits.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}
