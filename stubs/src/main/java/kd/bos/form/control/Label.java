// Stand-in for the host platform: a label control; its text is what the user sees.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public Label(String key) {
        super(key);
    }

    public void setText(String text) {
        this.text = text;
    }

    /** Driver side: the text the label shows. */
    public String getText() {
        return text;
    }
}
