/*
 * Hands out service instances, keeping one per requested class in a shared map. For the seven
 * provider-dependent interfaces listed in the static block, each request re-reads the single
 * active invoice-cloud provider record. It maps interface names to implementation class names and
 * instantiates reflectively, so switching provider takes effect on the next call. Any other class
 * is created once with its no-arg constructor and cached for good. All updates run under one lock.
 */
package kd.fi.er.business.invoicecloud.provider.service.factory;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceService;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateExpenseItemEntryService;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateInvoiceEntryService;
import kd.fi.er.business.invoicecloud.provider.service.IAfterProcessExtService;
import kd.fi.er.business.invoicecloud.provider.service.IBeforeCreateExpenseItemEntryService;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForMob;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForPC;

import org.apache.commons.lang3.StringUtils;

public class InvoiceServiceFactory {
    private static Log logger = LogFactory.getLog(InvoiceServiceFactory.class);
    /**
     * Keyed by the requested class; provider-dependent entries are replaced or removed as the
     * configuration changes.
     */
    private static final ConcurrentHashMap<Class<?>, Object> services = new ConcurrentHashMap<>();
    private static Object lock = new Object();
    /**
     * Only filled in the static block; membership decides whether a class is rebuilt from
     * configuration or cached once.
     */
    private static Set<Class<?>> invoiceServiceInterfaces = new HashSet<>(3);

    static {
        invoiceServiceInterfaces.add(CommonInvoiceService.class);
        invoiceServiceInterfaces.add(InvoiceServiceForPC.class);
        invoiceServiceInterfaces.add(InvoiceServiceForMob.class);
        invoiceServiceInterfaces.add(IAfterCreateInvoiceEntryService.class);
        invoiceServiceInterfaces.add(IAfterCreateExpenseItemEntryService.class);
        invoiceServiceInterfaces.add(IAfterProcessExtService.class);
        invoiceServiceInterfaces.add(IBeforeCreateExpenseItemEntryService.class);
    }

    private InvoiceServiceFactory() {
        // Throwing here also blocks creation through reflection, not just through the private
        // access.
        throw new RuntimeException("factory couldn't be instanced...");
    }

    public static <T> T getSingletonService(Class<T> clazz) {
        /**
         * 和业务依赖类 {@link CommonInvoiceService} 相关接口不做缓存
         * 只要发票云服务商发生变更则立即生效
         */
        synchronized (lock) {
            if (invoiceServiceInterfaces.contains(clazz)) {
                try {
                    updateServiceFromConfig(clazz);
                } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                    logger.error(e);
                    // Reflection and class-loading failures surface to callers as KDBizException
                    // carrying the original message.
                    throw new KDBizException(e.getMessage());
                }
            } else {
                try {
                    if (!services.containsKey(clazz)) {
                        services.put(clazz, clazz.newInstance());
                    }
                } catch (InstantiationException | IllegalAccessException e) {
                    logger.error(e);
                    throw new KDBizException(e.getMessage());
                }
            }
        }

        // The read happens after the lock is released. For a provider interface the active
        // provider does not configure, the entry was just removed, so this returns null.
        return (T) services.get(clazz);
    }

    public static void clearInvoiceServiceBean() {
        synchronized (lock) {
            // Removes only the provider-dependent entries; other cached services survive.
            invoiceServiceInterfaces.forEach(inter -> services.remove(inter));
        }
    }

    private static <T> void updateServiceFromConfig(Class<T> clazz) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        QFilter qFilter = QFilter.of("enable=? and status=?", new Object[]{"1", "C"});
        Map<Object, DynamicObject> serviceDOFromCache = BusinessDataServiceHelper.loadFromCache("er_invoicecloudprovider", new QFilter[]{qFilter});

        // Exactly one matching provider must exist. Zero or several end in the RuntimeException
        // below, whose message carries the count (0 when the result is null).
        if (serviceDOFromCache != null && serviceDOFromCache.size() == 1) {
            DynamicObject serviceDO = serviceDOFromCache.values().iterator().next();
            DynamicObjectCollection serviceEntrys = serviceDO.getDynamicObjectCollection("invoiceserviceentry");
            // Collectors.toMap throws IllegalStateException if two entries share a servicename, so
            // each interface may appear once per provider.
            Map<String, String> serviceMap = serviceEntrys.stream().collect(Collectors.toMap(serviceEntry -> {
                return serviceEntry.getString("servicename");
            }, serviceEntry -> {
                return serviceEntry.getString("serviceclass");
            }));

            // 新服务商未配置的接口不再使用原服务商的实现
            invoiceServiceInterfaces.stream().filter(inter -> !serviceMap.containsKey(inter.getName())).forEach(services::remove);

            for(Map.Entry<String, String> entry : serviceMap.entrySet()) {
                Class<?> serviceInterfaceClass = Class.forName(entry.getKey());

                // A cached instance is reused only if its class name equals the configured one.
                // Example: cache holds class A for CommonInvoiceService, config now says B, names
                // differ, so B is instantiated and replaces A.
                if(!(services.containsKey(serviceInterfaceClass) && StringUtils.equals(services.get(serviceInterfaceClass).getClass().getName(), entry.getValue()))) {
                    String implClassName = entry.getValue();
                    // With an empty implementation name the map entry is left as it is.
                    if(StringUtils.isNotEmpty(implClassName)) {
                        services.put(Class.forName(entry.getKey()), Class.forName(implClassName).newInstance());
                    }
                }
            }
        } else {
            throw new RuntimeException(String.format(ResManager.loadKDString("可用的发票云服务商有且只能有一个，当前服务商数量：%s", "InvoiceServiceFactory_2", "fi-er-business", new Object[0]), serviceDOFromCache == null ? 0 : serviceDOFromCache.size()));
        }
    }
}
