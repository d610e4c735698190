/*
 * Checks the log library's URL builder and log level, and runs LogExample end to end. The
 * committed JSON must reach the local server as the decoded Data parameter of a GET to /api/log.
 */
package com.zalrezo.elfin;

import static org.junit.Assert.assertEquals;

import com.orhanobut.logger.LogLevel;
import com.zalrezo.elfin.constant.BuildConfig;
import com.zalrezo.elfin.example.LogExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ElfinTest {

    @Test
    public void getBuilderGivesApiPathOnAuthority() {
        assertEquals("http://127.0.0.1:8080/api/log",
                BuildConfig.getBuilder("127.0.0.1:8080", "log").build().toString());
    }

    @Test
    public void logLevelIsFull() {
        assertEquals(LogLevel.FULL, BuildConfig.getLogLevelByLog());
    }

    @Test
    public void commitSendsJsonAsDataQueryParameter() throws Exception {
        // The & and = inside the JSON show that the value is encoded and decoded back as one
        // parameter.
        String json = "{\"event\":\"open tab\",\"q\":\"a&b=c\"}";
        assertEquals("GET /api/log Data=" + json, LogExample.run(RuntimeEnvironment.getApplication(), "log", json));
    }
}
