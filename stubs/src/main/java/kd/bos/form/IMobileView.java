// Stand-in for the host platform: the view of a mobile form.
package kd.bos.form;

public interface IMobileView extends IFormView {
}
