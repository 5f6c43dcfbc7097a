/*
 * Base for the sync Daos: generateData calls queue objects in saveDatas, and saveData writes them
 * in one batch. The accounting org is derived from the traveler's department.
 */
package kd.fi.er.business.trip.dao;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErOrgUtils;

/**
 * 商旅同步Dao公共部分: 已有数据、待保存数据、出行人的部门与核算组织
 */
public abstract class AbstractTripDao {
    /**
     * Must be set through setExistData before generateData, which reads it without a null check.
     */
    protected TripExistData existData;
    protected final List<DynamicObject> saveDatas = new ArrayList<>();

    public void setExistData(TripExistData existData) {
        this.existData = existData;
    }

    /**
     * 保存generateData生成或更新的数据
     */
    public void saveData() {
        // distinct drops repeats by equals, so an object queued twice is saved once. The list is
        // cleared only after save returns.
        SaveServiceHelper.save(saveDatas.stream().distinct().toArray(DynamicObject[]::new));
        saveDatas.clear();
    }

    /**
     * @return 人员的部门(首行任职部门)
     */
    protected Object getDept(Long userId) {
        return ErOrgUtils.getUserDept(userId);
    }

    /**
     * 核算组织取出行人部门所属公司(上级组织中首个公司)
     */
    protected void handleAccountOrg(DynamicObject user, DynamicObject target) {
        // The user's primary key must be a Long and the department a DynamicObject, or the casts
        // throw.
        target.set("accountorg", ErOrgUtils.getCompany((DynamicObject) getDept((Long) user.getPkValue())));
    }
}
