/*
 * Checks IVCState.fromVoiceSDKClientState under Robolectric. The single-bit values 0x1, 0x2, 0x4
 * and 0x8 map to IDLE, ACTIVE_WAITING_FOR_SPEECH, LISTENING and PROCESSING. Any other value, such
 * as the combined 0x3, falls back to IDLE rather than failing.
 */
package com.lorletix.assistant.api.voicesdk.immersivevoicecommands;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IVCStateTest {
    @Test
    public void mapsTheFourClientStatesAndAnythingElseToIdle() {
        assertEquals(IVCState.IDLE, IVCState.fromVoiceSDKClientState(0x1));
        assertEquals(IVCState.ACTIVE_WAITING_FOR_SPEECH, IVCState.fromVoiceSDKClientState(0x2));
        assertEquals(IVCState.LISTENING, IVCState.fromVoiceSDKClientState(0x4));
        assertEquals(IVCState.PROCESSING, IVCState.fromVoiceSDKClientState(0x8));
        assertEquals(IVCState.IDLE, IVCState.fromVoiceSDKClientState(0x3));
    }
}
