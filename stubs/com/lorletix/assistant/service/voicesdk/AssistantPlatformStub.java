/*
 * Stand-in for the headset's assistant platform, another APK that can't be had here. It is not
 * the platform: it hears a given string instead of a microphone, splits it into words on spaces,
 * and answers the messages of its dictation, voice command and logger services from that text and
 * from what each request carries. install() registers one Messenger per service with Robolectric,
 * which stands in for Android binding another APK's service.
 */
package com.lorletix.assistant.service.voicesdk;

import static com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCContract.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.lorletix.assistant.api.voicesdk.immersivevoicecommands.IVCState;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Answers each request inside its main-looper handler by sending the whole reply sequence at once
 * to the request's replyTo, and each reply carries the request's session string. A dictation start
 * stores a fresh random interaction id under its session. It then streams one volume reply and one
 * partial transcript per heard word, followed by the full text, or sends a NO_SPEECH error when
 * nothing is heard. A dictation stop removes that id and reports INACTIVE. A voice-command
 * activation plays a fixed order of state, mic, transcription and stop messages, then the same
 * response sequence that a sent text message gets: PROCESSING, partial and final JSON, completion,
 * then IDLE.
 */
public class AssistantPlatformStub {
    public static final String PACKAGE = "com.lorletix.assistant";
    public static final String DICTATION =
            PACKAGE + ".service.voicesdk.dictation.PlatformDictationService";
    public static final String IVC = PACKAGE + ".service.voicesdk.immersivevoicecommands.IVCService";
    public static final String LOGGER = PACKAGE + ".service.voicesdk.logging.PlatformLoggerService";

    /** What the microphone hears on the next request; empty is silence. */
    public String heard = "";
    /** Each message the three services received, copied with its data, in order. */
    public final List<Message> received = new ArrayList<>();

    private final Map<String, String> mInteractions = new HashMap<>();

    public AssistantPlatformStub install(Application application) {
        register(application, DICTATION, this::dictation);
        register(application, IVC, this::voiceCommands);
        // The logger service only keeps what it is sent.
        register(application, LOGGER, msg -> true);
        return this;
    }

    public static ComponentName component(String service) {
        return new ComponentName(PACKAGE, service);
    }

