// Stand-in for the host platform: the data of a bill form; push takes a drawn bill into it.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    void push(Object dataEntity);
}
