/*
 * Checks AbstractService.RetryPolicy on VolleyErrors carrying a given HTTP status. retry rethrows
 * a 4xx error unchanged without counting it, counts one retry for a 503, and throws on the next
 * error after that one retry. defaultRetry counts even a 404.
 */
package com.obvatia.android.services;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RetryPolicyTest {

    /**
     * An error whose NetworkResponse has the given status, an empty body, no headers and
     * notModified false.
     */
    private static VolleyError errorWithStatus(int status) {
        return new VolleyError(new NetworkResponse(status, new byte[0], Collections.<String, String>emptyMap(), false));
    }

    @Test
    public void clientErrorsAreNotRetriedWhileServerErrorsAndTimeoutsAre() throws VolleyError {
        AbstractService.RetryPolicy policy = new AbstractService.RetryPolicy();
        for (int status : new int[]{400, 404, 499}) {
            VolleyError error = errorWithStatus(status);
            try {
                // Must throw the very error it got, which assertSame checks below.
                policy.retry(error);
                fail("a " + status + " must not be retried");
            } catch (VolleyError thrown) {
                assertSame(error, thrown);
            }
        }
        // The rejected client errors left the retry count at zero.
        assertEquals(0, policy.getCurrentRetryCount());

        policy.retry(errorWithStatus(503));
        assertEquals(1, policy.getCurrentRetryCount());
        try {
            // An error with no response, after one counted retry, must be thrown.
            policy.retry(new VolleyError());
            fail("one retry only");
        } catch (VolleyError expected) {
        }
    }

    @Test
    public void defaultRetryRetriesClientErrorsToo() throws VolleyError {
        AbstractService.RetryPolicy policy = new AbstractService.RetryPolicy(1000);
        // retry rethrows a 404 at once, but defaultRetry counts it as a retry.
        policy.defaultRetry(errorWithStatus(404));
        assertEquals(1, policy.getCurrentRetryCount());
    }
}
