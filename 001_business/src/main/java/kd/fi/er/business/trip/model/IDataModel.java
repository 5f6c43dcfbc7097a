package kd.fi.er.business.trip.model;

/**
 * 商旅同步数据模型, 由同步的Dao生成业务数据
 */
public interface IDataModel {
}
