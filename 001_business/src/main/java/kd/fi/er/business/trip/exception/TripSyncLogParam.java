/*
 * Carries one sync call's details for the er_tripsynclog entity. traceId, supplier and function
 * are fixed at construction, and the request and response fields are filled in while the call
 * runs.
 */
package kd.fi.er.business.trip.exception;

import kd.fi.er.business.trip.supplier.Supplier;

/**
 * 商旅同步日志: 一次接口调用的请求与响应, 状态 A 成功, B 失败
 */
public class TripSyncLogParam {
    private final String traceId;
    private final Supplier supplier;
    private final String function;
    private String requesturl;
    /**
     * Kept as an Object; TripSyncLogUtils stores its toString text.
     */
    private Object requestdata;
    private String responsedata;
    /**
     * Defaults to "A", so a record never marked otherwise counts as a success.
     * InPutFunctionTemp.execute sets "B" on failure.
     */
    private String status = "A";
    /**
     * On failure, holds the caught exception's message.
     */
    private String message;

    public TripSyncLogParam(String traceId, Supplier supplier, String function) {
        this.traceId = traceId;
        this.supplier = supplier;
        this.function = function;
    }

    public String getTraceId() {
        return traceId;
    }

    public Supplier getSupplier() {
        return supplier;
    }

    public String getFunction() {
        return function;
    }

    public String getRequesturl() {
        return requesturl;
    }

    public void setRequesturl(String requesturl) {
        this.requesturl = requesturl;
    }

    public Object getRequestdata() {
        return requestdata;
    }

    public void setRequestdata(Object requestdata) {
        this.requestdata = requestdata;
    }

    public String getResponsedata() {
        return responsedata;
    }

    public void setResponsedata(String responsedata) {
        this.responsedata = responsedata;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
