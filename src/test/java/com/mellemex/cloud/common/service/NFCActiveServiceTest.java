/*
 * Starts NFCActiveService through ServiceHost and checks the broadcast it sends for search and for
 * register. Cloud's refusals come back as the error message, while a closed server or a missing
 * ACTIVE_CODE each give their own message. Each test delivers one intent and waits up to ten
 * seconds for the one result broadcast.
 */
package com.mellemex.cloud.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static stubs.ServiceHost.intent;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Cloud;
import stubs.ServiceHost;

@RunWith(RobolectricTestRunner.class)
public class NFCActiveServiceTest {
    ServiceHost host = new ServiceHost();
    Cloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud(0);
        host.listen();
    }

    @After
    public void tearDown() {
        host.destroy();
        cloud.close();
    }

    void assertRefused(String result, String message, Intent broadcast) {
        // The default of true makes an absent result extra fail the check, so the service must set
        // it to false explicitly.
        assertFalse(broadcast.getBooleanExtra(result, true));
        assertEquals(message, broadcast.getStringExtra("ERROR_MESSAGE"));
    }

    @Test
    public void searchIsRefusedWithTheLicenceServersDescription() throws Exception {
        host.deliver(intent("NFC_SEARCH"));
        assertRefused("NFC_SEARCH_RESULT", Cloud.SEARCH_REFUSED, host.await(10000));
    }

    @Test
    public void searchWithoutAServerFailsOnTheNetwork() throws Exception {
        // Closing Cloud before delivery leaves nothing to answer the licence request.
        cloud.close();
        host.deliver(intent("NFC_SEARCH"));
        assertRefused("NFC_SEARCH_RESULT", "验证失败,请确认网络连接是否正常", host.await(10000));
    }

    @Test
    public void registerIsRefusedWithTheLicenceServersDescription() throws Exception {
        host.deliver(intent("NFC_REGISTER", "ACTIVE_CODE=8A3F-20C1"));
        assertRefused("NFC_REGISTER_RESULT", Cloud.REGISTER_REFUSED, host.await(10000));
    }

    @Test
    public void registerWithoutAnActiveCodeFails() throws Exception {
        host.deliver(intent("NFC_REGISTER"));
        assertRefused("NFC_REGISTER_RESULT", "缺少ACTIVE_CODE", host.await(10000));
    }
}
