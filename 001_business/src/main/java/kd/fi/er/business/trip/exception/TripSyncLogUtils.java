/*
 * Turns sync log records into er_tripsynclog objects and saves them in one batch.
 */
package kd.fi.er.business.trip.exception;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 商旅同步日志保存
 */
public class TripSyncLogUtils {

    /**
     * 保存同步失败的日志
     */
    public static void saveErrorLog(List<TripSyncLogParam> logParams) {
        // The array matches the list size, so an empty list leads to a save of an empty array.
        DynamicObject[] logs = new DynamicObject[logParams.size()];
        for (int i = 0; i < logs.length; i++) {
            TripSyncLogParam param = logParams.get(i);
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("er_tripsynclog");
            log.set("traceid", param.getTraceId());
            // A null supplier stores a null server; otherwise the supplier's value is stored.
            log.set("server", param.getSupplier() == null ? null : param.getSupplier().getValue());
            log.set("function", param.getFunction());
            log.set("requesturl", param.getRequesturl());
            // Request data is stored as its toString text, and null stays null.
            log.set("requestdata", param.getRequestdata() == null ? null : param.getRequestdata().toString());
            log.set("responsedata", param.getResponsedata());
            log.set("status", param.getStatus());
            log.set("message", param.getMessage());
            // The time is taken when the log is written, not when the call ran.
            log.set("createtime", new Date());
            logs[i] = log;
        }
        SaveServiceHelper.save(logs);
    }
}
