package com.soltador.common.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import feedbackserver.FeedbackServer;

/**
 * The feedback upload through the task's own URL and client. The JVM resolves the code's host to
 * this machine through stubs/feedbackserver/hosts and trusts the stand-in's certificate (the pom's
 * surefire argLine), where the stand-in server answers on port 443.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FeedbackTaskTest {

    @Test
    public void feedbackReachesTheServerAndTheTaskReturnsItsStatus() throws Exception {
        FeedbackServer server = FeedbackServer.start(443, "stubs/feedbackserver/server.p12", "feedback".toCharArray());
        try {
            assertEquals(Integer.valueOf(200), send("The laser was easy to set up"));
            assertEquals(Integer.valueOf(200), send("Please add a dark theme"));
            assertEquals(Arrays.asList("The laser was easy to set up", "Please add a dark theme"), server.received());
        } finally {
            server.stop();
        }
        // The server is down: the task returns null
        assertNull(send("Nobody hears this"));
    }

    private static Integer send(String text) throws Exception {
        return new Api.FeebackTask().execute(text).get(20, TimeUnit.SECONDS);
    }
}
