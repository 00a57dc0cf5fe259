/*
 * Drives the dictation fragment's service against the stub and checks both the listener callbacks
 * and the message codes the stub received. Each test begins with start(), which sets what the stub
 * hears and attaches a recording listener that adds no state. Nothing comes back until idle() runs
 * the main looper, so the order of the start, idle and assert calls matters. The client sends 3009
 * and 3001 to open a session and 3002 and 3010 to close it. The stub replies with codes 3004 to
 * 3008.
 */
package com.lorletix.assistant.api.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Message;

import com.lorletix.assistant.api.unity.dictation.UnityDictationServiceFragment;
import com.lorletix.assistant.api.voicesdk.core.VoiceSDKConnection;
import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationConfiguration;
import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationListener;
import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationSDK;
import com.lorletix.assistant.service.voicesdk.AssistantPlatformStub;

import org.junit.Test;

import java.util.List;

public class DictationTest extends UnityHostTest {
    private PlatformDictationSDK start(String heard) {
        platform.heard = heard;
        PlatformDictationSDK sdk =
                UnityDictationServiceFragment.createAndAttach(activity, "1.0").getService();
        // A null state supplier means each recorded call is only its name and arguments.
        sdk.setListener(recorder(PlatformDictationListener.class, null));
        return sdk;
    }

    @Test
    public void sessionRunsFromStartToStop() {
        PlatformDictationSDK sdk = start("open the red door");
        sdk.startDictation();
        // The request counts as active as soon as startDictation returns, before any message is
        // delivered.
        assertTrue(sdk.isRequestActive());
        idle();
        assertEquals(List.of(3009, 3001), received());
        // isActive follows the stub's state replies: true after LISTENING, false after the
        // INACTIVE sent on stop. The levels asserted below are word length times ten, capped at
        // 100: open gives 40, the and red give 30, door gives 40.
        assertTrue(sdk.isActive());
        // 40, 30, 30, 40: the repeated level is not reported.
        assertEquals(List.of(
                "onStart[ID]",
                "onMicAudioLevel[ID, 40]",
                "onPartialTranscription[ID, open]",
                "onMicAudioLevel[ID, 30]",
                "onPartialTranscription[ID, open the]",
                "onPartialTranscription[ID, open the red]",
                "onMicAudioLevel[ID, 40]",
                "onPartialTranscription[ID, open the red door]",
                "onFinalTranscription[ID, open the red door]"), calls);

        // Cleared so that the next check sees only what stop produces.
        calls.clear();
        sdk.stopDictation();
        idle();
        assertEquals(List.of("onStopped[ID]"), calls);
        // Stop adds 3002 and then 3010 after the two messages of the start.
        assertEquals(List.of(3009, 3001, 3002, 3010), received());
        assertFalse(sdk.isActive());
        assertFalse(sdk.isRequestActive());

        // The overload that takes a configuration is checked on the newest message, which is this
        // second start.
        sdk.startDictation(new PlatformDictationConfiguration());
        idle();
        assertNotNull(lastReceived().getData().getBundle("configuration"));
        assertTrue(sdk.isActive());
    }

    @Test
    public void secondStartIsRefusedAndStopWithoutSessionDoesNothing() {
        PlatformDictationSDK sdk = start("hello");
        // A stop with no session sends nothing; received below holds no 3002.
        sdk.stopDictation();
        sdk.startDictation();
        // The second start is refused locally, with an empty interaction id, and no second 3001
        // reaches the stub.
        sdk.startDictation();
        assertEquals(List.of(
                "onError[, DuplicateRequest, A dictation session is already active]"), calls);
        idle();
        assertEquals(List.of(3009, 3001), received());
    }

    @Test
    public void dictationAndServiceErrorsEndTheRequest() throws Exception {
        // With nothing heard, the stub answers the start with a NO_SPEECH error that carries the
        // interaction id.
        PlatformDictationSDK sdk = start("");
        sdk.startDictation();
        idle();
        assertEquals(List.of("onStart[ID]", "onError[ID, NO_SPEECH, Nothing was heard]"), calls);
        assertFalse(sdk.isRequestActive());
        // That error ends the request and sends 3010 without any 3002.
        assertEquals(List.of(3009, 3001, 3010), received());

        calls.clear();
        sdk.startDictation();
        idle();
        // The message is built through the connection and sent to its own replyTo, so it arrives
        // as if from the service. A code of 1 with an "error" string becomes onError with an empty
        // id and the code Unknown.
        Message error = ((VoiceSDKConnection) bound().get(0)).obtain(1);
        error.getData().putString("error", "Recognizer crashed");
        error.replyTo.send(error);
        idle();
        // Only the last call is checked, because the restarted session has already reported its
        // own events.
        assertEquals("onError[, Unknown, Recognizer crashed]", calls.get(calls.size() - 1));
        assertFalse(sdk.isRequestActive());
    }

    @Test
    public void connectAfterShutdownBindsAgain() {
        PlatformDictationSDK sdk = start("hello");
        idle();
        VoiceSDKConnection connection = (VoiceSDKConnection) bound().get(0);
        // Shutdown disconnects at once, without idling.
        sdk.shutdown();
        assertFalse(connection.isConnectedToService());
        sdk.connect();
        sdk.startDictation();
        idle();
        // Reconnecting binds the same connection object again rather than a new one.
        assertEquals(List.of(connection), bound());
        assertTrue(sdk.isActive());
    }

    @Test
    public void failedBindReachesOnErrorAsServiceDenied() {
        // An unbindable component makes the bind fail for this service only.
        shadowOf(app).declareComponentUnbindable(
                AssistantPlatformStub.component(AssistantPlatformStub.DICTATION));
        PlatformDictationSDK sdk = start("hello");
        idle();
        sdk.startDictation();
        // The denial is reported during startDictation itself, because the looper is not idled in
        // between.
        assertEquals("onError[, ServiceDenied, ServiceBindFailed]", calls.get(0));
        assertFalse(sdk.isRequestActive());
    }

    @Test
    public void noReplyWithinEightSecondsGivesClientTimeout() throws Exception {
        PlatformDictationSDK sdk = start("hello");
        // The main looper is not idled, so neither the bind nor any reply arrives.
        sdk.startDictation();
        // Because the main looper never runs, the timeout can only come from another thread. The
        // loop polls for up to 12 seconds, which leaves room beyond the eight the test name gives.
        for (int i = 0; i < 120 && calls.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of("onError[, ClientTimeout, "
                + "Client timed out while waiting for the platform dictation service to respond]"),
                calls);
        assertFalse(sdk.isRequestActive());
    }

    @Test
    public void messagesOfAnotherSessionOrInteractionAreDropped() throws Exception {
        PlatformDictationSDK sdk = start("hello");
        sdk.startDictation();
        idle();
        calls.clear();
        VoiceSDKConnection connection = (VoiceSDKConnection) bound().get(0);
        // A service error tagged with another session must not reach this listener or end the
        // request.
        Message otherSession = connection.obtain(1);
        otherSession.getData().putString("session", "another");
        otherSession.replyTo.send(otherSession);
        // The same holds for a 3008 error that names another interaction.
        Message otherInteraction = connection.obtain(3008);
        otherInteraction.getData().putString("interactionId", "another");
        otherInteraction.replyTo.send(otherInteraction);
        idle();
        assertEquals(List.of(), calls);
        assertTrue(sdk.isRequestActive());
    }
}
