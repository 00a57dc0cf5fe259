/*
 * Drives the voice command fragment's service the way Unity does, with a recording listener
 * wrapped in UnityIVCListenerBinding. It checks the callbacks, the service's state at each one,
 * and what each request message carries. The stub answers an activate with the whole
 * listening-and-response sequence built from the heard text. It answers a text request with only
 * the response part, and a deactivate with a stop and, if asked, an abort. Each recorded call ends
 * in three letters: A for isActive, R for isRequestActive and M for isMicActive, or a dash where
 * false.
 */
package com.lorletix.assistant.api.unity;

import static com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCContract.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Message;

import com.lorletix.assistant.api.unity.immersivevoicecommands.UnityIVCListenerBinding;
import com.lorletix.assistant.api.unity.immersivevoicecommands.UnityIVCServiceFragment;
import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCEventsListener;
import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCSDK;
import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.WitRuntimeConfiguration;
import com.lorletix.assistant.service.voicesdk.AssistantPlatformStub;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

public class VoiceCommandsTest extends UnityHostTest {
    /**
     * The state supplier reads this field at callback time, so it reports whichever service was
     * built last.
     */
    private IVCSDK sdk;

    /** As Unity does it: the fragment's service, Unity's listener wrapped in the binding. */
    private IVCSDK unity(String clientSDKVersion, String clientName) {
        return unity(null, clientSDKVersion, clientName);
    }

    /**
     * A null tag uses the default-tag overload; any other tag attaches a separate fragment.
     */
    private IVCSDK unity(String tag, String clientSDKVersion, String clientName) {
        sdk = (tag == null
                ? UnityIVCServiceFragment.createAndAttach(activity, clientSDKVersion)
                : UnityIVCServiceFragment.createAndAttach(activity, tag, clientSDKVersion))
                .getService();
        sdk.setListener(new UnityIVCListenerBinding(recorder(IVCEventsListener.class,
                () -> (sdk.isActive() ? "A" : "-") + (sdk.isRequestActive() ? "R" : "-")
                        + (sdk.isMicActive() ? "M" : "-"))));
        WitRuntimeConfiguration config = new WitRuntimeConfiguration();
        config.clientName = clientName;
        // Set before any request, so every message sent carries the client name.
        sdk.setRuntimeConfig(config);
        return sdk;
    }

    @Test
    public void voiceCommandRequestReachesUnityThroughTheBinding() {
        platform.heard = "lights on";
        unity("44.0", "wit-unity").activate();
        idle();
        // No "options" key appears, because JSONObject.put with a null value removes the key and
        // activate() passed no options.
        String json = "{\"text\":\"lights on\",\"is_final\":%s,\"client\":\"wit-unity\"}";
        // Worked from "lights on": 6 letters gives level 0.6 and 2 letters gives 0.2. The wake
        // threshold is hit once, after the first word. Two words times 0.4 gives a duration of
        // 0.8. Stop reason 1 is the inactivity stop. M drops at the stop, and R is set during
        // PROCESSING. The completion still shows AR- because the stub sends IDLE only after it.
        List<String> expected = List.of(
                "onRequestCreated ---",
                "onStartListening A-M",
                "onMicLevelChanged[0.6] A-M",
                "onMicDataSent A-M",
                "onPartialTranscription[lights] A-M",
                "onMinimumWakeThresholdHit A-M",
                "onMicLevelChanged[0.2] A-M",
                "onMicDataSent A-M",
                "onPartialTranscription[lights on] A-M",
                "onFullTranscription[lights on] A-M",
                "onStoppedListening[1] A--",
                "onAudioDurationTrackerFinished[T, 0.8] A--",
                "onPartialResponse[" + String.format(json, false) + "] AR-",
                "onResponse[" + String.format(json, true) + "] AR-",
                "onRequestCompleted AR-");
        // The tracker's finish time is the wall clock.
        assertEquals(expected, calls.stream()
                .map(c -> c.replaceAll("\\[\\d{10,}", "[T")).collect(Collectors.toList()));
        // The stub's closing IDLE state leaves the service inactive.
        assertFalse(sdk.isActive());

        sdk.activate("{\"a\":1}");
        sdk.activateImmediately();
        sdk.activateImmediately("{\"b\":2}");
        idle();
        // The loop also reads the first activate. Options are null unless passed, immediately is
        // true only for activateImmediately, and every message carries the client name.
        String sent = "";
        for (Message m : platform.received) {
            Bundle data = m.getData();
            sent += data.getString(EXTRA_OPTIONS) + "/" + data.getBoolean(EXTRA_IMMEDIATELY) + "/"
                    + data.getBundle(EXTRA_CONFIG).getString("clientName") + " ";
        }
        assertEquals("null/false/wit-unity {\"a\":1}/false/wit-unity null/true/wit-unity "
                + "{\"b\":2}/true/wit-unity ", sent);
    }

