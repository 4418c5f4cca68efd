/*
 * Watches phone-state broadcasts to show a CRM contact overlay during calls and to record each
 * finished call on a server. onReceive turns the sequence of RINGING, OFFHOOK and IDLE states into
 * events. Ringing, or an outgoing offhook, starts a contact lookup that fills a CallOverlay. The
 * return to idle is then handled as a missed, an ended incoming or an ended outgoing call. Call
 * data lives in static fields, so the state, number and start time captured by one broadcast are
 * read by later ones. Network work runs on plain threads kept alive with goAsync, and unsent call
 * entries are queued in shared preferences until the server accepts them.
 */
package com.zentanor.maplecrmapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeCallStateListener extends BroadcastReceiver {

    /**
     * Last state acted on. It starts idle and is only ever set from the TelephonyManager
     * constants.
     */
    private static String lastCallState = TelephonyManager.EXTRA_STATE_IDLE;
    private static Date callStartTime;
    /**
     * Set when a call starts ringing and cleared only when an outgoing call goes offhook; at idle
     * it separates an ended incoming call from an ended outgoing one.
     */
    private static boolean wasRinging;
    private static Handler uiHandler;
    private static String phoneNumber;
    /**
     * Set true when a lookup request starts and false only when the answer has a non-empty
     * CONTEXT_ID, so an unknown number or failed request leaves it true and the end handlers then
     * show action buttons.
     */
    private static boolean lookupPending;
    private static CallOverlay callOverlay;
    /**
     * Set after a call's lookup has run and cleared by each end handler, so lookupContact skips a
     * second run while the call lasts.
     */
    private static boolean callHandled;
    /**
     * Response of the latest contact lookup; logCall copies its CONTEXT and CONTEXT_ID into the
     * call entry.
     */
    private static JSONObject contactInfo;
    /**
     * Re-read from preferences on every broadcast; gates the overlay and the contact context in
     * logged entries.
     */
    public static boolean dialpadEnabled;
    /**
     * Context of the latest broadcast, used by helpers that run later or on other threads.
     */
    private static Context appContext;

    /**
     * Picks the largest whole unit below the next threshold. 45000 ms gives "45 Seconds"; 90000 ms
     * (one whole minute) gives "1 Minute"; 150000 ms gives "2 Minutes"; 3600000 ms gives "1 Hour".
     * Durations of 24 hours or more yield null.
     */
    private String formatDuration(long durationMillis) {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(durationMillis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(durationMillis);
        long hours = TimeUnit.MILLISECONDS.toHours(durationMillis);

        if (seconds < 60) {
            return seconds + " Seconds";
        } else if (minutes == 1) {
            return "1 Minute";
        } else if (minutes < 60) {
            return minutes + " Minutes";
        } else if (hours == 1) {
            return "1 Hour";
        } else if (hours < 24){
            return hours + " Hours";
        } else {
            return null;
        }
    }

    /**
     * Rows come newest first, so the first row whose number equals phoneNumber exactly is the
     * latest call to it. The duration is the call log's value in seconds, as text. Returns "0"
     * when no row matches, so such a call is logged as not connected.
     */
    private String getLastCallDuration() {
        Cursor cursor = appContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");
        int durationIndex = cursor.getColumnIndex(CallLog.Calls.DURATION);
        int numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);

        String duration = "0";
        while (cursor.moveToNext()) {
            String number = cursor.getString(numberIndex);
            if (number.equals(phoneNumber)) {
                duration = cursor.getString(durationIndex);
                break;
            }
        }
        cursor.close();

        return duration;
    }

    /**
     * Runs only when call logging is enabled. On a worker thread it builds an entry with the
     * number, duration in whole seconds, device time in epoch seconds and a type, queues it in
     * CALL_LOG and posts the queue. A zero duration turns INCOMING into MISSED and OUTGOING into
     * NOT CONNECTED; 65400 ms is sent as 65.
     */
    private void logCall(final String number, final CallType callType, final long duration) {
        Boolean callLogEnabled = appContext.getSharedPreferences("com.zentanor.maplecrmapp", Context.MODE_PRIVATE).getBoolean("isCallLoggingEnabled", false);
        if(callLogEnabled) {
            // Keeps the broadcast alive until the thread calls finish at the end of run.
            final PendingResult pendingResult = goAsync();
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        SharedPreferences preferences = appContext.getSharedPreferences("com.zentanor.maplecrmapp", Context.MODE_PRIVATE);
                        String baseUrl = preferences.getString("BASE_URL", null);
                        String orgId = preferences.getString("ORGID", null);
                        String token = preferences.getString("TOKEN", null);
                        String callLogData = preferences.getString("CALL_LOG", null);
                        String paramString;
                        JSONObject params = new JSONObject();
                        // Without a server address, org id and token, nothing is built, saved or
                        // sent.
                        if(baseUrl != null && orgId != null && token != null) {
                            params.put("PHONE_NO", number);
                            params.put("CALL_DURATION", TimeUnit.MILLISECONDS.toSeconds(duration));
                            params.put("DEVICE_TIMESTAMP", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
                            String type = callType == CallType.INCOMING ? "INCOMING" : "OUTGOING";
                            if (duration == 0 && callType == CallType.INCOMING) {
                                type = "MISSED";
                            } else if (duration == 0 && callType == CallType.OUTGOING) {
                                type = "NOT CONNECTED";
                            }
                            params.put("TYPE", type);
                            // The contact's context goes into the entry before it is saved and sent.
                            if (dialpadEnabled && contactInfo != null){
                                if (!contactInfo.optString("CONTEXT").isEmpty() && !contactInfo.optString("CONTEXT_ID").isEmpty()){
                                    {
                                        params.put("CONTEXT", contactInfo.optString("CONTEXT"));
                                        params.put("CONTEXT_ID", contactInfo.optString("CONTEXT_ID"));
                                    }
                                }
                            }


                            // CALL_LOG holds earlier unsent entries as comma-joined JSON objects,
                            // and the new entry is appended, so "{A}" plus {B} becomes "{A},{B}".
                            if(callLogData != null && !"".equals(callLogData) && !" ".equals(callLogData)){
                                paramString = callLogData + "," + params.toString();
                                Log.d("callLogData_1__", paramString);
                            } else {
                                paramString = params.toString();
                                Log.d("callLogData_3__", paramString);
                            }
                            // The queue is saved before the request, so after a failed send the
                            // entry stays queued and goes out with the next call's batch.
                            SharedPreferences.Editor editor = appContext.getSharedPreferences("com.zentanor.maplecrmapp",Context.MODE_APPEND).edit();
                            editor.putString("CALL_LOG", paramString);
                            editor.apply();

                            String result;
                            if(callLogData != null && !"".equals(callLogData) && !" ".equals(callLogData)) {
                                Log.d("if_block", "Entered If block");
                                // Wrapping the joined objects in brackets makes a JSON array, e.g.
                                // "[{A},{B}]", which is sent with the org id and token.
                                JSONArray call_logs= new JSONArray("[" + paramString + "]");
                                JSONObject multipleParams = new JSONObject();
                                multipleParams.put("ORGID", orgId);
                                multipleParams.put("TOKEN", token);
                                multipleParams.put("CALL_LOGS", call_logs);
                                // Keep the token out of the log
                                JSONObject loggedMultipleParams = new JSONObject(multipleParams.toString());
                                loggedMultipleParams.remove("TOKEN");
                                Log.d("parameter", loggedMultipleParams.toString());
                                result = ApiClient.INSTANCE.postJson(baseUrl + "/add_multiple_call_logs", multipleParams);
                                Log.d("multiple_API", result);
                                try
                                {
                                    JSONObject response = new JSONObject(result);
                                    String return_arr = response.getString("RETURN");
                                    Log.d("response_return", return_arr);

                                    // Only a RETURN of TRUE empties the queue; any other answer
                                    // keeps every entry for the next try.
                                    if(return_arr.equals("TRUE")){
                                        editor.putString("CALL_LOG", "").apply();
                                    }

                                }catch (JSONException e){
                                    Log.d("Error", e.toString());
                                }
                            } else {
                                // Credentials are added after paramString was taken, so the queued
                                // copy of this entry holds no org id or token.
                                params.put("ORGID", orgId);
                                params.put("TOKEN", token);
                                // Keep the token out of the log
                                JSONObject loggedParams = new JSONObject(params.toString());
                                loggedParams.remove("TOKEN");
                                Log.d("API_Param", loggedParams.toString());
                                result = ApiClient.INSTANCE.postJson(baseUrl + "/add_call_log", params);
                                Log.d("API", result);
                                if (new JSONObject(result).optString("RETURN").equals("TRUE")) {
                                    editor.putString("CALL_LOG", "").apply();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception is only logged; the thread still goes on to finish the
                        // pending result.
                        Log.d("entered_catch_block", "got exception");
                        Log.e("Exception", e.getMessage());
                    }
                    // finish ends the async broadcast only when goAsync returned a result.
                    if (pendingResult!= null){
                            Log.d("result", "is not null");
                        try {
                            Log.d("result_Values", pendingResult.toString());
                            Log.d("result", "try block");
                            pendingResult.finish();
                        }catch (Exception e) {
                            Log.d("result", "got Exception");
                            Log.e("Exception", e.getMessage());
                        }
                    } else {
                        Log.d("result", "is  null");
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * With the dialpad on, this reopens the overlay via lookupContact when it has no view, then
     * shows the start time and duration and logs the call; otherwise it only logs. Incoming
     * duration is end minus start, where start was reset at pickup. Answered at 10:00:00 and ended
     * at 10:02:30 gives 150000 ms, shown as "10:00 AM (2 Minutes)".
     */
    private void handleCallEnded(final String number, final Date callStartTime, final Date callEndTime, final CallType callType) {
        if(dialpadEnabled){
            if(callOverlay.callView == null)
            {
                lookupContact(appContext, number, callType);
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm aa");
            if(callType == CallType.INCOMING){
                long callDuration = callEndTime.getTime() - callStartTime.getTime();
                logCall(number, callType, callDuration);
                String durationString = formatDuration(callDuration);
                callOverlay.updateDuration(uiHandler, simpleDateFormat.format(callStartTime).toString() + " (" + durationString + ")");
            } else if(callType == CallType.OUTGOING){
                // Outgoing duration is read from the call log one second later, scaled from
                // seconds to milliseconds: "42" becomes 42000 ms, shown as "42 Seconds" and sent
                // as 42.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        long callDuration = Long.parseLong(getLastCallDuration())*1000;
                        String durationString = formatDuration(callDuration);
                        callOverlay.updateDuration(uiHandler, simpleDateFormat.format(callStartTime).toString() + " (" + durationString + ")");
                        logCall(number, callType, callDuration);

                    }
                }, 1000);
            }
        } else{
            if(callType == CallType.INCOMING){
                long callDuration = callEndTime.getTime() - callStartTime.getTime();
                logCall(number, callType, callDuration);
            } else if(callType == CallType.OUTGOING){
                // Same delayed call-log read as above, without updating the overlay.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        long callDuration = Long.parseLong(getLastCallDuration())*1000;
                        logCall(number, callType, callDuration);
                    }
                }, 1000);
            }
        }

    }

    /**
     * Runs only with the dialpad on and no lookup yet for this call. It replaces any open overlay
     * with a new one showing the number, direction and start time. Then, on a worker thread, it
     * GETs contact_lookup with the URL-encoded number, org id and token.
     */
    private void lookupContact(final Context context, final String number, final CallType callType) {
        if (dialpadEnabled && !callHandled)
        {
            if (callOverlay != null) {
                callOverlay.dismiss();
            }
            callOverlay = new CallOverlay(context);
            callOverlay.show();

            callOverlay.updateCallDirection(uiHandler, number, callType);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm aa");
            callOverlay.updateDuration(uiHandler, simpleDateFormat.format(callStartTime).toString());

            final PendingResult pendingResult = goAsync();
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        SharedPreferences preferences = context.getSharedPreferences("com.zentanor.maplecrmapp", Context.MODE_PRIVATE);

                        String baseUrl = preferences.getString("BASE_URL", null);
                        String orgId = preferences.getString("ORGID", null);
                        String token = preferences.getString("TOKEN", null);

                        if (baseUrl != null && orgId != null && token != null) {
                            lookupPending = true;
                                        String result = null;
                                        try {
                                            result = ApiClient.INSTANCE.get(baseUrl + "/contact_lookup?PHONE_NO=" + URLEncoder.encode(number, "UTF-8")
                                                    + "&ORGID=" + URLEncoder.encode(orgId, "UTF-8") + "&TOKEN=" + URLEncoder.encode(token, "UTF-8"));
                                            Log.d("API", result);
                                        } catch (Exception ex) {
                                            Log.d("API", ex.getMessage());
                                        }
                                        // A null body from a failed request shows the unreachable
                                        // state. A body that does not parse as JSON reaches the
                                        // outer catch and shows it too.
                                        if (result != null) {
                                            // Stored even when no contact matches, so logCall
                                            // reads whatever the latest lookup returned.
                                            contactInfo = new JSONObject(result);
                                            if(contactInfo.optString("CONTEXT_ID") != null && !contactInfo.optString("CONTEXT_ID").isEmpty()){
                                                lookupPending = false;
                                            }
                                            callOverlay.showCrmDetails(uiHandler, number, contactInfo);
                                        } else {
                                            callOverlay.showCrmUnreachable(uiHandler);
                                        }
                        }
                    } catch (Exception ex) {
                        callOverlay.showCrmUnreachable(uiHandler);
                        Log.e("Exception", ex.getMessage());
                    }
                    pendingResult.finish();
                }
            };
            thread.start();
        }
    }

    /**
     * callHandled is cleared first so handleCallEnded can rerun the lookup; buttons follow only
     * when the lookup found no contact context.
     */
    protected void onIncomingCallEnded(String number, Date start, Date end) {
        callHandled = false;
        handleCallEnded(number, start, end, CallType.INCOMING);
        if(lookupPending){
            callOverlay.showActionButtons(uiHandler, number);
        }
    }

    /**
     * Shows the overlay for the ringing number, then marks the call handled so later states do not
     * look it up again.
     */
    protected void onIncomingRinging(final String number, Date start) {
        lookupContact(appContext, number, CallType.INCOMING);
        callHandled = true;
    }

    /**
     * Drops the broadcast unless it is a phone-state change, call logging or the dialpad is
     * enabled, both READ_PHONE_STATE and READ_CALL_LOG are granted, and its extras contain
     * incoming_number.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        appContext = context;
        Bundle bundle = intent.getExtras();
        String action = intent.getAction();
        SharedPreferences preferences = appContext.getSharedPreferences("com.zentanor.maplecrmapp", Context.MODE_PRIVATE);
        // Read before any early return, so the static flag tracks the preference on every
        // broadcast.
        dialpadEnabled = preferences.getBoolean("isDialpadEnabled", false);
        boolean callLogEnabled = preferences.getBoolean("isCallLoggingEnabled", false);
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
           return;
        }
        if (!dialpadEnabled && !callLogEnabled){
            return;
        }
        if (appContext.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                || (appContext.checkCallingOrSelfPermission(android.Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED)) {
          return;
        }
        uiHandler = new Handler();

        List<String> keys = (bundle != null) ? new ArrayList<String>(bundle.keySet()) : new ArrayList<String>();
        if (!keys.contains("incoming_number"))
            return;

        String state = intent.getStringExtra("state");
        String incomingNumber = intent.getStringExtra("incoming_number");
        String outgoingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        // The outgoing-number extra wins over incoming_number; with neither, the number is empty.
        String number = outgoingNumber != null ? outgoingNumber : (incomingNumber != null ? incomingNumber : "");
        if (state == null)
            return;
        // A broadcast repeating the state already acted on is ignored.
        if (lastCallState.equals(state))
            return;
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            // WE HAVE AN INCOMING CALL AND THE PHONE IS "RINGING"
            wasRinging = true;
            callStartTime = new Date();
            lastCallState = TelephonyManager.EXTRA_STATE_RINGING;
            phoneNumber = number;
            onIncomingRinging(number, callStartTime);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            if (lastCallState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                // WE HAVE A MISSED CALL AND THE PHONE HAS HANGEDUP
                lastCallState = TelephonyManager.EXTRA_STATE_IDLE;
                onMissedCall(phoneNumber, callStartTime);
            } else if (wasRinging) {
                // OUR RINGING CALL ENDED (WE EITHER PICKED IT UP AND THEN
                // ENDED IT
                // OR THE CALLER HUNG UP). THE PHONE NOW RETURNS TO IDLE
                lastCallState = TelephonyManager.EXTRA_STATE_IDLE;
                onIncomingCallEnded(phoneNumber, callStartTime, new Date());
            } else {
                // WE MADE AN OUTGOING CALL THAT HAS ENDED
                lastCallState = TelephonyManager.EXTRA_STATE_IDLE;
                onOutgoingCallEnded(phoneNumber, callStartTime, new Date());
            }
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            if (lastCallState != TelephonyManager.EXTRA_STATE_RINGING) {
                // WE HAVE AN OUTGOING CALL. WE GO DIRECTLY FROM IDLE TO
                // OFFHOOK YEY
                wasRinging = lastCallState.equals(TelephonyManager.EXTRA_STATE_RINGING); // FALSE
                callStartTime = new Date();
                phoneNumber = number;
                onOutgoingCallStarted(number, callStartTime);
            } else {
                // LETS START TIMING FOR THIS INCOMING CALL SINCE WE HAVE
                // PICKED UP. WE DON'T NEED A CRMUI SINCE CALL IS ALREADY
                // CONNECTED AT THIS POINT
                callStartTime = new Date();
            }
            lastCallState = TelephonyManager.EXTRA_STATE_OFFHOOK;
        }
    }

    /**
     * Zero duration makes logCall record the entry as MISSED; the overlay is not updated here.
     */
    protected void onMissedCall(String number, Date start) {
        callHandled = false;
        logCall(number, CallType.INCOMING, 0);
    }

    /**
     * Mirrors onIncomingCallEnded for outgoing calls, whose duration comes from the call log.
     */
    protected void onOutgoingCallEnded(String number, Date start, Date end) {
        callHandled = false;
        handleCallEnded(number, start, end, CallType.OUTGOING);
        if(lookupPending){
            callOverlay.showActionButtons(uiHandler, number);
        }
    }

    /**
     * Opens the overlay for the dialed number and marks the call handled.
     */
    protected void onOutgoingCallStarted(final String number, Date start) {
        lookupContact(appContext, number, CallType.OUTGOING);
        callHandled = true;
    }
}
