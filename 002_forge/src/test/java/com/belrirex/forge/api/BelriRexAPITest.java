/*
 * Tests BelriRexAPI's retry, error and unreachable handling against WebServices. Each test counts
 * the requests a call causes as the difference in apiRequestCount. Queued failNextApi answers are
 * served to the next API requests.
 */
package com.belrirex.forge.api;

import com.belrirex.stub.webservice.WebServices;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/** BelriRexAPI against the web-service stand-in (api.belrirex.com through the test JVM's hosts file and trust store). */
class BelriRexAPITest {

    private static final String KEY = "belrirex-test-key";

    @BeforeAll
    static void startWebServices() {
        WebServices.start();
    }

    @Test
    void serverErrorsAreRetriedWithBackoffUpToMaxAttempts() throws Exception {
        AtomicInteger lookups = new AtomicInteger();
        // Per the assertion message, the first retry waits 200 ms and the second 200 × 10 = 2000
        // capped at 600. That makes at least 800 ms in all, and the 2000 ms bound leaves room for
        // the requests.
        BelriRexAPI api = new BelriRexAPI(KEY, 2000, 2000, 3, 200, 600, 10.0, lookups::incrementAndGet);
        WebServices.failNextApi(503, "{\"error\":\"maintenance\"}");
        WebServices.failNextApi(500, "");
        int before = WebServices.apiRequestCount();
        long start = System.currentTimeMillis();
        IPCheckResult result = api.checkIP("5.180.10.7").get();
        long waited = System.currentTimeMillis() - start;
        assertTrue(waited >= 800 && waited < 2000, "waits 200 ms, then min(2000, 600) ms: " + waited);
        assertEquals(3, WebServices.apiRequestCount() - before);
        assertTrue(result.isVPN());
        assertEquals("NL", result.getCountryCode());

        for (int i = 0; i < 3; i++) {
            WebServices.failNextApi(502, "");
        }
        before = WebServices.apiRequestCount();
        assertNull(api.checkIP("5.180.10.7").get());
        assertEquals(3, WebServices.apiRequestCount() - before, "no more than maxAttempts requests");
        // Two lookups ran, the successful one and the exhausted one, so the callback counted 2
        // although six requests were made.
        assertEquals(2, lookups.get(), "the lookup callback runs once per lookup, not per attempt");
        api.shutdown();
    }

    @Test
    void refusedKeyErrorAnswersAndUnreadableJsonGiveNullWithoutRetry() throws Exception {
        BelriRexAPI refused = new BelriRexAPI("not-a-key");
        int before = WebServices.apiRequestCount();
        assertNull(refused.checkIP("1.1.1.1").get());
        assertNull(refused.getStatistics().get());
        assertFalse(refused.validateApiKey().get());
        // checkIP, getStatistics and validateApiKey each made one request, so three in all,
        // showing that a 403 gets no retry.
        assertEquals(3, WebServices.apiRequestCount() - before, "a 403 is not retried");
        BelriRexAPI.Health health = refused.checkHealth().get();
        assertTrue(health.isReachable());
        assertFalse(health.isApiKeyValid());
        assertEquals(403, health.getHttpStatusCode());
        refused.shutdown();

        BelriRexAPI api = new BelriRexAPI(KEY);
        // A 200 whose body holds an error, is not JSON, or is a JSON array yields null. The next
        // getStatistics, served normally, returns the plan.
        WebServices.failNextApi(200, "{\"error\":\"quota exceeded\"}");
        assertNull(api.checkIP("1.1.1.1").get());
        WebServices.failNextApi(200, "<html>Bad gateway</html>");
        assertNull(api.checkIP("1.1.1.1").get());
        WebServices.failNextApi(200, "[]");
        assertNull(api.getStatistics().get());
        assertEquals("Pro", api.getStatistics().get().get("plan"));
        api.shutdown();
    }

    @Test
    void unreachableApiGivesNullAndAnUnreachableHealth() throws Exception {
        // Short timeouts and backoff keep the unreachable lookup fast, and a null callback is
        // accepted.
        BelriRexAPI api = new BelriRexAPI(KEY, 500, 500, 2, 10, 10, 2.0, null);
        WebServices.stop();
        try {
            assertNull(api.checkIP("1.1.1.1").get());
            BelriRexAPI.Health health = api.checkHealth().get();
            assertFalse(health.isReachable());
            assertNotNull(health.getErrorMessage());
        } finally {
            // Restarted in finally so later tests in the class find WebServices running.
            WebServices.start();
            api.shutdown();
        }
    }
}
