/*
 * Reads the company detail from the DIDI API and writes its company_id into the form model passed
 * under the params key model.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.utils.DiDiTripUtil;

/**
 * 获取滴滴企业ID, 写入业务信息界面(参数 model)的 reservedfield1
 */
public class DiDiTripGetCompanyIdInvoke extends InPutFunctionTemp<JSONObject> {
    /**
     * Set only in process and read in saveInfos, so saveInfos on the same instance needs process
     * to have run first.
     */
    private IDataModel model;

    @Override
    protected JSONObject process(Map<String, ?> params) {
        // The model must come through params; a missing entry leaves this field null.
        model = (IDataModel) params.get("model");
        JSONObject request = DiDiTripUtil.newRequest(DiDiTripUtil.getBizInfo(), tripSyncLogParam);
        return DiDiTripUtil.post("/river/Company/detail", request, tripSyncLogParam);
    }

    @Override
    protected Object convert(JSONObject data) {
        // A response without company_id yields null, which saveInfos then writes into the field.
        return data.getString("company_id");
    }

    @Override
    protected void saveInfos(Object companyId) {
        model.setValue("reservedfield1", companyId);
    }

    @Override
    protected Supplier supplier() {
        return Supplier.DIDI;
    }

    @Override
    protected String function() {
        return "companyid";
    }
}
