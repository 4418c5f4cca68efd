/*
 * Shows a floating call-details panel over other apps and the lock screen, and lets the user move
 * it, close it or jump into MainActivity. show() must run first: it sets windowManager and
 * callView, which every other method reads. The update methods post their view changes to the
 * handler they are given and find child views through callView. dismiss() removes the panel and
 * clears callView. Context and action buttons dismiss the panel, then start MainActivity with a
 * "navigateTo" method and a JSON payload, and report the same pair to EventTracker.
 */
package com.zentanor.maplecrmapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import events.EventTracker;

/**
 * Holds one overlay at a time in callView; calling show() again replaces the field without
 * removing an earlier window.
 */
public class CallOverlay {

    private Context context;
    private WindowManager windowManager;
    /**
     * Null until show() inflates the layout and null again after dismiss(); every posted runnable
     * looks up its child views through this root.
     */
    public View callView;
    private final String TAG = CallOverlay.class.getSimpleName();

    CallOverlay(Context context) {

        this.context = context;
    }

    /**
     * Scales by screen density and truncates toward zero; at density 2.75, 160 dp gives 440 px and
     * 180 dp gives 495 px.
     */
    private int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    private void onDismissClicked(View v) {

        Log.d(TAG, "Clicked on Dismiss");

        dismiss();

    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity. MainActivity
     * reads the extras "method" and "data". The event is tracked only after startActivity returns,
     * so a failed start is logged and never tracked.
     */
    private void launchApp(String method, String data) {

        try {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("method", method);
            intent.putExtra("data", data);
            context.startActivity(intent);

            EventTracker.track(method, data);

        } catch (Exception e) {
            Log.e("launchApp Exception", e.getMessage());
        }
    }

    public void show() {

        try {
            // Kept in a field because dismiss() and the drag handler reuse this same manager to
            // update and remove the view.
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int LAYOUT_FLAG;
            // Android 8.0 and later accept only TYPE_APPLICATION_OVERLAY for windows drawn over
            // other apps; older releases use TYPE_PHONE.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
            }

            // The window spans the full width and wraps its height. NOT_FOCUSABLE keeps key focus
            // with the app underneath, and NOT_TOUCH_MODAL passes touches outside the panel to the
            // windows behind it. The remaining flags keep the screen on and show the panel over
            // the lock screen.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    ,
                    PixelFormat.TRANSLUCENT);

            // Initial placement: flush with the start edge and centred vertically, so x and y are
            // offsets from that point, not absolute coordinates.
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            params.x = 0;
            params.y = 0;

            // The root container swallows a BACK press so the key cannot close or bypass the
            // panel; every other key goes through normal dispatch.
            FrameLayout interceptorLayout = new FrameLayout(context) {

                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {

                    // Only fire on the ACTION_DOWN event, or you'll get two events (one for _DOWN, one for _UP)
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {

                        // Check if the BACK button is pressed
                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

                            Log.d(TAG, "BACK Button Pressed");

                            // Return true so the event is consumed here
                            return true;
                        }
                    }

                    // Otherwise don't intercept the event
                    return super.dispatchKeyEvent(event);
                }
            };

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null){
                // With a non-null root, inflate attaches the layout to interceptorLayout and
                // returns that root, so callView is the intercepting FrameLayout and the added
                // window includes the BACK handling.
                callView = inflater.inflate(R.layout.maple_call_details_layout, interceptorLayout);
                View dismissBtn = callView.findViewById(R.id.dialogCloseBtn);
                // The close button only removes the overlay; it does not start the app.
                dismissBtn.setOnClickListener(v -> onDismissClicked(v));



                // Handles dragging. ACTION_DOWN falls through to return true, which keeps the
                // gesture's later MOVE events coming to this listener. UP, CANCEL and other
                // actions return false.
                callView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()){
                            case MotionEvent.ACTION_DOWN: {
                            } break;
                            case MotionEvent.ACTION_MOVE: {
                                // Move the overlay so that its vertical centre follows the finger
                                int yd = view.getHeight() / 2;
                                int x = (int) motionEvent.getRawX();
                                // With a view height of 300 px and a finger at raw Y 900, yd is
                                // 150 and y is 750, so the panel's top sits 150 px above the
                                // finger and its middle sits under it.
                                int y = (int) motionEvent.getRawY() - yd;
                                // A fresh LayoutParams is built on each move with the same type
                                // and flags as at first, plus the new x and y.
                                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                                        WindowManager.LayoutParams.MATCH_PARENT, // Displays the overlay over any variation of screens
                                        WindowManager.LayoutParams.WRAP_CONTENT,
                                        x,
                                        y,
                                        LAYOUT_FLAG,
                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                                        PixelFormat.TRANSLUCENT);

                                // Switching to TOP|LEFT makes x and y absolute screen coordinates,
                                // matching the raw touch positions. The initial params instead
                                // used offsets from the vertical centre.
                                params.gravity = Gravity.TOP | Gravity.LEFT;

                                windowManager.updateViewLayout(callView, params);
                            } break;
                            default: {
                                return false;
                            }
                        }

                        return true;
                    }
                });

                // Added only after both listeners are attached. If adding fails, the exception is
                // caught below and callView stays set but has no parent.
                windowManager.addView(callView, params);
            }
            else {
                Log.e(TAG, "Layout Inflater Service is null; can't inflate and display R.layout.maple_call_details_layout");
            }

        } catch (Exception e) {
            // Every failure in show(), including a failed addView, ends here as a log entry;
            // nothing is rethrown to the caller.
            Log.e(TAG + "Exception", e.getMessage());

        }
    }

    public void dismiss(){
        // The null check and the reset make repeated calls no-ops; windowManager is set only in
        // show(), so this must follow it. A view that show() could not add has no parent and is
        // not removed.
        if (callView != null && callView.getParent() != null){
            windowManager.removeView(callView);
            callView = null;
        }
    }

    /**
     * Posting moves the view change onto the handler's thread, because views may only be touched
     * from the thread that created them. Any failure inside the runnable is caught and logged; for
     * example, a lookup after dismiss() has cleared callView.
     */
    protected void updateDuration (Handler mainThreadHandler, String duration) {

        mainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    TextView callerDuration = callView.findViewById(R.id.callDuration);
                    callerDuration.setText(duration);
                } catch (Exception e) {
                    Log.e(TAG + "Exception", e.getMessage());
                }
            }});
    }

    /**
     * Parses the CRM reply. RETURN "TRUE" fills in the contact, company and context details.
     * "FALSE" shows the ERROR text. Any other value, including a missing key, for which optString
     * returns "", shows "Unable to reach CRM". In each case the result ends up in callerName.
     */
    protected void showCrmDetails (Handler mainThreadHandler, String phoneNumber, JSONObject returnedObject) {

        mainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                // The overlay may have been dismissed before the CRM answered.
                if (callView == null) {
                    return;
                }

                String crmCallerName;
                String reached = returnedObject.optString("RETURN");

                if (reached.isEmpty() == false && reached.equals("TRUE")) {

                    // An empty or missing CONTACT_NAME leaves the name null, so callerName is made
                    // visible but shows no text.
                    if (returnedObject.optString("CONTACT_NAME").isEmpty() == false) {
                        crmCallerName = returnedObject.optString("CONTACT_NAME");
                    } else {
                        crmCallerName = null;
                    }

                    if (returnedObject.optString("COMPANY_NAME").isEmpty() == false) {
                        TextView companyName = callView.findViewById(R.id.companyName);
                        companyName.setVisibility(View.VISIBLE);
                        companyName.setText(returnedObject.optString("COMPANY_NAME"));
                    }

                    // A context id reveals the details row and divider and grows the dialog to 160
                    // dp. showActionButtons sets 180 dp, so whichever runnable the handler runs
                    // last decides the height.
                    if (returnedObject.optString("CONTEXT_ID").isEmpty() == false) {
                        View contextDetails = callView.findViewById(R.id.contextDetails);
                        contextDetails.setVisibility(View.VISIBLE);
                        View divider = callView.findViewById(R.id.callDialogDivider);
                        divider.setVisibility(View.VISIBLE);

                        LinearLayout callerNameLayout = callView.findViewById(R.id.mapleCallDialog);
                        ViewGroup.LayoutParams layoutParams = callerNameLayout.getLayoutParams();
                        layoutParams.height = dpToPx(160);
                        callerNameLayout.setLayoutParams(layoutParams);

                        if (returnedObject.optString("CONTEXT_ID").isEmpty() == false) {
                            TextView contextId = callView.findViewById(R.id.contextId);
                            // CONTEXT is lowercased and then capitalised. For example, CONTEXT
                            // "DEAL" with CONTEXT_ID "42" reads "Deal No: 42".
                            String page = returnedObject.optString("CONTEXT").toLowerCase();
                            contextId.setText((page.substring(0, 1).toUpperCase() + page.substring(1))
                                    + " No: "
                                    + returnedObject.optString("CONTEXT_ID"));
                        }

                        final View viewDetails = callView.findViewById(R.id.viewContextDetailsButton);
                        // The payload is built at click time from the captured reply. For a DEAL
                        // context it holds phone, context_id, read_only and page "deal_details".
                        viewDetails.setOnClickListener((v) -> {

                            // Pass the details back to the main app
                            JSONObject pageDetails = new JSONObject();
                            try {
                                pageDetails.put("phone", phoneNumber);
                                pageDetails.put("context_id", returnedObject.optString("CONTEXT_ID"));
                                pageDetails.put("read_only", returnedObject.optString("READ_ONLY"));
                                pageDetails.put("page", returnedObject.optString("CONTEXT").toLowerCase() + "_details");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The overlay is removed before the activity starts, so it is no
                            // longer drawn above the app when it opens.
                            dismiss();

                            launchApp("navigateTo", pageDetails.toString());

                        });

                    }

                } else if (reached.isEmpty() == false && reached.equals("FALSE")) {
                    // When the CRM answers but reports a failure, its ERROR message takes the
                    // place of the caller's name.
                    crmCallerName = returnedObject.optString("ERROR");
                } else {
                    crmCallerName = "Unable to reach CRM";
                }

                // Reached from all three branches, so the name row always becomes visible with
                // whichever text was chosen.
                TextView callerName = callView.findViewById(R.id.callerName);
                callerName.setVisibility(View.VISIBLE);
                callerName.setText(crmCallerName);
            }
        });

    }

    /**
     * Puts an icon at the left of the number to show the call direction. For any other CallType
     * the existing icon is left unchanged, but the number is still set.
     */
    protected void updateCallDirection (Handler mainThreadHandler, String phoneNumber, CallType callType){

        mainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                TextView callerNumber = callView.findViewById(R.id.callerNumber);
                // Set the correct icon (incoming, outgoing or missed)

                if (callType == CallType.INCOMING) {
                    callerNumber.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_call_received_18, 0, 0, 0);
                }
                else if (callType == CallType.OUTGOING) {
                    callerNumber.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_call_made_18, 0, 0, 0);
                }
                else if (callType == CallType.MISSED) {
                    callerNumber.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_call_missed_18, 0, 0, 0);
                }

                callerNumber.setText(phoneNumber);
            }});
    }

    /**
     * Shows the same fallback text that showCrmDetails uses when RETURN is neither "TRUE" nor
     * "FALSE".
     */
    protected void showCrmUnreachable (Handler mainThreadHandler) {

        mainThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                // The overlay may have been dismissed before the CRM answered.
                if (callView == null) {
                    return;
                }
                TextView callerName = callView.findViewById(R.id.callerName);
                callerName.setVisibility(View.VISIBLE);
                callerName.setText("Unable to reach CRM");
            }});
    }

    /**
     * Shows one button per feature found in the stored "userFeatures" string and wires each one to
     * open the matching add page in the app.
     */
    public void showActionButtons (Handler mainThreadHandler, String phoneNumber) {

        mainThreadHandler.post(new Runnable() {

            @Override
            public void run() {

                SharedPreferences prefs = context.getSharedPreferences(
                        "com.zentanor.maplecrmapp", Context.MODE_PRIVATE);
                // With no stored value the default "[]" matches none of the feature names below,
                // so no buttons appear.
                String featuresJsonString = prefs.getString("userFeatures", "[]");

                int featuresCount = 0;

                try {
                    // Details passed on when an action button is clicked
                    JSONObject pageDetails = new JSONObject();
                    pageDetails.put("phone", phoneNumber);

                    // The raw JSON text is searched as a plain string, not parsed. For example,
                    // "[\"LEAD\",\"DEAL\"]" shows the lead and deal buttons and sets featuresCount
                    // to 2.
                    if (featuresJsonString.contains("LEAD")) {

                        callView.findViewById(R.id.addLead).setVisibility(View.VISIBLE);

                        // Pass the details back to the main app
                        callView.findViewById(R.id.addLead).setOnClickListener((v) -> {

                            try {
                                pageDetails.put("page", "add_lead");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            dismiss();

                            launchApp("navigateTo", pageDetails.toString());
                        });
                        featuresCount += 1;
                    }

                    if (featuresJsonString.contains("ACCOUNT")) {
                        callView.findViewById(R.id.addAccount).setVisibility(View.VISIBLE);

                        // Pass the details back to the main app
                        callView.findViewById(R.id.addAccount).setOnClickListener((v) -> {

                            try {
                                pageDetails.put("page", "add_account");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            dismiss();

                            launchApp("navigateTo", pageDetails.toString());
                        });
                        featuresCount += 1;
                    }

                    if (featuresJsonString.contains("CUSTOMER")) {
                        callView.findViewById(R.id.addCustomer).setVisibility(View.VISIBLE);

                        // Pass the details back to the main app
                        callView.findViewById(R.id.addCustomer).setOnClickListener((v) -> {

                            try {
                                pageDetails.put("page", "add_customer");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            dismiss();

                            launchApp("navigateTo", pageDetails.toString());
                        });
                        featuresCount += 1;
                    }

                    if (featuresJsonString.contains("DEAL")) {
                        callView.findViewById(R.id.addDeal).setVisibility(View.VISIBLE);

                        // Pass the details back to the main app
                        callView.findViewById(R.id.addDeal).setOnClickListener((v) -> {

                            try {
                                pageDetails.put("page", "add_deal");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            dismiss();

                            launchApp("navigateTo", pageDetails.toString());
                        });

                        featuresCount += 1;
                    }

                    // If at least one feature matched, the dialog grows to 180 dp to fit the
                    // actions row, and the divider and the row itself are shown. With no features
                    // the layout is left as it was.
                    if (featuresCount > 0) {
                        LinearLayout callerNameLayout = callView.findViewById(R.id.mapleCallDialog);
                        ViewGroup.LayoutParams layoutParams = callerNameLayout.getLayoutParams();
                        layoutParams.height = dpToPx(180);
                        callerNameLayout.setLayoutParams(layoutParams);

                        callView.findViewById(R.id.callDialogDivider).setVisibility(View.VISIBLE);

                        View actionButtonsLayout = callView.findViewById(R.id.callDialogActions);
                        actionButtonsLayout.setVisibility(View.VISIBLE);
                    }

                } catch (JSONException e) {
                    // The only checked exception here comes from putting the phone number; if it
                    // is thrown, no buttons are shown.
                    e.printStackTrace();
                }

            }});
    }
}