    private void register(Application application, String service, Handler.Callback callback) {
        Intent intent = new Intent("com.lorletix.assistant.ENTRY_SERVICE")
                .setComponent(component(service));
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            received.add(Message.obtain(msg));
            return callback.handleMessage(msg);
        }));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                intent, component(service), messenger.getBinder());
    }

    private String[] words() {
        String text = heard.trim();
        return text.isEmpty() ? new String[0] : text.split(" +");
    }

    private static void reply(Message request, int what, Consumer<Bundle> fill) {
        Message answer = Message.obtain(null, what);
        answer.getData().putString("session", request.getData().getString("session"));
        fill.accept(answer.getData());
        try {
            request.replyTo.send(answer);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Register 3009 and unregister 3010 need no answer. */
    private boolean dictation(Message msg) {
        String session = msg.getData().getString("session");
        switch (msg.what) {
            case 3001: {
                String id = UUID.randomUUID().toString();
                mInteractions.put(session, id);
                reply(msg, 3007, b -> {
                    b.putString("interactionId", id);
                    b.putString("transcriptionState", "LISTENING");
                });
                String[] words = words();
                if (words.length == 0) {
                    reply(msg, 3008, b -> {
                        b.putString("interactionId", id);
                        b.putString("errorType", "NO_SPEECH");
                        b.putString("errorMessage", "Nothing was heard");
                    });
                    break;
                }
                String text = String.join(" ", words);
                for (int i = 0; i < words.length; i++) {
                    String word = words[i];
                    String soFar = String.join(" ", Arrays.copyOf(words, i + 1));
                    reply(msg, 3006, b -> {
                        b.putString("interactionId", id);
                        b.putInt("micVolume", Math.min(100, word.length() * 10));
                    });
                    reply(msg, 3004, b -> {
                        b.putString("interactionId", id);
                        b.putString("transcriptionResponse", soFar);
                    });
                }
                reply(msg, 3005, b -> {
                    b.putString("interactionId", id);
                    b.putString("transcriptionResponse", text);
                });
                break;
            }
            case 3002:
                reply(msg, 3007, b -> {
                    b.putString("interactionId", mInteractions.remove(session));
                    b.putString("transcriptionState", "INACTIVE");
                });
                break;
        }
        return true;
    }

    private boolean voiceCommands(Message msg) {
        Bundle in = msg.getData();
        switch (msg.what) {
            case MSG_ACTIVATE: {
                reply(msg, MSG_REQUEST_CREATED, b -> {});
                String[] words = words();
                if (words.length == 0) {
                    reply(msg, 1, b -> {
                        b.putString("error", "NO_SPEECH");
                        b.putString(EXTRA_ERROR_MESSAGE, "Nothing was heard");
                        b.putString(EXTRA_JSON, json("error", "NO_SPEECH", in, false));
                    });
                    break;
                }
                if (!in.getBoolean(EXTRA_IMMEDIATELY)) {
                    state(msg, IVCState.ACTIVE_WAITING_FOR_SPEECH);
                }
                state(msg, IVCState.LISTENING);
                reply(msg, MSG_START_LISTENING, b -> {});
                String text = String.join(" ", words);
                for (int i = 0; i < words.length; i++) {
                    String word = words[i];
                    String soFar = String.join(" ", Arrays.copyOf(words, i + 1));
                    reply(msg, MSG_MIC_LEVEL_CHANGED,
                            b -> b.putFloat(EXTRA_MIC_LEVEL, Math.min(1f, word.length() / 10f)));
                    reply(msg, MSG_MIC_DATA_SENT, b -> {});
                    reply(msg, MSG_PARTIAL_TRANSCRIPTION, b -> b.putString(EXTRA_TEXT, soFar));
                    if (i == 0) {
                        reply(msg, MSG_MIN_WAKE_THRESHOLD_HIT, b -> {});
                    }
                }
                reply(msg, MSG_FULL_TRANSCRIPTION, b -> b.putString(EXTRA_TEXT, text));
                reply(msg, MSG_STOPPED_LISTENING,
                        b -> b.putInt(EXTRA_STOP_REASON, STOP_REASON_INACTIVITY));
                reply(msg, MSG_AUDIO_DURATION_TRACKER_FINISHED, b -> {
                    b.putLong(ADT_FINISHED_TIMESTAMP, System.currentTimeMillis());
                    b.putDouble(ADT_DURATION, words.length * 0.4);
                });
                respond(msg, text);
                break;
            }
            case MSG_SEND_MESSAGE:
                respond(msg, in.getString(EXTRA_TEXT, ""));
                break;
            case MSG_DEACTIVATE:
                reply(msg, MSG_STOPPED_LISTENING,
                        b -> b.putInt(EXTRA_STOP_REASON, STOP_REASON_DEACTIVATION));
                if (in.getBoolean(EXTRA_ABORT)) {
                    reply(msg, MSG_ABORTED, b -> {});
                }
                state(msg, IVCState.IDLE);
                break;
        }
        return true;
    }

    private static void state(Message request, int state) {
        reply(request, MSG_STATE_CHANGED, b -> b.putInt(EXTRA_STATE, state));
    }

    private static void respond(Message request, String text) {
        Bundle in = request.getData();
        state(request, IVCState.PROCESSING);
        reply(request, MSG_RESPONSE_PARTIAL, b -> b.putString(EXTRA_JSON, json("text", text, in, false)));
        reply(request, MSG_RESPONSE_FINAL, b -> b.putString(EXTRA_JSON, json("text", text, in, true)));
        reply(request, MSG_REQUEST_COMPLETED, b -> {});
        state(request, IVCState.IDLE);
    }

    private static String json(String key, String value, Bundle request, boolean isFinal) {
        try {
            Bundle config = request.getBundle(EXTRA_CONFIG);
            return new JSONObject()
                    .put(key, value)
                    .put("is_final", isFinal)
                    .put("options", request.getString(EXTRA_OPTIONS))
                    .put("client", config == null ? null : config.getString("clientName"))
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
