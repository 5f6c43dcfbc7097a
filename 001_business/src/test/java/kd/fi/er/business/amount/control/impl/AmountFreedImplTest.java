/*
 * Tests AmountFreedImpl.getHaveFreededAmount(day, orgId, expenseItemId) against an in-memory Store
 * loaded before each test. The fixture has org 2 under org 1, org 3 standalone, an org-1 config
 * for item 50 with one step at day 1 and rate 100, an org-2 config for item 50 with steps at days
 * 10, 20 and 31, and an org-1 default config without entries. Each test opens its own request with
 * a distinct trace id before calling the service.
 */
package kd.fi.er.business.amount.control.impl;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.Store;
import kd.fi.er.business.amount.control.AmountFreedService;

public class AmountFreedImplTest {
    private final AmountFreedService service = new AmountFreedImpl();

    private static void newRequest(String traceId) {
        RequestContext context = new RequestContext();
        context.setTraceId(traceId);
        RequestContext.set(context);
    }

    @Before
    public void loadConfigs() {
        newRequest("load");
        Store.clear();
        Store.loadJson("{\"bos_org\": [{\"id\": 1, \"number\": \"G\"}, {\"id\": 2, \"number\": \"C\", \"parent\": 1}, {\"id\": 3, \"number\": \"X\"}],"
                + " \"er_expenseitemedit\": [{\"id\": 50, \"number\": \"TAXI\"}, {\"id\": 51, \"number\": \"MEAL\"}],"
                + " \"er_amountfreed\": ["
                + "{\"id\": 10, \"enable\": \"1\", \"createorg\": 1, \"createtime\": \"2026-03-01\", \"expenseitem\": [50],"
                + " \"entryentity\": [{\"freedday\": 1, \"freedrate\": 100}]},"
                + "{\"id\": 11, \"enable\": \"1\", \"createorg\": 2, \"createtime\": \"2026-01-01\", \"expenseitem\": [50],"
                + " \"entryentity\": [{\"freedday\": 10, \"freedrate\": 35}, {\"freedday\": 20, \"freedrate\": 60}, {\"freedday\": 31, \"freedrate\": 100}]},"
                + "{\"id\": 12, \"enable\": \"1\", \"createorg\": 1, \"isdefault\": true, \"nextmonthfree\": true}]}");
    }

    @Test
    public void rateFreedByDayOfMonthFromTheOrgsItemConfig() {
        newRequest("t1");
        // Org 2's own config is expected to win over org 1's; the expected ratios match the rate
        // of the last step reached: day 15 passes 10 but not 20, giving 35 as 0.35.
        assertEquals(new BigDecimal("0.35"), service.getHaveFreededAmount(15, 2L, 50L));
        // Day 5 is before the first step at 10, so nothing is released yet; assertEquals uses
        // BigDecimal.equals, so the scale of 2 is part of the expectation.
        assertEquals(new BigDecimal("0.00"), service.getHaveFreededAmount(5, 2L, 50L));
        assertEquals(new BigDecimal("1.00"), service.getHaveFreededAmount(31, 2L, 50L));
        // 同一调用链内复用配置
        Store.clear();
        assertEquals(new BigDecimal("0.60"), service.getHaveFreededAmount(20, 2L, 50L));
    }

    @Test
    public void defaultConfigOrWholeAmountWithoutConfig() {
        newRequest("t2");
        // Item 51 has no item config, and org 2 is expected to get exactly BigDecimal.ZERO;
        // because equals compares scale, 0.00 would fail here.
        assertEquals(BigDecimal.ZERO, service.getHaveFreededAmount(15, 2L, 51L));
        // Org 3 has no parent and no config of its own and expects BigDecimal.ONE with scale 0,
        // unlike the 1.00 on the next line.
        assertEquals(BigDecimal.ONE, service.getHaveFreededAmount(15, 3L, 50L));
        // Org 1 uses its own item-50 config, whose single step at day 1 gives rate 100 as 1.00.
        assertEquals(new BigDecimal("1.00"), service.getHaveFreededAmount(15, 1L, 50L));
    }
}
