/*
 * Answers ad calls from the Unity side by driving GameApi and AdManager and reporting results back
 * as events. Each event is built either as a JSONObject (getDefaultAdEventParameters over
 * getAdInfo) or as a string map, then handed to the shared three-thread executor, whose task
 * passes it to UnitySendMessage for object "MaxSdkCallbacks", method "ForwardEvent". Load calls
 * reply at once with a loaded event, readiness checks always return true, and many setters and
 * banner calls only log or do nothing. Because a pool of three threads runs the tasks, two events
 * queued back to back are not guaranteed to reach Unity in that order.
 */
package com.cyretro.unity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import celb.utils.MLog;
import celb.work.AdManager;

import com.cyretro.sdk.AppLovinSdkConfiguration;
import com.unity3d.player.UnityPlayer;

import gamelib.GameApi;
import gamelib.api.IRewardCall;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

public class MaxUnityAdManager {
    private static final String TAG = "MaxUnityAdManager";

    private static final String VERSION = "2.3.0";

    /**
     * Shared by every instance and by both forward methods; SdkThreadFactory makes its threads
     * daemon threads at maximum priority.
     */
    private static final ScheduledThreadPoolExecutor sThreadPoolExecutor = new ScheduledThreadPoolExecutor(3, new SdkThreadFactory());

    private static BackgroundCallback backgroundCallback;

    /**
     * Read only by deserializeEventParameters, first to split pairs apart and then to split each
     * key from its value.
     */
    private static final String SERIALIZED_KEY_VALUE_PAIR_SEPARATOR = String.valueOf((char) 29); // 29 is group separator
    private static final String SERIALIZED_KEY_VALUE_SEPARATOR = String.valueOf((char) 28); // 28 is file separator

    private final Map<String, String> mAdViewPositions = new HashMap<>( 2 );

    // THis class is not used anywhere
    private static class BannerSize
    {
        private final int mWidthDp;
        private final int mHeightDp;

        private BannerSize(final int widthDp, final int heightDp)
        {
            mWidthDp = widthDp;
            mHeightDp = heightDp;
        }
    }

    /**
     * Requests nothing: it reports the interstitial as loaded straight away, so every load looks
     * successful to Unity.
     */
    public void loadInterstitial(String adUnitId) {
        forwardUnityEvent( getDefaultAdEventParameters( "OnInterstitialLoadedEvent", adUnitId ) );
    }

    public void loadRewardedAd(String adUnitId) {
        forwardUnityEvent( getDefaultAdEventParameters( "OnRewardedAdLoadedEvent", adUnitId ) );
    }

    /**
     * Asks GameApi to show its "intervalmainmenu" ad, with the unit id and placement packed into
     * the message text, then forwards displayed and hidden in that order without waiting for the
     * ad.
     */
    public void showInterstitial(String adUnitId, final String unusedPlacementParameter) {
        GameApi.postShowInter("intervalmainmenu","var1:"+adUnitId+" var2:"+unusedPlacementParameter);
        forwardUnityEvent( getDefaultAdEventParameters( "OnInterstitialDisplayedEvent", adUnitId ) );
        // TODO: Delay firing until user dismisses ad.
        forwardUnityEvent( getDefaultAdEventParameters( "OnInterstitialHiddenEvent", adUnitId) );
    }

