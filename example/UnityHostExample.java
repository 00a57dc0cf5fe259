/*
 * The start: plays Unity's part once, under Robolectric, which stands for the headset. Run it with
 *   mvn -q test -Dtest=UnityHostExample -Dspeech="turn on the lights" -Dtext="what time is it"
 * The assistant platform is the stand-in from stubs/; it "hears" the speech given.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.lorletix.assistant.api.unity.dictation.UnityDictationServiceFragment;
import com.lorletix.assistant.api.unity.immersivevoicecommands.UnityIVCListenerBinding;
import com.lorletix.assistant.api.unity.immersivevoicecommands.UnityIVCServiceFragment;
import com.lorletix.assistant.api.unity.logging.UnityPlatformLoggerServiceFragment;
import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationConfiguration;
import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationListener;
import com.lorletix.assistant.api.voicesdk.dictation.PlatformDictationSDK;
import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCEventsListener;
import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCSDK;
import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.WitRuntimeConfiguration;
import com.lorletix.assistant.api.voicesdk.logging.PlatformLogger;
import com.lorletix.assistant.service.voicesdk.AssistantPlatformStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() {
        // Installed before any fragment exists, because each fragment asks to bind as soon as it
        // is created, as PlatformLoggingTest shows right after createAndAttach.
        AssistantPlatformStub platform =
                new AssistantPlatformStub().install(RuntimeEnvironment.getApplication());
        // The stub reads heard on every request, so this one value serves both dictation and voice
        // commands.
        platform.heard = System.getProperty("speech", "turn on the lights");
        String text = System.getProperty("text", "what time is it");
        // setup() drives the Activity through to resumed, so fragments can attach to it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("== dictation, hearing \"" + platform.heard + "\"");
        // "1.0" is the client SDK version the fragment's messages carry.
        UnityDictationServiceFragment dictationFragment =
                UnityDictationServiceFragment.createAndAttach(activity, "1.0");
        PlatformDictationSDK dictation = dictationFragment.getService();
        dictation.setListener(printer(PlatformDictationListener.class));
        dictation.startDictation(new PlatformDictationConfiguration());
        // The bind and all of the stub's replies run only here; the stub answers a start with the
        // whole session at once.
        idle();
        dictation.stopDictation();
        idle();

        System.out.println("== voice commands, hearing \"" + platform.heard + "\"");
        // With the client name wit-unity, VoiceCommandsTest expects partial responses from 44.0
        // but not from 43.9.
        UnityIVCServiceFragment ivcFragment = UnityIVCServiceFragment.createAndAttach(activity, "44.0");
        IVCSDK commands = ivcFragment.getService();
        commands.setListener(new UnityIVCListenerBinding(printer(IVCEventsListener.class)));
        WitRuntimeConfiguration config = new WitRuntimeConfiguration();
        config.clientName = "wit-unity";
        // Set before activate, so the request message carries the client name.
        commands.setRuntimeConfig(config);
        commands.activate();
        idle();
        System.out.println("== voice commands, text \"" + text + "\"");
        // Sends the text as a request of its own; the stub answers with only the response
        // sequence, without listening.
        commands.activate(text, "{}");
        idle();
        // Produces a stop with the deactivation reason, followed by onAborted.
        commands.deactivateAndAbortRequest();
        idle();

        System.out.println("== logging");
        UnityPlatformLoggerServiceFragment loggerFragment =
                UnityPlatformLoggerServiceFragment.createAndAttach(activity, "1.0");
        PlatformLogger logger = loggerFragment.getService();
        // Times are plain strings passed through unchanged; the stub's logger only records the
        // messages.
        logger.logInteractionStart("request-1", "2026-12-15T10:00:00Z");
        logger.logInteractionPoint("asr_done", "2026-12-15T10:00:01Z");
        logger.logAnnotation("locale", "en_US");
        logger.logInteractionEndFailure("2026-12-15T10:00:02Z", "no intent");
        logger.logInteractionEndSuccess("2026-12-15T10:00:03Z");
        idle();
        // platform.received also holds the dictation and voice command messages, so only codes
        // 2001 to 2005 are printed; the TreeMap sorts their keys.
        for (Message m : platform.received) {
            if (m.what >= 2001 && m.what <= 2005) {
                Bundle data = m.getData();
                TreeMap<String, Object> entry = new TreeMap<>();
                data.keySet().forEach(key -> entry.put(key, data.get(key)));
                System.out.println("  logger service received " + m.what + " " + entry);
            }
        }

        // Detaching unbinds each fragment's connection once the looper runs; the count printed
        // covers every connection unbound so far.
        dictationFragment.detach();
        ivcFragment.detach();
        loggerFragment.detach();
        idle();
        System.out.println("== detached; services unbound: "
                + shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    /** Runs the main looper the way the device would between Unity's calls. */
    private static void idle() {
        // Runs the main-looper tasks that are due now, including those posted while it runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A listener that prints each callback with its arguments. */
    private static <T> T printer(Class<T> type) {
        // A proxy that implements whatever listener interface is passed in. args is null for a
        // callback without parameters, so only the name prints.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    System.out.println("  " + method.getName()
                            + (args == null ? "" : Arrays.toString(args)));
                    return null;
                }));
    }
}
