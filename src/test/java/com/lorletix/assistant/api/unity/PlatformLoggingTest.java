/*
 * Checks what the logger fragment's service sends. Each log call becomes one message with its own
 * code and keys, and every message carries the session and both version strings. Calls made before
 * the bind completes, or after a disconnect, still arrive in order. The stub's logger service only
 * records, so platform.received is the whole record.
 */
package com.lorletix.assistant.api.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Message;

import com.lorletix.assistant.api.unity.logging.UnityPlatformLoggerServiceFragment;
import com.lorletix.assistant.api.voicesdk.core.VoiceSDKConnection;
import com.lorletix.assistant.api.voicesdk.logging.PlatformLogger;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PlatformLoggingTest extends UnityHostTest {
    @Test
    public void logCallsReachTheServiceWithTheirKeysSessionAndVersions() {
        PlatformLogger logger =
                UnityPlatformLoggerServiceFragment.createAndAttach(activity, "2.0").getService();
        logger.logInteractionStart("r1", "10:00");
        logger.logInteractionEndSuccess("10:01");
        logger.logInteractionEndFailure("10:02", "no match");
        logger.logInteractionPoint("asr", "10:03");
        logger.logAnnotation("locale", "en");
        idle();
        List<String> logged = new ArrayList<>();
        // The session comes from the first message, and every later message must match it.
        String session = platform.received.get(0).getData().getString("session");
        assertNotNull(session);
        for (Message m : platform.received) {
            Bundle data = m.getData();
            assertEquals(session, data.getString("session"));
            // The client version is the one passed to createAndAttach; the bridge version is
            // fixed.
            assertEquals("2.0", data.getString("clientSDKVersion"));
            assertEquals("platformLogger_v0.0.1", data.getString("coreBridgeSDKVersion"));
            Map<String, Object> keys = new TreeMap<>();
            for (String key : data.keySet()) {
                keys.put(key, data.get(key));
            }
            // Without the three shared keys only each call's own keys remain, and TreeMap sorts
            // them so the string comparison is stable.
            keys.keySet().removeAll(List.of("session", "clientSDKVersion", "coreBridgeSDKVersion"));
            logged.add(m.what + " " + keys);
        }
        // Codes 2001 to 2005 stand for start, success, failure, point and annotation. An
        // annotation joins its key and value with "::", so locale and en become locale::en.
        assertEquals(List.of(
                "2001 {request_id=r1, request_start_time=10:00}",
                "2002 {request_end_time=10:01}",
                "2003 {error_message=no match, request_end_time=10:02}",
                "2004 {interaction_point_time=10:03, log_point=asr}",
                "2005 {log_annotation=locale::en}"), logged);
    }

    @Test
    public void sendsQueueUntilConnectedAndBindAgainAfterADisconnect() {
        PlatformLogger logger =
                UnityPlatformLoggerServiceFragment.createAndAttach(activity, "2.0").getService();
        logger.logInteractionPoint("a", "1");
        logger.logInteractionPoint("b", "2");
        // The bind is requested at creation but is not connected until the looper runs, so a and b
        // are held until then.
        VoiceSDKConnection connection = (VoiceSDKConnection) bound().get(0);
        assertFalse(connection.isConnectedToService());
        idle();
        assertTrue(connection.isConnectedToService());
        logger.logInteractionPoint("c", "3");
        idle();

        // Called directly, as Android would when the service goes away. The next send, d, binds
        // again, and after the idle the connection is back.
        connection.onServiceDisconnected(new ComponentName(VoiceSDKConnection.PACKAGE_NAME, "x"));
        logger.logInteractionPoint("d", "4");
        idle();
        assertTrue(connection.isConnectedToService());
        List<String> points = new ArrayList<>();
        platform.received.forEach(m -> points.add(m.getData().getString("log_point")));
        // Nothing is lost or reordered across queueing and rebinding.
        assertEquals(List.of("a", "b", "c", "d"), points);
    }
}
