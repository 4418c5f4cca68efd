/*
 * Drives the app's call handling end to end under Robolectric. Each test sends PHONE_STATE
 * broadcasts with phoneState and waits with await or awaitLookup while background work finishes.
 * It then checks the overlay window and the call logs received by a CrmServer on loopback. setUp
 * starts that server with the settings the main app would store and registers CallLogProvider as
 * the system call log. tearDown ends any open call, closes the overlay and stops the server.
 * Shared state lives in the app's preferences file and in the static CallLogProvider.latestCall,
 * which outgoing calls set before they start.
 */
package com.zentanor.maplecrmapp;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import crm.CrmServer;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Phone calls, driven by PHONE_STATE broadcasts that reach the manifest's receiver as Android sends them. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallTest {

    /**
     * ringingShowsTheCallerFromTheCrm expects this number to find Ada Park of Northwind Ltd with
     * lead 42 in stubs/crm/contacts.json, while UNKNOWN below is expected to find no contact.
     */
    static final String KNOWN = "+15550100";
    static final String UNKNOWN = "+15550199";
    /**
     * Regular expression for a 12-hour clock time such as 09:05 PM, which starts the callDuration
     * text. Tests append the bracketed duration, so 09:05 PM (42 Seconds) matches after an
     * outgoing call of 42 seconds.
     */
    static final String TIME = "\\d\\d:\\d\\d [AP]M";

    /** The system call log: its one row is the number and duration (in seconds) of the latest call. */
    public static class CallLogProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, and the test reaches it
         * only through this field. Holds the number and the duration in seconds, both as strings.
         */
        static String[] latestCall;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query gets the same one-row cursor, whatever the URI, projection, selection or
            // sort order, so latestCall reads as the newest call. The columns are NUMBER then
            // DURATION, the order of latestCall.
            MatrixCursor cursor = new MatrixCursor(new String[] {CallLog.Calls.NUMBER, CallLog.Calls.DURATION});
            cursor.addRow(latestCall);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // True tells Android the provider loaded; there is nothing to set up.
            return true;
        }

        /**
         * The type and write methods here change nothing and return null or 0; the tests feed the
         * provider only through latestCall.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The Robolectric application of the current test; Robolectric gives each test a fresh one.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file that startCrmAsTheMainAppWould fills, so an edit here overrides
     * those settings for the calls that follow. commit writes each change before the next
     * broadcast.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.zentanor.maplecrmapp", Context.MODE_PRIVATE);
    /**
     * Started in setUp and stopped in tearDown; tests read what it received through callLogs.
     */
    private CrmServer crm;

    /**
     * Starts the CRM stand-in with the contacts in stubs/, stores the settings that the main app
     * would, with the overlay and call logging on, and grants the phone permissions.
     */
    static CrmServer startCrmAsTheMainAppWould() throws Exception {
        // Static so PhoneCallExample, which has no setUp, can prepare the app the same way.
        Application app = RuntimeEnvironment.getApplication();
        // The path is relative to the working directory, so the tests expect to run from the
        // project root. ORG1 and T0KEN must equal the ORGID and TOKEN stored below, or every
        // endpoint answers Invalid ORGID or TOKEN. The refusal test brings that about by changing
        // TOKEN alone.
        CrmServer crm = new CrmServer("ORG1", "T0KEN", new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/crm/contacts.json")))));
        // BASE_URL points the app at this server's free loopback port. With the features LEAD and
        // DEAL, unknownNumberOffersActionsThatOpenTheApp expects the Deal action shown and the
        // Account action hidden.
        app.getSharedPreferences("com.zentanor.maplecrmapp", Context.MODE_PRIVATE).edit()
                .putString("BASE_URL", crm.baseUrl()).putString("ORGID", "ORG1").putString("TOKEN", "T0KEN")
                .putBoolean("isDialpadEnabled", true).putBoolean("isCallLoggingEnabled", true)
                .putString("userFeatures", "[\"LEAD\",\"DEAL\"]").commit();
        // Without READ_CALL_LOG no overlay appears, as the test that denies it shows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        return crm;
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server on a new port, with the preferences rewritten to match.
        crm = startCrmAsTheMainAppWould();
        // Registered under the call log's authority, so queries of the CallLog.Calls content URI
        // reach CallLogProvider.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
    }

    /** Ends a call that a failed test left open, so that the listener's static state starts the next test at IDLE. */
    @After
    public void tearDown() {
        // Sent even when the test already ended its call, since
        // repeatedStatesAndCopiesWithoutTheNumberAreIgnored shows that a second IDLE logs nothing
        // more.
        phoneState(EXTRA_STATE_IDLE, KNOWN);
        if (overlay() != null) {
            // overlay() returns the newest window, so this closes one a test left open.
            view(R.id.dialogCloseBtn).performClick();
        }
        // Stops the server without waiting, so later requests to its port are refused.
        crm.stop();
    }

    /** Sends a PHONE_STATE broadcast as Android does, through the manifest's receiver. */
    static void phoneState(String state, String number) {
        // RINGING before OFFHOOK makes an incoming call, while OFFHOOK with no RINGING makes an
        // outgoing one, as the tests use them.
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        // A null number leaves EXTRA_INCOMING_NUMBER out, giving the copy of the broadcast without
        // the number that the app is expected to ignore.
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Robolectric queues the broadcast on the main looper, and running the looper delivers it
        // before this returns, so callers can check the overlay at once. Work started on other
        // threads still needs await.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The overlay's window, or null when none is open. */
    static View overlay() {
        // Robolectric's window manager lists the views added, in order. The last one is taken as
        // the overlay, and an empty list means none is open.
        List<View> views = ((ShadowWindowManagerImpl) shadowOf((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    private static View view(int id) {
        // Precondition: an overlay is open, or overlay() gives null and this throws
        // NullPointerException.
        return overlay().findViewById(id);
    }

    private String text(int id) {
        // The id must name a TextView in the overlay, or the cast fails.
        return ((TextView) view(id)).getText().toString();
    }

    /** Polls for up to five seconds, running the main looper, while background threads work. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 passes of 10 ms give the five seconds. Each pass runs the main looper, so results
        // that background threads post to it are applied before the condition is checked again.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more after the last pass and fails the test if the condition never held.
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the CRM's answer, or its absence, shows in the overlay. */
    static void awaitLookup() throws InterruptedException {
        // The visibility check comes after overlay() != null in the same expression, so view is
        // not called while no window is open. The tests show callerName holding the contact, the
        // CRM's error or Unable to reach CRM.
        await(() -> overlay() != null && view(R.id.callerName).getVisibility() == View.VISIBLE);
    }

    private JSONObject awaitLog(int count) throws InterruptedException {
        // Waits for exactly count logs, so more logs than expected fail the wait just as fewer do.
        await(() -> crm.callLogs().size() == count);
        // Counts from 1: awaitLog(2) returns the second log received, at index 1.
        return crm.callLogs().get(count - 1);
    }

    /** An outgoing call, with its duration in the system call log, shown and logged a second after it ends. */
    private void outgoingCall(String number, String seconds) throws InterruptedException {
        // The call log holds the number as dialled, so its duration applies to this call.
        outgoingCall(number, number, seconds);
    }

    /** The same, with the call log holding the number as loggedNumber. */
    private void outgoingCall(String number, String loggedNumber, String seconds) throws InterruptedException {
        // Set before the call starts, so the row is ready when the call log is read after IDLE.
        CallLogProvider.latestCall = new String[] {loggedNumber, seconds};
        // No RINGING comes first, so this is an outgoing call, and awaitLookup lets the contact
        // show before the call ends.
        phoneState(EXTRA_STATE_OFFHOOK, number);
        awaitLookup();
        phoneState(EXTRA_STATE_IDLE, number);
        // Advances the looper's clock by one second and runs what falls due, so the delayed step
        // happens without a real one-second wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void ringingShowsTheCallerFromTheCrm() throws Exception {
        phoneState(EXTRA_STATE_RINGING, KNOWN);
        awaitLookup();
        assertEquals(KNOWN, text(R.id.callerNumber));
        // Index 0 of the compound drawables is the left one. An incoming call shows the
        // received-call icon there, and outgoingCallTakesItsDurationFromTheCallLog expects the
        // made-call icon.
        assertEquals(R.drawable.ic_baseline_call_received_18,
                shadowOf(((TextView) view(R.id.callerNumber)).getCompoundDrawables()[0]).getCreatedFromResId());
        // While the call lasts, the duration text holds only the time.
        assertTrue(text(R.id.callDuration).matches(TIME));
        assertEquals("Ada Park", text(R.id.callerName));
        assertEquals("Northwind Ltd", text(R.id.companyName));
        assertEquals("Lead No: 42", text(R.id.contextId));
        assertEquals(View.VISIBLE, view(R.id.contextDetails).getVisibility());
        phoneState(EXTRA_STATE_IDLE, KNOWN);
        // Waiting for the log of this unanswered call lets it finish before tearDown.
        awaitLog(1);
    }

    @Test
    public void crmRefusalShowsItsErrorAndNoAnswerShowsUnreachable() throws Exception {
        // Only the token changes, so the server rejects the lookup and the overlay shows its ERROR
        // text.
        prefs.edit().putString("TOKEN", "wrong").commit();
        phoneState(EXTRA_STATE_RINGING, KNOWN);
        awaitLookup();
        assertEquals("Invalid ORGID or TOKEN", text(R.id.callerName));
        // Ends the first call so the next RINGING starts a new one.
        phoneState(EXTRA_STATE_IDLE, KNOWN);

        // Binding port 0 and closing the socket leaves a port nothing listens on, so the lookup is
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            prefs.edit().putString("BASE_URL", "http://127.0.0.1:" + closed.getLocalPort()).commit();
        }
        phoneState(EXTRA_STATE_RINGING, KNOWN);
        awaitLookup();
        assertEquals("Unable to reach CRM", text(R.id.callerName));
        phoneState(EXTRA_STATE_IDLE, KNOWN);
    }

    @Test
    public void answeredCallShowsItsDurationAndIsLoggedAsIncoming() throws Exception {
        phoneState(EXTRA_STATE_RINGING, KNOWN);
        awaitLookup();
        // The second spent ringing is not counted. About 1.1 s off hook is logged as CALL_DURATION
        // 1, not 2, so the duration runs from OFFHOOK and drops the fraction.
        Thread.sleep(1000);
        phoneState(EXTRA_STATE_OFFHOOK, KNOWN);
        Thread.sleep(1100);
        phoneState(EXTRA_STATE_IDLE, KNOWN);
        JSONObject log = awaitLog(1);
        assertEquals(KNOWN, log.getString("PHONE_NO"));
        assertEquals("INCOMING", log.getString("TYPE"));
        assertEquals(1, log.getLong("CALL_DURATION"));
        // CONTEXT and CONTEXT_ID come from the contact matched for KNOWN.
        assertEquals("LEAD 42", log.getString("CONTEXT") + " " + log.getString("CONTEXT_ID"));
        assertTrue(text(R.id.callDuration).matches(TIME + " \\(1 Seconds\\)"));
    }

    @Test
    public void unconnectedCallsAreLoggedAsMissedOrNotConnected() throws Exception {
        phoneState(EXTRA_STATE_RINGING, KNOWN);
        awaitLookup();
        // IDLE straight after RINGING, with no OFFHOOK, is a missed call of duration 0.
        phoneState(EXTRA_STATE_IDLE, KNOWN);
        JSONObject missed = awaitLog(1);
        assertEquals("MISSED", missed.getString("TYPE"));
        assertEquals(0, missed.getLong("CALL_DURATION"));

        // An outgoing call whose call log row shows 0 seconds is logged as NOT CONNECTED.
        outgoingCall(KNOWN, "0");
        assertEquals("NOT CONNECTED", awaitLog(2).getString("TYPE"));

        // The call log holds the call under another format, so it has no duration for it.
        outgoingCall(KNOWN, "5550100", "42");
        assertEquals("NOT CONNECTED", awaitLog(3).getString("TYPE"));
    }

    @Test
    public void outgoingCallTakesItsDurationFromTheCallLog() throws Exception {
        // The 42 seconds come from CallLogProvider's row, not from timing the call, which lasts no
        // real time here.
        outgoingCall(KNOWN, "42");
        assertEquals(R.drawable.ic_baseline_call_made_18,
                shadowOf(((TextView) view(R.id.callerNumber)).getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals("Ada Park", text(R.id.callerName));
        assertTrue(text(R.id.callDuration).matches(TIME + " \\(42 Seconds\\)"));
        JSONObject log = awaitLog(1);
        assertEquals("OUTGOING", log.getString("TYPE"));
        assertEquals(42, log.getLong("CALL_DURATION"));
    }

    @Test
    public void durationsAreShownInTheirLargestWholeUnit() throws Exception {
        // Logging is turned off, so the loop checks the shown text alone.
        prefs.edit().putBoolean("isCallLoggingEnabled", false).commit();
        // The duration shows in the largest unit that fits, rounded down, with a plural above 1.
        // For example, 150 seconds is 2.5 minutes and shows as 2 Minutes.
        String[][] cases = {{"59", "59 Seconds"}, {"60", "1 Minute"}, {"150", "2 Minutes"},
                {"3600", "1 Hour"}, {"7200", "2 Hours"}, {"86400", "null"}};
        for (String[] durationAndShown : cases) {
            outgoingCall(KNOWN, durationAndShown[0]);
            assertTrue(text(R.id.callDuration).endsWith("(" + durationAndShown[1] + ")"));
        }
    }

    @Test
    public void queuedLogsGoInOnePostAndAreThenCleared() throws Exception {
        // A queued log under CALL_LOG, stored as a single JSON object.
        prefs.edit().putString("CALL_LOG", "{\"PHONE_NO\":\"+15550111\",\"CALL_DURATION\":5,\"TYPE\":\"INCOMING\"}").commit();
        phoneState(EXTRA_STATE_RINGING, KNOWN);
        awaitLookup();
        phoneState(EXTRA_STATE_IDLE, KNOWN);
        // Both logs arrive: the queued one first, then the new missed call second.
        assertEquals(KNOWN, awaitLog(2).getString("PHONE_NO"));
        assertEquals("+15550111", crm.callLogs().get(0).getString("PHONE_NO"));
        // The queue is cleared to an empty string, not removed; a missing key would give null here
        // and fail the check.
        await(() -> prefs.getString("CALL_LOG", null).isEmpty());

        outgoingCall(KNOWN, "7");
        awaitLog(3);
        // The pause gives a resend of the cleared entry time to show up as a fourth log; exactly
        // three must remain.
        Thread.sleep(200);
        assertEquals(3, crm.callLogs().size());
        await(() -> prefs.getString("CALL_LOG", null).isEmpty());
    }

    @Test
    public void unknownNumberOffersActionsThatOpenTheApp() throws Exception {
        phoneState(EXTRA_STATE_RINGING, UNKNOWN);
        awaitLookup();
        phoneState(EXTRA_STATE_OFFHOOK, UNKNOWN);
        phoneState(EXTRA_STATE_IDLE, UNKNOWN);
        awaitLog(1);
        // After a call from an unknown number the actions appear, following the features stored in
        // startCrmAsTheMainAppWould.
        assertEquals(View.VISIBLE, view(R.id.callDialogActions).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.addDeal).getVisibility());
        assertEquals(View.GONE, view(R.id.addAccount).getVisibility());

        view(R.id.addLead).performClick();
        // The click closes the overlay and starts MainActivity with method navigateTo and a JSON
        // data string.
        assertNull(overlay());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("navigateTo", started.getStringExtra("method"));
        JSONObject data = new JSONObject(started.getStringExtra("data"));
        assertEquals(UNKNOWN, data.getString("phone"));
        assertEquals("add_lead", data.getString("page"));
        // EventTracker.track logs its event and data joined by a space, so the click was tracked
        // as navigateTo with the same data.
        assertEquals("navigateTo " + started.getStringExtra("data"), ShadowLog.getLogsForTag("EventTracker").get(0).msg);
    }

    @Test
    public void viewButtonOpensTheContactInTheFlutterApp() throws Exception {
        phoneState(EXTRA_STATE_RINGING, KNOWN);
        awaitLookup();
        view(R.id.viewContextDetailsButton).performClick();
        assertNull(overlay());
        Intent started = shadowOf(app).getNextStartedActivity();
        JSONObject data = new JSONObject(started.getStringExtra("data"));
        assertEquals(KNOWN, data.getString("phone"));
        // context_id 42 is the lead shown in contextId.
        assertEquals("42", data.getString("context_id"));
        assertEquals("FALSE", data.getString("read_only"));
        assertEquals("lead_details", data.getString("page"));

        // The test expects that creating MainActivity with the started intent hands method and
        // data to the channel, logged under the MethodChannel tag with the channel name.
        Robolectric.buildActivity(MainActivity.class, started).create();
        assertEquals("com.zentanor.maplecrmapp navigateTo " + started.getStringExtra("data"),
                ShadowLog.getLogsForTag("MethodChannel").get(0).msg);
        phoneState(EXTRA_STATE_IDLE, KNOWN);
        awaitLog(1);
    }

    @Test
    public void overlayMovesWithTheFingerSwallowsBackAndCloses() throws Exception {
        phoneState(EXTRA_STATE_RINGING, KNOWN);
        awaitLookup();
        View overlay = overlay();
        long now = SystemClock.uptimeMillis();
        // The finger goes down at 5000, 5000 and the window still lands at 120 across, so x
        // follows the finger's position rather than its travel. y places the finger at the
        // window's vertical middle.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5000, 5000, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 120, 900, 0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        assertEquals(120, params.x);
        assertEquals(900 - overlay.getHeight() / 2, params.y);

        // The overlay consumes the back key and returns true.
        assertTrue(overlay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        view(R.id.dialogCloseBtn).performClick();
        assertNull(overlay());
        // Closing the overlay does not end the call, which is still logged on IDLE.
        phoneState(EXTRA_STATE_IDLE, KNOWN);
        awaitLog(1);
    }

    @Test
    public void overlayClosedBeforeTheCrmAnswersOrNeverShownStaysClosed() throws Exception {
        // The CRM answers, first with the contact and then with nothing, only once the overlay is closed.
        String answer = "{\"RETURN\":\"TRUE\",\"CONTACT_NAME\":\"Ada Park\"}";
        // Two rounds: first a full HTTP 200 reply carrying the contact, then an empty string,
        // where the connection closes with no reply.
        for (String response : new String[] {"HTTP/1.1 200 OK\r\nContent-Length: " + answer.length() + "\r\n\r\n" + answer, ""}) {
            // A bare socket takes the one lookup, so the test decides when the answer is sent.
            try (ServerSocket slowCrm = new ServerSocket(0)) {
                prefs.edit().putString("BASE_URL", "http://127.0.0.1:" + slowCrm.getLocalPort()).commit();
                phoneState(EXTRA_STATE_RINGING, KNOWN);
                // The overlay is closed while the lookup still waits for its answer.
                view(R.id.dialogCloseBtn).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // accept blocks until the app connects. One read of up to 4096 bytes takes the
                // request before the reply is written.
                try (Socket lookup = slowCrm.accept()) {
                    lookup.getInputStream().read(new byte[4096]);
                    lookup.getOutputStream().write(response.getBytes());
                }
            }
            // Waits for the answer to reach the main thread, then runs it.
            for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                // Polls up to five seconds, until the main looper has something queued.
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Neither the late answer nor the failure may reopen the window.
            assertNull(overlay());
            phoneState(EXTRA_STATE_IDLE, KNOWN);
        }

        // Without the overlay permission, Android refuses the window, and closing it must not throw.
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The proxy wraps the real window manager: addView throws, and every other call goes
        // through to the real one, so removeView still works.
        CallOverlay refused = new CallOverlay(new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return !WINDOW_SERVICE.equals(name) ? super.getSystemService(name)
                        : Proxy.newProxyInstance(getClassLoader(), new Class<?>[] {WindowManager.class}, (proxy, method, args) -> {
                            if (method.getName().equals("addView")) {
                                throw new WindowManager.BadTokenException("permission denied for window type");
                            }
                            return method.invoke(windows, args);
                        });
            }
        });
        // show meets the refused addView, and dismiss then closes a window that was never added.
        refused.show();
        refused.dismiss();
    }

    @Test
    public void nothingHappensWhenTurnedOffOrNotPermittedAndLoggingWorksWithoutTheOverlay() throws Exception {
        // With the overlay and logging both off, a call shows nothing.
        prefs.edit().putBoolean("isDialpadEnabled", false).putBoolean("isCallLoggingEnabled", false).commit();
        phoneState(EXTRA_STATE_RINGING, KNOWN);
        assertNull(overlay());

        prefs.edit().putBoolean("isDialpadEnabled", true).putBoolean("isCallLoggingEnabled", true).commit();
        // With the settings on but READ_CALL_LOG denied, there is still no overlay.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        phoneState(EXTRA_STATE_RINGING, KNOWN);
        assertNull(overlay());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        // With the permission back and logging on but the overlay off, no window opens, yet the
        // ended call is logged as MISSED.
        prefs.edit().putBoolean("isDialpadEnabled", false).commit();
        phoneState(EXTRA_STATE_RINGING, KNOWN);
        assertNull(overlay());
        phoneState(EXTRA_STATE_IDLE, KNOWN);
        assertEquals("MISSED", awaitLog(1).getString("TYPE"));
    }

    @Test
    public void repeatedStatesAndCopiesWithoutTheNumberAreIgnored() throws Exception {
        // A broadcast without the number opens nothing.
        phoneState(EXTRA_STATE_RINGING, null);
        assertNull(overlay());

        phoneState(EXTRA_STATE_RINGING, KNOWN);
        awaitLookup();
        phoneState(EXTRA_STATE_IDLE, KNOWN);
        awaitLog(1);
        // A second IDLE after the call ended is ignored: 200 ms later the CRM still holds one log.
        phoneState(EXTRA_STATE_IDLE, KNOWN);
        Thread.sleep(200);
        assertEquals(1, crm.callLogs().size());
    }
}
