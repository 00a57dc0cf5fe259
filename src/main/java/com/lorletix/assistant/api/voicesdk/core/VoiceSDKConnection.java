/*
 * Binds to a service in the assistant package and sends it Messenger messages, tagging each with a
 * session id and optional version metadata. send goes through executeOrConnect: while no
 * connection is ready, it starts a bind and queues the work in a SafeServiceExecutor.
 * onServiceConnected stores the service Messenger and then releases that queue. Replies, and the
 * synthetic error raised when binding fails, reach the subclass through onHandleMessage.
 * Disconnect and unbind both clear the state, so the next send or bind connects again.
 */
package com.lorletix.assistant.api.voicesdk.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

public abstract class VoiceSDKConnection implements ServiceConnection {
    private static final String TAG = "VoiceSDKConnection";
    private final String mService;
    /**
     * True from a successful bindService call until the connection arrives or is cleared; it stops
     * bind from issuing a second request while one is pending.
     */
    private final AtomicBoolean mIsConnecting;
    private String mSession;
    private final SafeServiceExecutor mSafeServiceExecutor;
    private Context mContext;
    private IVoiceSDKMetadataProvider mIVoiceSDKMetadataProvider;
    private Messenger mServiceMessenger = null;

    public static final String PACKAGE_NAME = "com.lorletix.assistant";

    /**
     * Tied to the looper of the thread that builds the connection, so replies sent to its
     * Messenger are handled on that thread.
     */
    private Handler mResponseHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            onHandleMessage(msg);
        }
    };

    public VoiceSDKConnection(Context context, String service,
                              IVoiceSDKMetadataProvider iVoiceSDKMetadataProvider) {
        mSafeServiceExecutor = new SafeServiceExecutor();
        mIsConnecting = new AtomicBoolean();
        mService = service;
        mContext = context;
        // A fresh random id for each connection; it goes into the bind intent and into every
        // outgoing message.
        mSession = UUID.randomUUID().toString();
        mIVoiceSDKMetadataProvider = iVoiceSDKMetadataProvider;
    }

    public VoiceSDKConnection(
            Context context,
            String service,
            String session,
            IVoiceSDKMetadataProvider iVoiceSDKMetadataProvider) {
        mSafeServiceExecutor = new SafeServiceExecutor();
        mIsConnecting = new AtomicBoolean();
        mContext = context;
        mService = service;
        mSession = session;
        mIVoiceSDKMetadataProvider = iVoiceSDKMetadataProvider;
    }

    public void send(int what) {
        send(what, null);
    }

    public void send(int what, @Nullable ISending iSending) {
        send(obtain(what), iSending);
    }

    public void send(Message msg) {
        send(msg, null);
    }

    public void send(Message msg, ISending iSending) {
        executeOrConnect(() -> {
            if (msg.replyTo == null) {
                msg.replyTo = new Messenger(mResponseHandler);
            }

            try {
                // Keys are written in this order: session first, then the caller's onSend, then
                // the version keys. The caller can therefore override session but not the two
                // version entries.
                final Bundle data = (msg.getData() == null) ? new Bundle() : msg.getData();
                data.putString("session", mSession);

                if (iSending != null) {
                    iSending.onSend(data);
                }

                if (mIVoiceSDKMetadataProvider != null) {
                    data.putString("clientSDKVersion",
                            mIVoiceSDKMetadataProvider.getClientSDKVersion());
                    data.putString("coreBridgeSDKVersion",
                            mIVoiceSDKMetadataProvider.getCoreBridgeSDKVersion());
                }

                msg.setData(data);
                // Runs either at once or later from the queue; in both cases the Messenger was
                // stored before the executor became ready. A RemoteException is logged and the
                // message is dropped.
                mServiceMessenger.send(msg);
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        });
    }

    public boolean isConnectedToService() {
        return mServiceMessenger != null;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.d(TAG,
                "Connection to Voice SDK Platform Service established.");
        // Stored before setReady(true) because draining the queue runs the pending sends, which
        // read this field.
        mServiceMessenger = new Messenger(iBinder);
        mIsConnecting.set(false);
        mSafeServiceExecutor.setReady(true);
        onServiceConnected();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        Log.d(TAG,
                "Voice SDK Platform Service disconnected.");
        clearConnection();
        onServiceDisconnected();
    }

    private void clearConnection() {
        // The ready flag is cleared before the Messenger is nulled, so new sends start queuing and
        // binding instead of taking the direct path.
        mSafeServiceExecutor.setReady(false);
        mIsConnecting.set(false);
        mServiceMessenger = null;
    }

    public static Intent getServiceIntent(String service) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(PACKAGE_NAME, service));
        intent.setAction("com.lorletix.assistant.ENTRY_SERVICE");
        return intent;
    }

    private void executeOrConnect(Runnable runnable) {
        if (mSafeServiceExecutor.isReady()) {
            runnable.run();
        } else {
            // Does nothing if a bind is already pending or connected; the task then waits in the
            // executor until onServiceConnected.
            bind(mContext);
            mSafeServiceExecutor.safeExecute(runnable);
        }
    }

    public void bind(Context context) {
        mContext = context;
        if (!mIsConnecting.get() && mServiceMessenger == null) {
            Intent intent = getServiceIntent(mService);
            intent.putExtra("session", mSession);

            if (mContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                Log.d(TAG, "Service bind succeeded.");
                mIsConnecting.set(true);
            } else {
                Log.e(TAG, "Service bind failed.");
                // On failure the error goes straight to onHandleMessage as a message of type 2
                // with error and errorMessage keys. The connecting flag stays false, and queued
                // tasks stay queued.
                Message msg = obtain(2);
                msg.getData().putString("error", "ServiceBindFailed");
                msg.getData().putString("errorMessage", "Could not bind to service.");
                onHandleMessage(msg);
            }
        }
    }

    public void unbind() {
        try {
            // Throws IllegalArgumentException if this connection was not bound; the exception is
            // logged and ignored.
            mContext.unbindService(this);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Exception during unbind", e);
        }
        // unbindService doesn't call onServiceDisconnected, so the state is cleared here and the
        // next connect or send binds again.
        clearConnection();
    }

    public Message obtain(int msgType) {
        final Bundle data = new Bundle();
        data.putString("session", mSession);

        final Message message = Message.obtain();
        message.replyTo = new Messenger(mResponseHandler);
        message.what = msgType;
        message.setData(data);

        return message;
    }

    public abstract void onHandleMessage(Message msg);

    public interface ISending {
        void onSend(Bundle bundle);
    }

    protected void onServiceConnected() {}
    protected void onServiceDisconnected() {}
}
