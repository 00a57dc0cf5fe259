/*
 * Runs each of the three Unity fragments through one sequence by reflection, which works because
 * they share createAndAttach, getService and detach. The sequence checks three things: a second
 * attach under the default tag reuses the fragment; each replaced or detached service unbinds its
 * connection; and a fragment added under an explicit tag comes back with a new service and
 * connection after the Activity is recreated.
 */
package com.lorletix.assistant.api.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.ServiceConnection;

import com.lorletix.assistant.api.unity.dictation.UnityDictationServiceFragment;
import com.lorletix.assistant.api.unity.immersivevoicecommands.UnityIVCServiceFragment;
import com.lorletix.assistant.api.unity.logging.UnityPlatformLoggerServiceFragment;
import com.lorletix.assistant.api.voicesdk.core.VoiceSDKConnection;

import org.junit.Test;

import java.util.List;

/** The three fragments share one lifecycle; each is driven through it by name, as Unity does. */
public class FragmentLifecycleTest extends UnityHostTest {
    @Test
    public void dictationFragment() throws Exception {
        lifecycle(UnityDictationServiceFragment.class);
    }

    @Test
    public void voiceCommandsFragment() throws Exception {
        lifecycle(UnityIVCServiceFragment.class);
    }

    @Test
    public void loggerFragment() throws Exception {
        lifecycle(UnityPlatformLoggerServiceFragment.class);
    }

    /**
     * Calls a public no-argument method by name; getMethod also finds public inherited methods.
     */
    private static Object call(Object target, String method) throws Exception {
        return target.getClass().getMethod(method).invoke(target);
    }

    /**
     * Idles so the pending bind completes, then returns the newest bound connection after
     * asserting that it is connected.
     */
    private ServiceConnection connected() {
        idle();
        List<ServiceConnection> bound = bound();
        VoiceSDKConnection connection = (VoiceSDKConnection) bound.get(bound.size() - 1);
        assertTrue(connection.isConnectedToService());
        return connection;
    }

    private void lifecycle(Class<? extends Fragment> type) throws Exception {
        Fragment fragment = (Fragment) type.getMethod("createAndAttach", Activity.class, String.class)
                .invoke(null, activity, "1.0");
        Object service = call(fragment, "getService");
        ServiceConnection first = connected();

        // Again with the default tag: the same fragment, its old service shut down, a new one.
        assertSame(fragment, type.getMethod("createAndAttach", Activity.class, String.class)
                .invoke(null, activity, "1.0"));
        // Each createAndAttach builds a new service object even when it reuses the fragment.
        assertNotSame(service, call(fragment, "getService"));
        // The first connection is already unbound at this point, without idling.
        assertEquals(List.of(first), unbound());
        ServiceConnection second = connected();

        // After detach and an idle, the second connection is unbound too, and getService returns
        // null.
        call(fragment, "detach");
        idle();
        assertEquals(List.of(first, second), unbound());
        assertNull(call(fragment, "getService"));

        // A given tag; then the framework recreates it with the Activity, and it builds its own.
        type.getMethod("createAndAttach", Activity.class, String.class, String.class)
                .invoke(null, activity, "Unity:mine", "1.0");
        ServiceConnection third = connected();
        // recreate tears down the Activity and builds a new one. The framework restores the
        // fragment there under its tag, so it must be looked up again in the new instance.
        controller.recreate();
        Fragment recreated = controller.get().getFragmentManager().findFragmentByTag("Unity:mine");
        assertNotSame(activity, controller.get());
        assertNotNull(call(recreated, "getService"));
        // The connection of the torn-down instance is unbound, and a different one is bound for
        // the restored fragment.
        assertTrue(unbound().contains(third));
        assertNotSame(third, connected());
    }
}
