/*
 * Collects the users of the given departments, sends them in one batch to the DIDI member sync
 * endpoint, and records each returned member id against the internal user id. process fills
 * userIdByNumber and orgIds, which convert and saveInfos read later, so all three must run on the
 * same instance. These fields are never cleared, so a second process call keeps the earlier users
 * and skips any user already sent.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.utils.DiDiTripUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 按组织同步人员到滴滴企业版: 参数 orgList 中每个组织id对应其上次同步时间, 只同步此后修改过的人员(无时间时全部);
 * 保存人员与滴滴员工id的映射, 并把业务信息中这些组织的同步时间更新为本次时间
 */
public class DiDiTripUserInvoke extends InPutFunctionTemp<JSONArray> {
    /**
     * Maps user number to primary key; the return value of put also serves as the duplicate check.
     */
    private final Map<String, Long> userIdByNumber = new HashMap<>();
    /**
     * Holds every org passed in, including orgs with no matching users, so their stamps are still
     * updated.
     */
    private final Set<Long> orgIds = new HashSet<>();

    @Override
    @SuppressWarnings("unchecked")
    protected JSONArray process(Map<String, ?> params) {
        JSONArray members = new JSONArray();
        // orgList is a list of maps, so one call can carry several maps with several orgs each.
        for (Map<Long, Date> orgMap : (List<Map<Long, Date>>) params.get("orgList")) {
            for (Map.Entry<Long, Date> org : orgMap.entrySet()) {
                orgIds.add(org.getKey());
                // Matches users whose department entry points at this org; a null date leaves the
                // filter without a time bound, so all of that org's users are taken.
                QFilter filter = new QFilter("entryentity.dpt", "=", org.getKey());
                if (org.getValue() != null) {
                    filter.and(new QFilter("modifytime", ">=", org.getValue()));
                }
                for (DynamicObject user : BusinessDataServiceHelper.load("bos_user", "id,number,name,phone", new QFilter[]{filter})) {
                    // put returns null only for a number not seen before, so a user in two listed
                    // orgs is sent once; for example, numbers A, B, A give two members.
                    if (userIdByNumber.put(user.getString("number"), (Long) user.getPkValue()) == null) {
                        JSONObject member = new JSONObject();
                        member.put("employee_number", user.getString("number"));
                        member.put("realname", user.getString("name"));
                        member.put("phone", user.getString("phone"));
                        members.add(member);
                    }
                }
            }
        }
        // With nothing to send, the API is not called and an empty array is returned, which
        // convert maps to an empty list.
        if (members.isEmpty()) {
            return members;
        }
        JSONObject request = DiDiTripUtil.newRequest(DiDiTripUtil.getBizInfo(), tripSyncLogParam);
        request.put("members", members);
        return DiDiTripUtil.post("/river/Member/sync", request, tripSyncLogParam);
    }

    @Override
    protected Object convert(JSONArray members) {
        List<TripSyncDataMappingModel> mappingList = new ArrayList<>(members.size());
        for (int i = 0; i < members.size(); i++) {
            JSONObject member = members.getJSONObject(i);
            TripSyncDataMappingModel mapping = new TripSyncDataMappingModel();
            mapping.setServer(Supplier.DIDI.name());
            mapping.setDatatype(TripSyncDataMappingUtil.USER);
            // Each mapping gets its own creation time.
            mapping.setCreatetime(new Date());
            mapping.setNumber(member.getString("employee_number"));
            // The internal id is looked up by the number the API echoes back; a number that was
            // never sent gives a null inner id.
            mapping.setInnerdataid(userIdByNumber.get(member.getString("employee_number")));
            mapping.setOutdataid(member.getString("member_id"));
            mappingList.add(mapping);
        }
        return mappingList;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void saveInfos(Object mappingList) {
        TripSyncDataMappingUtil.saveTripSyncDataMapping((List<TripSyncDataMappingModel>) mappingList);
        DynamicObject bizInfo = DiDiTripUtil.getBizInfo();
        Date now = new Date();
        // getBizInfo reloads the record, so the stamps are written onto fresh data; rows are
        // matched by org primary key against orgIds.
        for (DynamicObject row : bizInfo.getDynamicObjectCollection("entryentity")) {
            if (orgIds.contains(ErCommonUtils.getPk(row.get("org")))) {
                // The stamp is the save time, not the time the users were queried.
                row.set("lastsyncstamp", now);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{bizInfo});
    }

    @Override
    protected Supplier supplier() {
        return Supplier.DIDI;
    }

    @Override
    protected String function() {
        return "user";
    }
}
