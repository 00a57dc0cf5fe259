/*
 * Base for the Unity tests. JUnit makes a new instance per test method, so each test gets a
 * freshly installed stub, a resumed Activity and an empty call record. Fields initialize in order,
 * so the stub's bindings exist before the Activity and any fragment. The helpers expose
 * Robolectric's lists of bound and unbound connections, the codes the stub received, and a proxy
 * listener that records each callback as a string.
 */
package com.lorletix.assistant.api.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ServiceConnection;
import android.os.Looper;
import android.os.Message;

import com.lorletix.assistant.service.voicesdk.AssistantPlatformStub;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Plays Unity's part: an Activity hosts the fragments, and the assistant platform's stand-in
 * answers their binds. Replies run when the test idles the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityHostTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final AssistantPlatformStub platform = new AssistantPlatformStub().install(app);
    protected final ActivityController<Activity> controller =
            Robolectric.buildActivity(Activity.class).setup();
    protected final Activity activity = controller.get();
    /** Each listener callback as "name[args] state", interaction ids shown as ID. */
    protected final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    /**
     * Runs the main-looper tasks that are due now, including those posted while it runs.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric's list of connections currently bound, in bind order.
     */
    protected List<ServiceConnection> bound() {
        return shadowOf(app).getBoundServiceConnections();
    }

    /**
     * Robolectric's list of connections unbound so far, in unbind order.
     */
    protected List<ServiceConnection> unbound() {
        return shadowOf(app).getUnboundServiceConnections();
    }

    /** The whats of the messages the platform received, in order. */
    protected List<Integer> received() {
        return platform.received.stream().map(m -> m.what).collect(Collectors.toList());
    }

    protected Message lastReceived() {
        // Fails with an index error if the stub has received nothing.
        return platform.received.get(platform.received.size() - 1);
    }

    /** A listener of the given type that records each callback, with state() appended. */
    protected <T> T recorder(Class<T> type, Supplier<String> state) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    String call = method.getName() + (args == null ? "" : Arrays.toString(args));
                    // The stub's interaction ids come from UUID.randomUUID, whose text is
                    // lowercase 8-4-4-4-12 hex, so they print as ID and expected lists can stay
                    // fixed.
                    call = call.replaceAll("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}", "ID");
                    // The state is read at callback time and added after a space, for example
                    // "onStartListening A-M".
                    calls.add(state == null ? call : call + " " + state.get());
                    return null;
                }));
    }
}
