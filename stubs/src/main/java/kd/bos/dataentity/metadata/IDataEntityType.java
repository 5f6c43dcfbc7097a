// Stand-in for the host platform: the type of a data entity or entry row.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    /** The type that holds this entry's rows; null for a main entity. */
    IDataEntityType getParent();
}