    public void showRewardedAd(final String adUnitId, String placement) {
        MLog.info("showRewardedVideo ", "placementId: <s:"+ adUnitId+" s2:" + placement +">");
        // With no video ready, hidden then loaded are sent so that Unity sees the attempt closed
        // and the unit available again; otherwise every event comes from onReward below.
        if(!GameApi.isVideoReady()) {
            forwardUnityEvent(getDefaultAdEventParameters("OnRewardedAdHiddenEvent", adUnitId));
            forwardUnityEvent(getDefaultAdEventParameters("OnRewardedAdLoadedEvent", adUnitId));
            return;
        }

        GameApi.postShowVideo(new IRewardCall() {
            @Override
            public void onReward(boolean bSuccess, String msg) {
                // Displayed and reward events are sent only when bSuccess is true; hidden and
                // loaded are sent either way, so the caller learns that the ad has closed.
                if ( bSuccess ) {
                    forwardUnityEvent(getDefaultAdEventParameters("OnRewardedAdDisplayedEvent", adUnitId));

                    // getDefaultAdEventParameters returns a new object, so the fixed label "label"
                    // and amount "0" are added to this event only.
                    final JSONObject parameters = getDefaultAdEventParameters("OnRewardedAdReceivedRewardEvent", adUnitId);
                    JsonUtils.putString(parameters, "rewardLabel", "label");
                    JsonUtils.putString(parameters, "rewardAmount", "0");
                    forwardUnityEvent(parameters);
                }

                forwardUnityEvent( getDefaultAdEventParameters( "OnRewardedAdHiddenEvent", adUnitId ) );
                forwardUnityEvent( getDefaultAdEventParameters( "OnRewardedAdLoadedEvent", adUnitId) );
            }

            // All rewarded events are sent from onReward; the close callback adds none.
            @Override
            public void onClose(boolean b, String s) {
            }
        }, "");
    }



    /**
     * Reports a reward through onUserRewarded in the key=value format, and it does so for any
     * bSuccess value, unlike the inline callback in showRewardedAd.
     */
    static class RewardCall implements IRewardCall {
        MaxUnityAdManager mAdManager;
        String mAdUnitId;
        public RewardCall(MaxUnityAdManager adManager, String adUnitId) {
            this.mAdManager = adManager;
            mAdUnitId = adUnitId;

        }
        @Override
        public void onReward(boolean bSuccess, String msg) {
            if ( mAdManager != null ) {
                mAdManager.onUserRewarded(mAdUnitId);
            }
        }

        @Override
        public void onClose(boolean b, String s) {
        }
    }

    /**
     * Sends displayed, reward and hidden events in the key=value format; unlike the JSON path it
     * sends no loaded event, and it uses the label "OK".
     */
    public void onUserRewarded(final String adUnitId) {
        final Map<String, String> showDisplayArgs = new HashMap<>( 2 );
        showDisplayArgs.put( "name", "OnRewardedAdDisplayedEvent" );
        showDisplayArgs.put( "adUnitId", adUnitId );
        forwardUnityEventWithArgs( showDisplayArgs );

        final Map<String, String> rewardArgs = new HashMap<>( 4 );
        rewardArgs.put( "name", "OnRewardedAdReceivedRewardEvent" );
        rewardArgs.put( "adUnitId", adUnitId );
        rewardArgs.put( "rewardLabel", "OK" );
        rewardArgs.put( "rewardAmount", "0" );
        forwardUnityEventWithArgs( rewardArgs );

        final Map<String, String> hideArgs = new HashMap<>( 2 );
        hideArgs.put( "name", "OnRewardedAdHiddenEvent" );
        hideArgs.put( "adUnitId", adUnitId );
        forwardUnityEventWithArgs( hideArgs );
    }


    /**
     * Ignores adUnitId and asks AdManager to show its "banner" position ad, tagged "TimerTask".
     */
    public void showBanner(final String adUnitId)
    {
        AdManager.instance().showPosAds("banner", "TimerTask");
    }

    /**
     * The id is only logged; GameApi.hiddenBanner takes no id, so it does not choose which banner
     * hides.
     */
    public void hideBanner(final String adUnitId)
    {
        MLog.info( "hideBanner" , adUnitId );
        GameApi.hiddenBanner();
    }

    /**
     * Banner creation and destruction only log; showBanner and hideBanner are the calls that act
     * on GameApi and AdManager.
     */
    public void createBanner(String adUnitId, String adFormat)
    {
        MLog.info( "createBanner" , adUnitId );
    }

    public void destroyBanner(final String adUnitId)
    {
        MLog.info( "destroyBanner" , adUnitId );
    }

