// Stand-in for the host platform: hears that the F7 list of a basedata field is about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
