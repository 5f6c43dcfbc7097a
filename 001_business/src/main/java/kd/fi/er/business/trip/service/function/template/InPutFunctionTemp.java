/*
 * execute builds a fresh log record on every call, so subclasses record the request and response
 * on tripSyncLogParam inside process. A successful run writes no log here; only failures reach
 * TripSyncLogUtils.
 */
package kd.fi.er.business.trip.service.function.template;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.supplier.Supplier;

/**
 * 商旅集成-从供应商取数的功能模板: 请求(process), 转换(convert), 保存(saveInfos); 失败时记录同步日志
 */
public abstract class InPutFunctionTemp<T> {

    /**
     * 本次调用的同步日志, process 中记录请求与响应
     */
    protected TripSyncLogParam tripSyncLogParam;

    /**
     * Empty by default, so execute without arguments or setParams passes an empty map.
     */
    private Map<String, ?> params = new HashMap<>();

    public void setParams(Map<String, ?> params) {
        this.params = params;
    }

    /**
     * 执行功能; 传入一个Map时以其为参数, 否则用 setParams 的参数
     */
    @SuppressWarnings("unchecked")
    public Object execute(Object... args) {
        // Only the first argument is checked. A Map there replaces the stored params and stays in
        // place for later calls.
        if (args.length > 0 && args[0] instanceof Map) {
            params = (Map<String, ?>) args[0];
        }
        // The trace id comes from RequestContext.get().
        tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(), function());
        try {
            // convert receives process's result, and saveInfos receives the converted value, which
            // execute also returns.
            Object infos = convert(process(params));
            saveInfos(infos);
            return infos;
        } catch (TripException | RuntimeException e) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(e.getMessage());
            TripSyncLogUtils.saveErrorLog(Collections.singletonList(tripSyncLogParam));
            // The new KDBizException carries only the message, so callers see the text but not the
            // original exception.
            throw new KDBizException(e.getMessage());
        }
    }

    protected abstract T process(Map<String, ?> params);

    protected abstract Object convert(T data);

    protected abstract void saveInfos(Object infos) throws TripException;

    /**
     * 供应商
     */
    protected abstract Supplier supplier();

    /**
     * 功能, 记入同步日志
     */
    protected abstract String function();
}
