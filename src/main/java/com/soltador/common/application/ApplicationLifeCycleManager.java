/*
 * Relays application-level and activity-level active/inactive events through
 * LocalBroadcastManager, which delivers only within this process. The send methods pack a flag,
 * plus a name for activities, into an Intent under one of two actions. The inner receiver turns
 * each broadcast back into a call on the one registered listener. Nothing is delivered until
 * registerListener has run, since it registers the receiver for both actions; unregisterListener
 * detaches both. Sending with no listener set is allowed, and the broadcast then simply reaches no
 * receiver.
 */
package com.soltador.common.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soltador.utilities.Log;

public class ApplicationLifeCycleManager {

    public interface ApplicationLifeCycleListener {

        void onApplicationActive();

        void onApplicationInActive();

        void onActivityActive(String activityName);

        void onActivityInActive(String activityName);

    }

    /**
     * Two separate actions let the receiver tell application events from activity events by the
     * Intent's action alone.
     */
    private static final String ACTION_APPLICATION_LIFE_CYCLE_EVENTS = "com.soltador.common.application.application_life_cycle_events";
    private static final String ACTION_ACTIVITY_LIFE_CYCLE_EVENTS = "com.soltador.common.application.activity_life_cycle_events";


    private static final String EXTRA_NAME = "extra_name";
    /**
     * Boolean extra used by both actions; the receiver reads a missing value as false, which means
     * inactive.
     */
    private static final String EXTRA_ACTIVE = "extra_active";

    private static final String TAG = ApplicationLifeCycleManager.class.getSimpleName();
    private ApplicationLifeCycleListener mListener;
    private Context mContext;

    private ApplicationLifeCycleManagerReceiver mReceiver;




    /**
     * Turns each broadcast into exactly one listener call, chosen first by action and then by the
     * active flag; an action other than the two known ones is ignored.
     */
    private class ApplicationLifeCycleManagerReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(TAG, "ApplicationLifeCycleManagerReceiver:onReceive()");

            // Drops broadcasts that arrive while no listener is set.
            if(mListener == null || intent == null){
                return;
            }

            if(ACTION_APPLICATION_LIFE_CYCLE_EVENTS.equals(intent.getAction())){
                Log.v(TAG, "ApplicationLifeCycleManagerReceiver:onReceive() " + ACTION_APPLICATION_LIFE_CYCLE_EVENTS);
                if(intent.getBooleanExtra(EXTRA_ACTIVE, false)){
                    mListener.onApplicationActive();
                }else{
                    mListener.onApplicationInActive();
                }
            }else if(ACTION_ACTIVITY_LIFE_CYCLE_EVENTS.equals(intent.getAction())){
                // A null name passed to sendActivityLifeCycleEvent comes through here as null and
                // is forwarded unchanged.
                String activityName = intent.getStringExtra(EXTRA_NAME);
                if(intent.getBooleanExtra(EXTRA_ACTIVE, false)){
                    mListener.onActivityActive(activityName);
                }else{
                    mListener.onActivityInActive(activityName);
                }
            }

        }
    }


    /**
     * Called only from registerListener, after unregisterListener has already cleared mReceiver,
     * so a fresh receiver is created there. One receiver is registered under both filters so the
     * single listener sees both kinds of event.
     */
    private void registerReceiver(){
        Log.v(TAG, "registerReceiver()");
        if(mReceiver == null){
            mReceiver = new ApplicationLifeCycleManagerReceiver();
        }else{
            unregisterReceiver();
        }
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, new IntentFilter(ACTION_APPLICATION_LIFE_CYCLE_EVENTS));
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, new IntentFilter(ACTION_ACTIVITY_LIFE_CYCLE_EVENTS));
    }


    /**
     * A second call does nothing, because mReceiver is set to null after the first unregistration.
     */
    private void unregisterReceiver(){
        Log.v(TAG, "unregisterReceiver()");
        if(mReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }


    /**
     * Every broadcast lookup needs the context, so a null one is rejected at once. No receiver
     * exists until a listener is registered.
     */
    public ApplicationLifeCycleManager(Context context){
        Log.v(TAG, "ApplicationLifeCycleManager()");

        if(context == null){
            throw new IllegalStateException("Tried to initiate class with null context. Manager won't work");
        }
        mContext = context;
        mListener = null;
    }

    /**
     * Registers a listener that this class will report activity and application lifecycle events to. If a previous listener is registered, it will be overwritten.
     * @param listener the instance that will receive activity and application lifecycle events. Pass in null to deregister the previous listener.
     */
    public void registerListener(ApplicationLifeCycleListener listener){
        Log.v(TAG, "registerListener()");
        if(listener == null){
            Log.w(TAG, "Tried to register null listener. Unregistering previous listener");
            unregisterListener();
        }else {
            // Tearing down first keeps at most one receiver registered, so an event is not
            // delivered twice.
            unregisterListener();
            mListener = listener;
            registerReceiver();
        }
    }

    public void unregisterListener(){
        Log.v(TAG, "unregisterListener()");
        unregisterReceiver();
        mListener = null;
    }

    /**
     * true leads to onApplicationActive on the listener, false to onApplicationInActive.
     */
    public void sendApplicationLifeCycleEvent(boolean isResumed){
        Log.v(TAG, "sendApplicationLifeCycleEvent() " + isResumed);
        Intent intent = new Intent(ACTION_APPLICATION_LIFE_CYCLE_EVENTS);
        intent.putExtra(EXTRA_ACTIVE, isResumed);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * The name and flag travel as extras and reach onActivityActive or onActivityInActive.
     */
    public void sendActivityLifeCycleEvent(String activityName, boolean isResumed){
        Log.v(TAG, "sendActivityLifeCycleEvent() activityName: " + activityName + " isResumed: " + isResumed);
        Intent intent = new Intent(ACTION_ACTIVITY_LIFE_CYCLE_EVENTS);
        intent.putExtra(EXTRA_NAME, activityName);
        intent.putExtra(EXTRA_ACTIVE, isResumed);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

}
