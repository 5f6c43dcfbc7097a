/*
 * A single shared entry point that looks up an implementation class name in ErStdConfig by service
 * key and invokes the named method on a fresh instance through reflection.
 */
package kd.fi.er.business.expand;

import java.lang.reflect.Method;

import kd.fi.er.business.utils.ErStdConfig;

/**
 * 费用扩展服务入口: 扩展服务在标准配置中按服务标识登记实现类, 未登记时不执行
 */
public class ErExpandServiceFacade {

    private static final ErExpandServiceFacade INSTANCE = new ErExpandServiceFacade();

    public static ErExpandServiceFacade get() {
        return INSTANCE;
    }

    /**
     * 调用扩展服务的方法
     *
     * @param serviceKey 服务标识
     * @param methodName 方法名
     * @param args       参数
     * @param types      参数类型
     * @return 方法返回值, 未登记扩展时为null
     */
    public Object invokeExtService(String serviceKey, String methodName, Object[] args, Class<?>[] types) {
        String className = ErStdConfig.get(serviceKey);
        // With no class registered the call is skipped and null is returned, which callers cannot
        // tell apart from a method that returned null.
        if (className == null || className.isEmpty()) {
            return null;
        }
        try {
            Class<?> clazz = Class.forName(className);
            Method method = clazz.getMethod(methodName, types);
            // Each call creates a new instance through the no-argument constructor; any reflective
            // failure is wrapped in IllegalStateException naming the service key.
            return method.invoke(clazz.getDeclaredConstructor().newInstance(), args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("扩展服务调用失败: " + serviceKey, e);
        }
    }
}
