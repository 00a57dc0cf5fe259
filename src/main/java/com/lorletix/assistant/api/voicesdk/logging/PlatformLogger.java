package com.lorletix.assistant.api.voicesdk.logging;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.lorletix.assistant.api.voicesdk.core.IVoiceSDKMetadataProvider;
import com.lorletix.assistant.api.voicesdk.core.VoiceSDKConnection;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The main JVM class for the Platform Logger. This class provides the necessary log functions for
 * the platform should log that is missed during interaction flow.
 */
public class PlatformLogger {
    private static final String TAG = PlatformLogger.class.getSimpleName();
    private static final String
            SERVICE_PLATFORM_LOGGER =
            "com.lorletix.assistant.service.voicesdk.logging.PlatformLoggerService";

    private Context mContext;
    private VoiceSDKConnection mServiceConnection;
    private String mClientSDKVersion = "";
    /**
     * Set only after bind returns without a SecurityException, so shutdown unbinds only a
     * connection that bind accepted.
     */
    private final AtomicBoolean mIsBoundToService = new AtomicBoolean(false);

    /**
     * Metadata provider which allows VoiceSDKConnection to reference VoiceSDK metadata.
     */
    private final IVoiceSDKMetadataProvider mIVoiceSDKMetadataProvider =
            new IVoiceSDKMetadataProvider() {
                @Override
                public String getCoreBridgeSDKVersion() {
                    return "platformLogger_v0.0.1";
                }

                @Override
                public String getClientSDKVersion() {
                    // Read on each call, so the provider reports the version held at that moment
                    // rather than the one seen when the provider was built.
                    return mClientSDKVersion;
                }
            };

    /**
     * Constructor used to setup a new instance of the PlatformLogger.
     *
     * @param context          The context associated with the service.
     * @param clientSDKVersion The version of the Client SDK being used.
     */
    public PlatformLogger(Context context, String clientSDKVersion) {
        mContext = context;
        mClientSDKVersion = clientSDKVersion;

        // Incoming messages are ignored, so this connection is only used to send log calls to the
        // service.
        mServiceConnection =
                new VoiceSDKConnection(mContext, SERVICE_PLATFORM_LOGGER,
                        mIVoiceSDKMetadataProvider) {
                    @Override
                    public void onHandleMessage(final Message message) {
                        // Unimplemented for now.
                    }
                };
    }

    /**
     * Bind to the service connection using the current context.
     *
     * @return True if a context was available to bind with, false otherwise.
     */
    public boolean connect() {
        // True only means a context was present. A SecurityException during binding is logged and
        // swallowed inside connect(Context), so the caller still gets true while the logger stays
        // unbound.
        if (mContext != null) {
            connect(mContext);
            return true;
        }
        return false;
    }

    /**
     * First we must connect to the service. This may fail with an exception if we don't have the
     * permissions for it.
     *
     * @param context The context associated with the service.
     */
    public void connect(Context context) {
        try {
            // The context is stored before binding and kept even if binding fails, so a later
            // connect() retries with it.
            mContext = context;
            mServiceConnection.bind(mContext);
            mIsBoundToService.set(true);
        } catch (SecurityException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Shutdown the currently provisioned logger, and do any cleanup that is needed.
     */
    public void shutdown() {
        // Guards against unbinding twice or unbinding a connection that never bound; a second
        // shutdown does nothing.
        if (mIsBoundToService.get()) {
            mServiceConnection.unbind();
            mIsBoundToService.set(false);
        }
    }

    /**
     * Log an interaction start point, with a request id for unique interaction differentiation.
     *
     * @param requestId        The current unique request ID.
     * @param requestStartTime The time that the interaction started.
     */
    public void logInteractionStart(String requestId, String requestStartTime) {
        Bundle data = new Bundle();

        // Use bundle to pack parameters
        data.putString("request_id", requestId);
        data.putString("request_start_time", requestStartTime);

        // Call logInteractionStart with bundle data
        Message logInteractionStartMsg = Message.obtain();
        // The what code tells the service which log call this is; each method here uses its own
        // code, from 2001 to 2005.
        logInteractionStartMsg.what = 2001;
        logInteractionStartMsg.setData(data);

        mServiceConnection.send(logInteractionStartMsg);
    }

    /**
     * Log a successful interaction end point.
     *
     * @param requestEndTime   The time that the interaction ended successfully.
     */
    public void logInteractionEndSuccess(String requestEndTime) {
        Bundle data = new Bundle();
        // Use bundle to pack parameters
        data.putString("request_end_time", requestEndTime);

        // Call logInteractionEndSuccess with bundle data
        Message logInteractionEndMsg = Message.obtain();
        // Success and failure both carry request_end_time and are told apart only by their what
        // codes, 2002 and 2003.
        logInteractionEndMsg.what = 2002;
        logInteractionEndMsg.setData(data);

        mServiceConnection.send(logInteractionEndMsg);
    }

    /**
     * Log a interaction end point failure.
     *
     * @param requestEndTime   The time that the interaction ended.
     * @param errorMessage     An error message associated with the failure.
     */
    public void logInteractionEndFailure(String requestEndTime, String errorMessage) {
        Bundle data = new Bundle();
        // Use bundle to pack parameters
        data.putString("request_end_time", requestEndTime);
        data.putString("error_message", errorMessage);

        // Call logInteractionEndFailure with bundle data
        Message logInteractionEndMsg = Message.obtain();
        logInteractionEndMsg.what = 2003;
        logInteractionEndMsg.setData(data);

        mServiceConnection.send(logInteractionEndMsg);
    }

    /**
     * Log any custom interaction point associated with the flow.
     *
     * @param logPoint              The current stage in the flow.
     * @param interactionPointTime  The time that this interaction point occurred.
     */
    public void logInteractionPoint(String logPoint, String interactionPointTime) {
        Bundle data = new Bundle();
        // Use bundle to pack parameters
        data.putString("log_point", logPoint);
        data.putString("interaction_point_time", interactionPointTime);

        // Call logInteractionPoint with bundle data
        Message logInteractionPointMsg = Message.obtain();
        logInteractionPointMsg.what = 2004;
        logInteractionPointMsg.setData(data);

        mServiceConnection.send(logInteractionPointMsg);
    }

    /**
     * Log any custom log annotation that is associated with the interaction flow.
     *
     * @param logAnnotationKey    The annotation key for the current log.
     * @param logAnnotationValue  The annotation value associated with the key.
     */
    public void logAnnotation(String logAnnotationKey, String logAnnotationValue) {
        Bundle data = new Bundle();
        // Use bundle to pack parameters
        data.putString(
                "log_annotation",
                logAnnotationKey + "::" + logAnnotationValue);

        // Call logAnnotation with bundle data
        Message logAnnotationMsg = Message.obtain();
        logAnnotationMsg.what = 2005;
        logAnnotationMsg.setData(data);

        mServiceConnection.send(logAnnotationMsg);
    }
}