    @Test
    public void textRequestIsAnsweredInOnResponse() {
        // The two-argument activate sends the text and options as MSG_SEND_MESSAGE. The options
        // travel as a string, so they appear escaped inside the response JSON.
        unity("1.0", "my-app").activate("turn it off", "{\"a\":1}");
        idle();
        assertEquals(MSG_SEND_MESSAGE, lastReceived().what);
        assertTrue(calls.contains("onResponse[{\"text\":\"turn it off\",\"is_final\":true,"
                + "\"options\":\"{\\\"a\\\":1}\",\"client\":\"my-app\"}] AR-"));
    }

    @Test
    public void deactivateStopsAndAbortAlsoAborts() {
        // Even with nothing active, a deactivate gets a stop with reason 3 and no abort.
        unity("1.0", "my-app").deactivate();
        idle();
        assertEquals(List.of("onStoppedListening[3] ---"), calls);
        calls.clear();
        sdk.deactivateAndAbortRequest();
        idle();
        // The aborting variant adds onAborted after the stop and sets EXTRA_ABORT on its message.
        assertEquals(List.of("onStoppedListening[3] ---", "onAborted ---"), calls);
        assertTrue(lastReceived().getData().getBoolean(EXTRA_ABORT));
    }

    @Test
    public void unavailableServiceAndServiceErrorsReachTheListener() {
        shadowOf(app).declareComponentUnbindable(
                AssistantPlatformStub.component(AssistantPlatformStub.IVC));
        unity("1.0", "my-app");
        idle();
        // A failed bind is reported as ServiceBindFailed, yet isSupported stays true.
        assertEquals(List.of("onServiceNotAvailable[ServiceBindFailed, Could not bind to service.] ---"),
                calls);
        assertTrue(sdk.isSupported());

        calls.clear();
        // When bindService throws, the exception's simple name and message are reported and
        // isSupported becomes false. The new tag gives a second fragment.
        shadowOf(app).setThrowInBindService(new SecurityException("not allowed"));
        unity("Unity:IVC2", "1.0", "my-app");
        idle();
        assertEquals(List.of("onServiceNotAvailable[SecurityException, not allowed] ---"), calls);
        assertFalse(sdk.isSupported());
    }

    @Test
    public void serviceErrorReachesOnErrorWithItsJson() {
        platform.heard = "";
        unity("1.0", "my-app").activate();
        idle();
        // With nothing heard, the stub answers with request-created and then error code 1 with a
        // code, message and JSON. It sends no state change, so every call shows ---.
        assertEquals(List.of("onRequestCreated ---", "onError[NO_SPEECH, Nothing was heard, "
                + "{\"error\":\"NO_SPEECH\",\"is_final\":false,\"client\":\"my-app\"}] ---"), calls);
    }

    @Test
    public void partialResponsesNeedAnotherClientOrWitUnity44() {
        // Columns are client name, client SDK version, and whether partial responses are expected.
        // The tag is built from the whole case, so each case gets its own fragment.
        String[][] cases = {
            {"wit-unity", "43.9", "false"},
            {"wit-unity", "44.0", "true"},
            {"my-app", "1.0", "true"},
            {"wit-unity", "44", "false"}};  // no major version to read: partials stay off
        for (String[] c : cases) {
            calls.clear();
            unity("Unity:" + String.join(",", c), c[1], c[0]).activate("hi", null);
            idle();
            assertEquals(String.join(" ", c), Boolean.parseBoolean(c[2]),
                    calls.stream().anyMatch(call -> call.startsWith("onPartialResponse")));
        }
    }
}
