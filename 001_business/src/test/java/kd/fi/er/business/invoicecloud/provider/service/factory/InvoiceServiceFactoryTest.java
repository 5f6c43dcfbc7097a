/*
 * Checks that the invoice service factory keeps one instance per requested class, returns null
 * once a different provider becomes the enabled one, and refuses a provider table with more than
 * one enabled provider. Each test starts with an emptied factory cache and a store reloaded from
 * the provider resource file, so instances cached in one test never reach the next.
 */
package kd.fi.er.business.invoicecloud.provider.service.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.Store;
import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceService;
import kd.fi.er.business.invoicecloud.provider.service.impl.CommonInvoiceServiceImpl;

public class InvoiceServiceFactoryTest {
    @Before
    public void loadProvider() {
        // The factory cache is cleared first; otherwise a service built in an earlier test could
        // be returned whatever provider data is loaded next.
        InvoiceServiceFactory.clearInvoiceServiceBean();
        Store.clear();
        Store.loadResource("data/er_invoicecloudprovider.json");
    }

    @Test
    public void givesOneInstancePerConfiguredClass() {
        CommonInvoiceService service = InvoiceServiceFactory.getSingletonService(CommonInvoiceService.class);

        assertTrue(service instanceof CommonInvoiceServiceImpl);
        assertSame(service, InvoiceServiceFactory.getSingletonService(CommonInvoiceService.class));
        // A class with no configured implementation, such as StringBuilder, is still expected to
        // come back as one shared instance on repeated calls.
        assertSame(InvoiceServiceFactory.getSingletonService(StringBuilder.class), InvoiceServiceFactory.getSingletonService(StringBuilder.class));
    }

    @Test
    public void aNewProviderThatListsNoImplementationReplacesTheOldOne() {
        InvoiceServiceFactory.getSingletonService(CommonInvoiceService.class);
        // Provider 1 is rewritten as disabled and provider 2 becomes the only enabled one; because
        // provider 2 lists no implementation, the factory is expected to return null rather than
        // the instance cached by the call above.
        Store.loadJson("{\"er_invoicecloudprovider\": [{\"id\": 1, \"enable\": false, \"status\": \"C\"},"
                + " {\"id\": 2, \"enable\": true, \"status\": \"C\"}]}");

        assertNull(InvoiceServiceFactory.getSingletonService(CommonInvoiceService.class));
    }

    @Test
    public void moreThanOneEnabledProviderIsRefused() {
        // A second enabled provider is added beside the one from the resource file, which gives
        // the count of 2 in the expected message.
        Store.loadJson("{\"er_invoicecloudprovider\": [{\"id\": 2, \"enable\": true, \"status\": \"C\"}]}");
        try {
            InvoiceServiceFactory.getSingletonService(CommonInvoiceService.class);
        } catch (RuntimeException e) {
            assertEquals("可用的发票云服务商有且只能有一个，当前服务商数量：2", e.getMessage());
            return;
        }
        // Reached only when no exception was thrown.
        throw new AssertionError("two providers accepted");
    }
}
