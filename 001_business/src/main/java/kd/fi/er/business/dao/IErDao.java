package kd.fi.er.business.dao;

import kd.bos.orm.query.QFilter;

/**
 * 费用单据数据访问
 */
public interface IErDao {
    /**
     * 将符合条件的单据的字段更新为指定值并保存
     */
    void update(String fieldKey, Object value, QFilter filter);
}
