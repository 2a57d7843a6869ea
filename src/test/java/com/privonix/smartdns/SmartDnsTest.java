/*
 * Tests host resolution through NetUtils and SmartDns against servers that start once for the
 * class, with HttpDnsStandIn.TABLE deciding what the HTTP-DNS servers answer. Every test's DNS
 * state and table entry are cleared after it runs.
 */
package com.privonix.smartdns;

import static org.junit.Assert.assertEquals;

import com.zalsaza.bs2.util.NetUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import stubs.HttpDnsStandIn;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SmartDnsTest {

    /** Known to the HTTP-DNS stand-in only, not to the hosts file. */
    private static final String PROBE = "probe.dl.store.example";

    @BeforeClass
    public static void startServers() throws Exception {
        StubServer.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServer.stop();
    }

    @After
    public void tearDown() {
        // closeDns and the removal of PROBE keep an answer cached by one test from reaching the
        // next.
        NetUtils.closeDns();
        HttpDnsStandIn.TABLE.remove(PROBE);
    }

    @Test
    public void resolvesThroughHttpDnsKeepsTheAnswerAndFallsBackToTheSystemResolver() {
        HttpDnsStandIn.TABLE.put(PROBE, Collections.singletonList("127.0.0.2"));
        NetUtils.initDns();
        assertEquals("127.0.0.2", NetUtils.getIpByDnsURL("http://" + PROBE + "/x"));

        HttpDnsStandIn.TABLE.put(PROBE, Collections.singletonList("127.0.0.3"));
        assertEquals("127.0.0.2", NetUtils.getIpByDnsURL("http://" + PROBE + "/x"));

        // In the hosts file only.
        assertEquals("127.0.0.1", NetUtils.getIpByDnsURL("http://stats.example/beacon"));
    }

    @Test
    public void serversPastTheCapAreAskedLater() {
        String[] defaults = SmartDns.DEFAULT_HTTP_DNS_ADDR;
        // Puts down.httpdns.example before the first default server, so the lookup below must go
        // past it; the finally restores the static array for other tests.
        SmartDns.DEFAULT_HTTP_DNS_ADDR = new String[] {"down.httpdns.example", defaults[0]};
        try {
            // The array is restored right after this call and before the lookup, so the test
            // relies on the servers being taken from it during this call.
            SmartDns.setDefaultHttpDnsAddr(true);
        } finally {
            SmartDns.DEFAULT_HTTP_DNS_ADDR = defaults;
        }
        HttpDnsStandIn.TABLE.put(PROBE, Collections.singletonList("127.0.0.2"));

        // With the arguments 3000 and 1, the answer must still come from defaults[0], which now
        // stands second.
        SmartDns.DNS_RES res = SmartDns.getByName(PROBE, 3000, 1);

        assertEquals(Collections.singletonList("127.0.0.2"), res.IPList);
    }
}