    /**
     * These extra-parameter, placement and color setters accept calls from Unity and discard them.
     */
    public void setBannerExtraParameter(final String adUnitId, final String key, final String value) {}
    public void setInterstitialExtraParameter(final String adUnitId, final String key, final String value) {}

    public void setBannerPlacement(final String adUnitId, final String placement)
    {
    }

    public void setBannerBackgroundColor(final String adUnitId, final String color)
    {
    }

    public void setRewardedAdExtraParameter(final String adUnitId, final String key, final String value) {}

    /**
     * Forwards OnSdkInitializedEvent as JSON at once, with consent state "0" and country code
     * "zh_CN". The key, ad unit, background callback and listener are ignored, so
     * listener.onSdkInitializationComplete is not called here.
     */
    public void initializeSdkWithCompletionHandler(final String pluginVersion, String sdkKey, String adUnitId, BackgroundCallback backgroundCallback, final Listener listener) {
        final JSONObject parameters = new JSONObject();
        JsonUtils.putString(parameters, "name", "OnSdkInitializedEvent");
        JsonUtils.putString(parameters, "consentDialogState", "0");
        JsonUtils.putString(parameters, "countryCode", "zh_CN");
        forwardUnityEvent(parameters);
    }

    /**
     * Sends the same event in the key=value format with consent state "1" and no country code; the
     * listener is not called.
     */
    public void initializeSdkWithCompletionHandler(final String pluginVersion, final Listener listener) {
        final HashMap<String, String> propsDict = new HashMap<String, String>(2);
        propsDict.put("name", "OnSdkInitializedEvent");
        propsDict.put("consentDialogState", "1");
        forwardUnityEventWithArgs( propsDict );
    }
    /**
     * Always true, so Unity goes straight on to showInterstitial; the id is only logged.
     */
    public boolean isInterstitialReady(String adUnitId) {
        MLog.impo("isInterstitialReady", adUnitId);
        return true;
    }

    /**
     * Always true; showRewardedAd itself checks GameApi.isVideoReady and answers with hidden and
     * loaded when no video is ready.
     */
    public boolean isRewardedAdReady(String adUnitId)
    {
        MLog.impo("isRewardedAdReady", adUnitId);
        return true;
    }

    public void trackEvent(String eventName, String parametersStr) {}

    public void loadVariables() {}

    /**
     * Ignores the bundle and sends only the event name.
     */
    public void onVariablesUpdate(Bundle parameters)
    {
        final Map<String, String> propsDict = new HashMap<>( 1 );
        propsDict.put( "name", "OnVariablesUpdatedEvent" );
        forwardUnityEventWithArgs( propsDict );
    }

    public interface Listener {
        void onSdkInitializationComplete(final AppLovinSdkConfiguration sdkConfiguration);
    }

    public interface BackgroundCallback
    {
        void onEvent(final String serializedEvent);
    }

    /**
     * Public form that always takes the Unity path, never backgroundCallback.
     */
    public static void forwardUnityEvent(final JSONObject parameters)
    {
        forwardUnityEvent( parameters, false );
    }

    /**
     * The JSON is serialised inside the task, on a pool thread, so changes a caller makes to
     * parameters after this call but before the task runs still appear in the sent string.
     */
    private static void forwardUnityEvent(final JSONObject parameters, final boolean isBackground)
    {
        sThreadPoolExecutor.execute( new Runnable()
        {
            @Override
            public void run()
            {
                final String serializedEvent = parameters.toString();
                if ( isBackground )
                {
                    backgroundCallback.onEvent( serializedEvent );
                }
                else
                {
                    UnityPlayer.UnitySendMessage( "MaxSdkCallbacks", "ForwardEvent", serializedEvent );
                }
            }
        } );
    }

