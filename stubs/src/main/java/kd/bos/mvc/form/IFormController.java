// Stand-in for the host platform: the controller of a form; loadData reads its record again.
package kd.bos.mvc.form;

public interface IFormController {
    void loadData();
}
