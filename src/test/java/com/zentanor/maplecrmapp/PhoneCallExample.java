/*
 * Reuses PhoneCallTest's static helpers to play one answered incoming call against CrmServer. It
 * prints the result rather than asserting it: the text in the overlay's visible text views and the
 * call logs the server received. Having no setUp, it starts the server itself and stops it at the
 * end.
 */
package com.zentanor.maplecrmapp;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static com.zentanor.maplecrmapp.PhoneCallTest.await;
import static com.zentanor.maplecrmapp.PhoneCallTest.awaitLookup;
import static com.zentanor.maplecrmapp.PhoneCallTest.overlay;
import static com.zentanor.maplecrmapp.PhoneCallTest.phoneState;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import crm.CrmServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric plays Android for one incoming call that is answered and ended two seconds
 * later, against the CRM stand-in. Run with: mvn test -Dtest=PhoneCallExample [-Dnumber=+15550199]
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallExample {

    @Test
    public void incomingCall() throws Exception {
        // Any number can be tried with -Dnumber; the default is PhoneCallTest.KNOWN, which finds a
        // contact.
        String number = System.getProperty("number", "+15550100");
        CrmServer crm = PhoneCallTest.startCrmAsTheMainAppWould();
        phoneState(EXTRA_STATE_RINGING, number);
        // Waits for the lookup before answering, so the overlay already shows the caller.
        awaitLookup();
        phoneState(EXTRA_STATE_OFFHOOK, number);
        // Two seconds of real time off hook.
        Thread.sleep(2000);
        phoneState(EXTRA_STATE_IDLE, number);
        // The log arrives only after IDLE, so the test waits up to five seconds for it.
        await(() -> !crm.callLogs().isEmpty());

        System.out.println("The overlay shows:");
        print(overlay());
        System.out.println("The CRM received the call logs: " + crm.callLogs());
        crm.stop();
    }

    private static void print(View view) {
        // An invisible view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Each visible TextView prints as its resource id name followed by its text.
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