    private static Map<String, String> deserializeEventParameters(String serializedEventParameters)
    {
        if ( !TextUtils.isEmpty( serializedEventParameters ) )
        {
            // Pairs split on the pair separator, then each pair on the key-value separator. For
            // example a, FS, 1, GS, b yields {a=1}, because "b" has no value and is dropped. A
            // repeated key keeps its last value, and null or empty input returns the immutable
            // empty map.
            final String[] eventParameterPairs = serializedEventParameters.split( SERIALIZED_KEY_VALUE_PAIR_SEPARATOR );

            final Map<String, String> eventParameters = new HashMap<>( eventParameterPairs.length );
            for ( String eventParameter : eventParameterPairs )
            {
                final String[] eventParameterKeyValue = eventParameter.split( SERIALIZED_KEY_VALUE_SEPARATOR );
                if ( eventParameterKeyValue.length == 2 )
                {
                    eventParameters.put( eventParameterKeyValue[0], eventParameterKeyValue[1] );
                }
            }

            return eventParameters;
        }

        return Collections.emptyMap();
    }

    private JSONObject getDefaultAdEventParameters(final String adEvent, final String adUnitId)
    {
        // Starts from a new getAdInfo object on every call and adds "name", so callers can add
        // keys without touching other events.
        JSONObject parameters = getAdInfo(adUnitId);
        JsonUtils.putString(parameters, "name", adEvent);
        return parameters;
    }

    private JSONObject getAdInfo(final String adUnitId)
    {
        // Only adUnitId varies: format, network, creative and revenue fields are empty strings,
        // placement is fixed at "str", and waterfallInfo is an empty object.
        final JSONObject adInfo = new JSONObject();

        JsonUtils.putString(adInfo, "adUnitId", adUnitId);
        JsonUtils.putString(adInfo, "adFormat", "");
        JsonUtils.putString(adInfo, "networkName", "");
        JsonUtils.putString(adInfo, "networkPlacement", "");
        JsonUtils.putString(adInfo, "creativeId", "");
        JsonUtils.putString( adInfo, "placement", "str" );
        JsonUtils.putString(adInfo, "revenue", "");
        JsonUtils.putString(adInfo, "revenuePrecision", "");
        JsonUtils.putJSONObject(adInfo, "waterfallInfo", createAdWaterfallInfo());

        return adInfo;
    }

    private JSONObject createAdWaterfallInfo() {
        return new JSONObject();
    }

    /**
     * Map events are serialised by propsStrFromDictionary rather than as JSON, so the same Unity
     * method receives two formats depending on which forward method was used.
     */
    private static void forwardUnityEventWithArgs(final Map<String, String> propsDictionary)
    {
        sThreadPoolExecutor.execute( new Runnable()
        {
            @Override
            public void run()
            {
                String serializedEvent = MaxUnityAdManager.propsStrFromDictionary( propsDictionary );
                UnityPlayer.UnitySendMessage( "MaxSdkCallbacks", "ForwardEvent", serializedEvent);
            }
        } );
    }

    /**
     * Writes one key=value line per entry, each ending in a newline. For example {name=X,
     * adUnitId=U} may come out as "adUnitId=U\nname=X\n", because HashMap order is unspecified. A
     * null value is written as "null", and any = or newline inside a key or value is copied as is.
     */
    public static String propsStrFromDictionary(final Map<String, String> propsDictionary)
    {
        final StringBuilder strBuilder = new StringBuilder( 64 );
        for ( Map.Entry<String, String> entry : propsDictionary.entrySet() )
        {
            strBuilder.append( entry.getKey() ).append( "=" ).append( entry.getValue() ).append( "\n" );
        }

        return strBuilder.toString();
    }

    private static class SdkThreadFactory
            implements ThreadFactory
    {
        public Thread newThread(Runnable r)
        {
            // Every pool thread gets this same name; being daemon threads, they do not keep the
            // process's JVM alive on their own.
            Thread thread = new Thread( r, "AppLovinSdk:Max-Unity-Plugin:shared" );
            thread.setDaemon( true );
            thread.setPriority( Thread.MAX_PRIORITY );
            thread.setUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler()
            {
                public void uncaughtException(Thread t, Throwable e)
                {
                    Log.e( TAG, "Caught unhandled exception", e );
                }
            } );
            return thread;
        }
    }
}
