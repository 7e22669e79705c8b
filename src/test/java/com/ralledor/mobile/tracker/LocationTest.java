/*
 * Tests location sharing against the replacement. A location simulated on the shadow
 * LocationManager starts LocationIntentService, and the uploaded values are then checked in the
 * replacement. Sharing state and reboots decide whether updates are registered at all.
 * DetailsActivity shows a member's history one day at a time, drawn from the server and from Room,
 * along with its share and delete menu. Histories are seeded through putLocation or direct Room
 * inserts, with times from at.
 */
package com.ralledor.mobile.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import apiserver.ApiServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.ralledor.mobile.tracker.data.preferences.MTrackerPrefs;
import com.ralledor.mobile.tracker.data.response.LocationItem;
import com.ralledor.mobile.tracker.data.response.SignInResponseData;
import com.ralledor.mobile.tracker.service.LocationIntentService;
import com.ralledor.mobile.tracker.ui.details.DetailsActivity;
import com.ralledor.mobile.tracker.ui.details.DetailsAdapter;
import com.ralledor.mobile.tracker.ui.main.MainActivity;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AppTestBase {

    @Test
    public void sharedFixReachesTheServer() throws Exception {
        SignInResponseData ann = signedIn("Ann", "+1", "2025550101");
        // The sticky battery intent the service reads: level 42 of scale 100 should be sent as
        // "42", and the charging status as "Charging".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Opening the main screen with a signed-in user is expected to register the update request
        // that simulateFix then triggers.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent update = simulateFix(52.52, 13.405);
        assertEquals(LocationIntentService.class.getName(), update.getComponent().getClassName());
        // The started service is only recorded, so it is built here and its onHandleIntent is run
        // by hand.
        Robolectric.buildIntentService(LocationIntentService.class, update).create().get().onHandleIntent(update);
        ApiServer.Account me = server.account(Integer.parseInt(ann.getRecid()));
        // Double.toString of 52.52 sends "52.52" unchanged.
        assertEquals("52.52", me.latitude);
        assertEquals("13.405", me.longitude);
        assertEquals("42", me.battery);
        assertEquals("Charging", me.batteryStatus);
        assertEquals(1, server.locationsOf(me.recid).size());
    }

    @Test
    public void sharingOffSchedulesNothing() throws Exception {
        signedIn("Ann", "+1", "2025550101");
        // With sharing off the main screen is expected to register nothing, so no service starts.
        koin(MTrackerPrefs.class).enableShareLocation(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(simulateFix(52.52, 13.405));
    }

    private void boot() {
        // Sent as the system would after a restart; settle lets the receiver's work finish.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
    }

    @Test
    public void rebootSchedulesOnlyForSignedInUserSharing() throws Exception {
        // Three boots: with no user, with a user whose sharing is off, then with sharing on. Only
        // the last is expected to register updates.
        boot();
        assertNull("no user", simulateFix(1, 1));
        signedIn("Ann", "+1", "2025550101");
        koin(MTrackerPrefs.class).enableShareLocation(false);
        boot();
        assertNull("sharing off", simulateFix(1, 1));
        koin(MTrackerPrefs.class).enableShareLocation(true);
        boot();
        assertNotNull(simulateFix(1, 1));
    }

    /**
     * Local midnight of today moved by dayOffset days and hour hours, in seconds: at(-1, 12) is
     * noon yesterday and at(0, 0) is today's midnight.
     */
    private static long at(int dayOffset, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.add(Calendar.DATE, dayOffset);
        c.add(Calendar.HOUR_OF_DAY, hour);
        // Milliseconds were not cleared, but dividing by 1000 drops them.
        return c.getTimeInMillis() / 1000;
    }

    private DetailsActivity details(SignInResponseData member, String name) {
        Intent open = new Intent(app, DetailsActivity.class).putExtra("CIRCLE_NAME", name).putExtra("CIRCLE_ID", member.getRecid());
        return Robolectric.buildActivity(DetailsActivity.class, open).setup().get();
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recyclerview);
    }

    @Test
    public void historyByDayFromServerAndRoom() throws Exception {
        SignInResponseData ann = signedIn("Ann", "+1", "2025550101");
        SignInResponseData bob = account("Bob", "+1", "2025550102");
        // Bob approves Ann's invitation before his three positions are posted: one yesterday at
        // noon, and two today at 01:00 and 02:00.
        invite(ann, bob, "mt_approve.php");
        putLocation(bob, 10.0, 20.0, at(-1, 12), "50", "Idle");
        putLocation(bob, 11.0, 21.0, at(0, 1), "50", "Idle");
        putLocation(bob, 12.0, 22.0, at(0, 2), "50", "Idle");

        DetailsActivity screen = details(bob, "Bob");
        // A one-element array so the callback lambda can store the map.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Today's positions load first: two rows, with the newest at position 0.
        waitUntil("today's rows", () -> list(screen).getAdapter().getItemCount() == 2);
        assertEquals("Bob", screen.getSupportActionBar().getTitle());
        SimpleDateFormat day = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);
        assertEquals(day.format(at(0, 0) * 1000), ((TextView) screen.findViewById(R.id.date)).getText().toString());
        View newest = row(list(screen), 0);
        // Coordinates are shown with five decimals.
        assertEquals("@ 12.00000, 22.00000", ((TextView) newest.findViewById(R.id.address)).getText().toString());
        assertEquals(new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(at(0, 2) * 1000),
                ((TextView) newest.findViewById(R.id.time)).getText().toString());
        // One marker per row of the day, and one polyline through the day's points.
        assertEquals(2, map[0].getMarkers().size());
        assertEquals(2, map[0].getPolylines().get(0).getPoints().size());
        GoogleMap late = new GoogleMap();
        // A map handed over after the data arrived still gets the markers. Its camera is on 11.0,
        // 21.0, the older of today's points.
        screen.onMapReady(late);
        assertEquals(2, late.getMarkers().size());
        assertEquals(new LatLng(11.0, 21.0), late.getCameraTarget());
        // Tapping a row moves the first map's camera to that row's point.
        row(list(screen), 1).performClick();
        assertEquals(new LatLng(11.0, 21.0), map[0].getCameraTarget());

        // Each back step loads the previous day: yesterday has one row, and the day before has
        // none, so the empty view shows.
        screen.findViewById(R.id.back_date).performClick();
        waitUntil("yesterday's row", () -> list(screen).getAdapter().getItemCount() == 1);
        assertEquals(day.format(at(-1, 0) * 1000), ((TextView) screen.findViewById(R.id.date)).getText().toString());
        screen.findViewById(R.id.back_date).performClick();
        waitUntil("an empty day", () -> screen.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(0, list(screen).getAdapter().getItemCount());

        // A new screen for today finds three rows. Room then holds four positions, today's three
        // and the one from yesterday loaded while stepping back.
        putLocation(bob, 13.0, 23.0, at(0, 3), "50", "Idle");
        DetailsActivity again = details(bob, "Bob");
        waitUntil("the newer row", () -> list(again).getAdapter().getItemCount() == 3);
        // The range 0 to Long.MAX_VALUE covers every time.
        assertEquals(4, offMain(() -> db().locationHistoryDao().getUserLocationHistory(bob.getRecid(), 0, Long.MAX_VALUE)).size());
    }

    @Test
    public void refusedHistoryShowsStoredRowsResyncReplaced() throws Exception {
        SignInResponseData ann = signedIn("Ann", "+1", "2025550101");
        SignInResponseData bob = account("Bob", "+1", "2025550102");
        // Left pending: no answer is posted.
        invite(ann, bob, null);
        String ts = String.valueOf(at(0, 1));
        // Two inserts that differ only in latitude; the screen is expected to show a single row
        // holding the later value, 11.0.
        for (String lat : new String[] {"10.0", "11.0"}) {
            offMain(() -> {
                db().locationHistoryDao().insertAll(java.util.Collections.singletonList(new LocationItem(7, bob.getRecid(), 1, lat, "20.0", "", ts)));
                return null;
            });
        }
        DetailsActivity screen = details(bob, "Bob");
        waitUntil("the stored row", () -> list(screen).getAdapter().getItemCount() == 1);
        assertEquals("11.0", ((DetailsAdapter) list(screen).getAdapter()).getItem(0).getLatitude());
    }

    @Test
    public void shareAndDeleteFromTheMenu() throws Exception {
        SignInResponseData ann = signedIn("Ann", "+1", "2025550101");
        SignInResponseData bob = account("Bob", "+1", "2025550102");
        invite(ann, bob, "mt_approve.php");

        DetailsActivity own = details(ann, "Ann");
        // Deleting one's own entry is refused with a dialog.
        shadowOf(own).clickMenuItem(R.id.delete);
        assertEquals("You can't delete yourself", message(latestDialog()));

        DetailsActivity screen = details(bob, "Bob");
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text carries the app's store id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.ralledor.mobile.tracker"));
        shadowOf(screen).clickMenuItem(R.id.delete);
        assertEquals("Are you sure you want to delete Bob?", message(latestDialog()));
        // Confirming is expected to delete Bob on the server, after which the screen finishes with
        // RESULT_OK and Ann's circle is empty.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil("the screen closes", screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(server.account(Integer.parseInt(ann.getRecid())).circle.isEmpty());
    }
}
