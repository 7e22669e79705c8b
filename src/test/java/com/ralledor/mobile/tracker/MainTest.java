/*
 * Robolectric tests that drive MainActivity against the test server and database from AppTestBase,
 * and check the screen, the cache and the server's account records. Before each test, circle()
 * gives signed-in Ann a circle holding Bob, whose location is two minutes old. Each test then
 * opens the activity and waits for the member list to reach a row count, because rows arrive
 * asynchronously. It then acts through rows, the map, dialogs, toasts and notifications. The
 * Contacts provider answers the contact picker. Its static number and the default Locale outlive a
 * test, so the test that changes them restores both in a finally block.
 */
package com.ralledor.mobile.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import androidx.core.content.ContextCompat;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ralledor.mobile.tracker.data.preferences.MTrackerPrefs;
import com.ralledor.mobile.tracker.data.response.SignInResponseData;
import com.ralledor.mobile.tracker.service.MTrackerFCMService;
import com.ralledor.mobile.tracker.ui.details.DetailsActivity;
import com.ralledor.mobile.tracker.ui.main.MainActivity;
import com.ralledor.mobile.tracker.workmanagers.CheckRequestWorkManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppTestBase {
    private SignInResponseData ann;
    private SignInResponseData bob;
    private MainActivity main;

    /** A contact row for the picker to hand back. */
    public static class Contacts extends ContentProvider {
        /**
         * Static and read on every query, so a test can change what the picker hands back; it is
         * shared by all tests in the JVM and must be put back afterwards.
         */
        static String number = "(202) 555-0177";
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, selection and order and returns one row of number then name under the
         * caller's projection. MatrixCursor.addRow throws unless the projection has exactly two
         * columns, and the values only line up if the number column comes first.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {number, "Zoe Park"});
            return c;
        }
        /**
         * The provider is only queried; the write methods return null or zero and store nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Runs before each test, so every test starts with two members: Ann, who is signed in, and
     * Bob. The third argument of invite names how the invitation is answered: in the tests null
     * leaves a member "invited", and mt_deny.php shows "access denied".
     */
    @Before
    public void circle() throws Exception {
        ann = signedIn("Ann", "+1", "2025550101");
        bob = account("Bob", "+1", "2025550102");
        invite(ann, bob, "mt_approve.php");
        // The timestamp is in seconds, now minus 120, which the list renders as "2 minutes ago";
        // "85" with "Charging" selects the charging-80 battery icon.
        putLocation(bob, 48.137, 11.575, System.currentTimeMillis() / 1000 - 120, "85", "Charging");
    }

    /**
     * Looked up on each call because open() replaces main.
     */
    private RecyclerView list() {
        return main.findViewById(R.id.recyclerview);
    }

    /**
     * Needs Contacts registered under the authority test.contacts first. It captures the
     * ACTION_PICK intent the invite button starts and replies with a URI on that authority, so the
     * activity reads the row from Contacts. It then confirms the dialog that follows.
     */
    private void pickContact() {
        main.findViewById(R.id.button_invite_member).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://test.contacts/1")));
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The count includes the signed-in user's own row, so the circle from circle() waits for 2.
     */
    private void openAndWaitFor(int rows) {
        open();
        waitUntil(rows + " rows", () -> list().getAdapter().getItemCount() == rows);
    }

    private View row(int position) {
        return row(list(), position);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Drawables loaded from one resource share a ConstantState, so comparing states matches icons
     * where comparing Drawable instances would not.
     */
    private Drawable.ConstantState icon(int drawable) {
        return ContextCompat.getDrawable(app, drawable).getConstantState();
    }

    private Drawable.ConstantState icon(View row) {
        return ((ImageView) row.findViewById(R.id.battery)).getDrawable().getConstantState();
    }

    /**
     * getMapAsync calls back later; the one-element array lets the lambda hand the map out, and
     * waitUntil blocks until it has.
     */
    private GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitUntil("the map", () -> map[0] != null);
        return map[0];
    }

    @Test
    public void circleListsMembersAndCachesThem() throws Exception {
        SignInResponseData cara = account("Cara", "+1", "2025550103");
        invite(ann, cara, null);
        SignInResponseData dan = account("Dan", "+1", "2025550104");
        invite(ann, dan, "mt_deny.php");
        putLocation(ann, 48.1, 11.5, System.currentTimeMillis() / 1000, "15", "Idle");
        openAndWaitFor(4);
        assertEquals("Ann (+12025550101)", text(row(0), R.id.name));
        assertEquals(icon(R.drawable.ic_battery_alert_black_24dp), icon(row(0)));
        View bobRow = row(1);
        assertEquals(icon(R.drawable.ic_battery_charging_80_black_24dp), icon(bobRow));
        // Coordinates are shown with five decimals, so 48.137 reads 48.13700.
        assertEquals("@ 48.13700, 11.57500", text(bobRow, R.id.address));
        assertEquals("85%", text(bobRow, R.id.percents));
        assertEquals("2 minutes ago", text(bobRow, R.id.time));
        assertEquals("invited", text(row(2), R.id.address));
        assertEquals(View.GONE, row(2).findViewById(R.id.battery).getVisibility());
        assertEquals("access denied", text(row(3), R.id.address));
        // offMain runs the DAO query off the main thread; all four members must be in the local
        // cache, not only on screen.
        assertEquals(4, offMain(() -> db().circleDao().getCircleMembers()).size());
    }

    @Test
    public void withServerGoneCachedRowsStayAndRetryAsksAgain() {
        openAndWaitFor(2);
        server.stop();
        main.findViewById(R.id.button_retry).performClick();
        waitUntil("no internet", () -> "No internet connection".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Bob (+12025550102)", text(row(1), R.id.name));
        assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void tappingMemberPinsThemAndPopupOpensDetails() throws Exception {
        SignInResponseData eve = account("Eve", "+1", "2025550105");
        invite(ann, eve, "mt_approve.php");
        openAndWaitFor(3);
        GoogleMap map = map();
        row(2).performClick();
        assertEquals("This member has no locations yet", ShadowToast.getTextOfLatestToast());
        row(1).performClick();
        assertEquals(2, map.getMarkers().size());
        assertEquals(new LatLng(48.137, 11.575), map.getMarkers().get(0).getPosition());
        assertEquals(new LatLng(48.137, 11.575), map.getCameraTarget());
        Marker popup = map.getMarkers().get(1);
        assertNotNull(popup.getIcon().getBitmap());
        map.clickMarker(popup);
        ShadowActivity.IntentForResult details = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DetailsActivity.class.getName(), details.intent.getComponent().getClassName());
        assertEquals("Bob", details.intent.getStringExtra("CIRCLE_NAME"));
        assertEquals(bob.getRecid(), details.intent.getStringExtra("CIRCLE_ID"));
    }

    @Test
    public void contactFromPickerIsInvited() {
        Robolectric.setupContentProvider(Contacts.class, "test.contacts");
        openAndWaitFor(2);
        pickContact();
        waitUntil("invite sent", () -> "Invite sent".equals(ShadowToast.getTextOfLatestToast()));
        waitUntil("the invited row", () -> list().getAdapter().getItemCount() == 3);
        assertEquals("invited", text(row(2), R.id.address));
        assertEquals("Zoe Park", server.accountByNumber("+12025550177").name);
    }

    @Test
    public void inviteWithoutKnownCountryThenAgainIsRefused() {
        Robolectric.setupContentProvider(Contacts.class, "test.contacts");
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.ENGLISH);
        Contacts.number = "+1 202 555 0177";
        try {
            openAndWaitFor(2);
            java.util.List<com.ralledor.mobile.tracker.utils.ViewState> states = new java.util.ArrayList<>();
            // observeForever records every emitted state, not just the latest, so the error state
            // is found even if later states replace it.
            main.getMViewModel().getViewStateLiveData().observeForever(states::add);
            pickContact();
            waitUntil("invite sent", () -> "Invite sent".equals(ShadowToast.getTextOfLatestToast()));
            pickContact();
            waitUntil("the refusal", () -> "Zoe Park is in your circle already".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(states.stream().anyMatch(v -> v.getError() && "Zoe Park is in your circle already".equals(v.getErrorMessage())));
        } finally {
            java.util.Locale.setDefault(locale);
            Contacts.number = "(202) 555-0177";
        }
    }

    @Test
    public void longPressDeletesMemberButNotYourself() {
        openAndWaitFor(2);
        row(0).performLongClick();
        assertEquals("You can't delete yourself", message(latestDialog()));
        latestDialog().dismiss();
        row(1).performLongClick();
        assertEquals("Are you sure you want to delete Bob?", message(latestDialog()));
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil("Bob gone", () -> list().getAdapter().getItemCount() == 1);
        assertTrue(server.account(Integer.parseInt(ann.getRecid())).circle.isEmpty());
    }

    @Test
    public void invitationDialogsApproveAndDeny() throws Exception {
        SignInResponseData cara = account("Cara", "+1", "2025550103");
        invite(cara, ann, null);
        SignInResponseData dan = account("Dan", "+1", "2025550104");
        invite(dan, ann, null);
        openAndWaitFor(2);
        waitUntil("two dialogs", () -> main.getArrayMapDialogInvitations().size() == 2);
        assertEquals("Dan (+12025550104) wishes to add you to the circle", message(latestDialog()));
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        android.app.Dialog caraDialog = org.robolectric.shadows.ShadowDialog.getShownDialogs().get(org.robolectric.shadows.ShadowDialog.getShownDialogs().size() - 2);
        press((androidx.appcompat.app.AlertDialog) caraDialog, DialogInterface.BUTTON_POSITIVE);
        waitUntil("Cara in the circle", () -> list().getAdapter().getItemCount() == 3);
        assertEquals("Cara (+12025550103)", text(row(2), R.id.name));
        assertTrue(server.account(Integer.parseInt(ann.getRecid())).pending.isEmpty());
        assertEquals("0", server.account(Integer.parseInt(dan.getRecid())).circle.get(Integer.parseInt(ann.getRecid()))[1]);
    }

    @Test
    public void backgroundCheckNotifiesAndActionApproves() throws Exception {
        SignInResponseData cara = account("Cara", "+1", "2025550103");
        invite(cara, ann, null);
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(CheckRequestWorkManager.class).build());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil("a notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Cara (+12025550103) wishes to add you to the circle", shadowOf(n).getContentText().toString());
        assertEquals("Approve", n.actions[0].title.toString());
        assertEquals("Deny", n.actions[1].title.toString());
        n.actions[0].actionIntent.send();
        waitUntil("approved on the server", () -> server.account(Integer.parseInt(ann.getRecid())).pending.isEmpty());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertEquals("1", server.account(Integer.parseInt(cara.getRecid())).circle.get(Integer.parseInt(ann.getRecid()))[1]);
    }

    @Test
    public void deviceDetailsSentOnOpenAndOnNewToken() {
        String token = koin(MTrackerPrefs.class).getPushNotificationsToken();
        assertNotNull(token);
        open();
        waitUntil("device details", () -> server.account(Integer.parseInt(ann.getRecid())).deviceDetails != null);
        assertTrue(server.account(Integer.parseInt(ann.getRecid())).deviceDetails.contains(token));
        Robolectric.buildService(MTrackerFCMService.class).create().get().onNewToken("token-2");
        assertEquals("token-2", koin(MTrackerPrefs.class).getPushNotificationsToken());
        waitUntil("new token sent", () -> server.account(Integer.parseInt(ann.getRecid())).deviceDetails.contains("token-2"));
    }

    @Test
    public void launchIsCountedAndBackCloses() {
        open();
        assertEquals(1, app.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE).getInt("launch_times", 0));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
