/*
 * Fetches the DIDI car-use regulations and merges them into er_trip_carregulation. process
 * authenticates and posts to the regulation endpoint. convert matches each returned item to an
 * existing record by number, or creates a new record. saveInfos writes the resulting list in one
 * save call.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.utils.DiDiTripUtil;

/**
 * 更新滴滴用车制度到 er_trip_carregulation: 按制度编码新增或更新
 */
public class DiDiTripCarRegulationInvoke extends InPutFunctionTemp<JSONArray> {

    @Override
    protected JSONArray process(Map<String, ?> params) {
        // newRequest makes its own token call, so each run sends two HTTP requests; both write
        // into tripSyncLogParam, and the later one overwrites the logged fields.
        JSONObject request = DiDiTripUtil.newRequest(DiDiTripUtil.getBizInfo(), tripSyncLogParam);
        return DiDiTripUtil.post("/river/Regulation/get", request, tripSyncLogParam);
    }

    @Override
    protected Object convert(JSONArray regulations) {
        Map<String, DynamicObject> existed = new HashMap<>();
        // Every existing regulation is loaded with no filter and keyed by number; if two records
        // share a number, the one loaded later replaces the earlier one in the map.
        for (DynamicObject regulation : BusinessDataServiceHelper.load("er_trip_carregulation", "id,number,name,status", null)) {
            existed.put(regulation.getString("number"), regulation);
        }
        List<DynamicObject> regulationList = new ArrayList<>(regulations.size());
        for (int i = 0; i < regulations.size(); i++) {
            JSONObject json = regulations.getJSONObject(i);
            // regulation_id is the match key, so an item whose id is already stored updates that
            // record instead of adding a new one.
            DynamicObject regulation = existed.get(json.getString("regulation_id"));
            if (regulation == null) {
                regulation = BusinessDataServiceHelper.newDynamicObject("er_trip_carregulation");
                regulation.set("number", json.getString("regulation_id"));
            }
            // name and status are overwritten on every run, for both new and matched records;
            // stored records missing from the response are left unchanged.
            regulation.set("name", json.getString("regulation_name"));
            regulation.set("status", json.getString("regulation_status"));
            // If the response repeats an id, the same object is added twice and the last name and
            // status win.
            regulationList.add(regulation);
        }
        return regulationList;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void saveInfos(Object regulationList) {
        // The cast holds because convert returns a List of DynamicObject.
        SaveServiceHelper.save(((List<DynamicObject>) regulationList).toArray(new DynamicObject[0]));
    }

    @Override
    protected Supplier supplier() {
        return Supplier.DIDI;
    }

    @Override
    protected String function() {
        return "carregulation";
    }
}
