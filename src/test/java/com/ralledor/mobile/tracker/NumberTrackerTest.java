/*
 * Robolectric tests of the phone-number lookup screen, its details screen and the details map.
 * openFromMain reaches the lookup screen through the main menu, and pickUs chooses the first
 * country in the picker. search types a number, taps search and returns the
 * HistoryFindNumberEntity that the details screen is started with. The tests cover input checks,
 * lookups of a known and an unknown number, newest-first history and its clearing, and keeping the
 * chosen country across recreation. The details tests open NumberTrackerDetailsActivity directly
 * with a built entity to check fields, sharing, inviting and locating.
 */
package com.ralledor.mobile.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.ralledor.mobile.tracker.data.response.SignInResponseData;
import com.ralledor.mobile.tracker.db.entity.HistoryFindNumberEntity;
import com.ralledor.mobile.tracker.ui.main.MainActivity;
import com.ralledor.mobile.tracker.ui.number_tracker.NumberTrackerActivity;
import com.ralledor.mobile.tracker.ui.number_tracker_details.NumberTrackerDetailsActivity;
import com.ralledor.mobile.tracker.ui.number_tracker_details.NumberTrackerDetailsMapActivity;
import com.ybs.countrypicker.CountryPicker;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NumberTrackerTest extends AppTestBase {

    /**
     * Clicks the search menu item on a freshly set-up main screen and returns the activity that
     * click started.
     */
    private NumberTrackerActivity openFromMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.search);
        return nextActivity(main, NumberTrackerActivity.class);
    }

    /**
     * settle() lets the picker fragment be added before it is found by tag. Position 0 is clicked,
     * and the tests expect that entry to give the +1 country, as the "United States" addresses and
     * +1 numbers below show.
     */
    private static void pickUs(NumberTrackerActivity screen) {
        screen.findViewById(R.id.country_input).performClick();
        settle();
        CountryPicker picker = (CountryPicker) screen.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ((AlertDialog) picker.getDialog()).getListView().performItemClick(null, 0, 0);
    }

    /** Searches the number and returns the lookup the details screen was opened with. */
    private static HistoryFindNumberEntity search(NumberTrackerActivity screen, String number) {
        ((EditText) screen.findViewById(R.id.number_input)).setText(number);
        screen.findViewById(R.id.search_button).performClick();
        Intent[] opened = new Intent[1];
        // getNextStartedActivity consumes each intent it returns, so the poll that finds one must
        // also keep it in the array.
        waitUntil("the details screen", () -> (opened[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(NumberTrackerDetailsActivity.class.getName(), opened[0].getComponent().getClassName());
        // The lookup result travels as a Serializable extra under "DATA".
        return (HistoryFindNumberEntity) opened[0].getSerializableExtra("DATA");
    }

    private static String rowName(RecyclerView rv, int position) {
        return ((TextView) row(rv, position).findViewById(R.id.tv_name)).getText().toString();
    }

    @Test
    public void lookupStoresHistoryNewestFirstAndClears() throws Exception {
        signedIn("Ann", "+1", "2025550101");
        SignInResponseData bob = account("Bob Stone", "+1", "2025550102");
        putLocation(bob, 48.137, 11.575, 1700000000, "50", "Idle");
        NumberTrackerActivity screen = openFromMain();

        screen.findViewById(R.id.search_button).performClick();
        assertEquals("Select country code", ShadowToast.getTextOfLatestToast());
        pickUs(screen);
        screen.findViewById(R.id.search_button).performClick();
        assertEquals("Enter the phone number", ShadowToast.getTextOfLatestToast());

        HistoryFindNumberEntity found = search(screen, "2025550102");
        assertEquals("Bob Stone", found.getName());
        assertEquals("Bob", found.getFirstName());
        assertEquals("+12025550102", found.getNumber());
        assertEquals("Fixed line or mobile", found.getType());
        assertTrue(found.getAddress(), found.getAddress().startsWith("48.13700, 11.57500, ") && found.getAddress().endsWith(", United States"));
        assertEquals(48.137, found.getLat(), 1e-9);

        // An unknown number still opens details, with no name and no latitude. Its address must
        // not start with the empty coordinate part, but must still end with the country.
        HistoryFindNumberEntity stranger = search(screen, "2025550199");
        assertNull(stranger.getName());
        assertNull(stranger.getLat());
        assertFalse(stranger.getAddress().startsWith(","));
        assertTrue(stranger.getAddress().endsWith("United States"));

        RecyclerView history = screen.findViewById(R.id.recycler_view);
        // History is newest first, so the stranger is row 0, shown as "N/A" for the missing name.
        waitUntil("two history rows", () -> history.getAdapter().getItemCount() == 2);
        assertEquals("N/A (+12025550199)", rowName(history, 0));
        assertEquals("Bob Stone (+12025550102)", rowName(history, 1));

        // Clearing asks for confirmation; afterwards the list, the empty view and the stored
        // history must all agree.
        screen.findViewById(R.id.clear_button).performClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil("an empty history", () -> history.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty).getVisibility());
        assertEquals(0, offMain(() -> db().searchHistoryDao().getHistory()).size());
    }

    @Test
    public void numberThatCantBeParsedIsRefusedAfterRecreation() throws Exception {
        signedIn("Ann", "+1", "2025550101");
        org.robolectric.android.controller.ActivityController<NumberTrackerActivity> controller = Robolectric.buildActivity(NumberTrackerActivity.class).setup();
        pickUs(controller.get());
        NumberTrackerActivity screen = controller.recreate().get();
        ((EditText) screen.findViewById(R.id.number_input)).setText("12");
        screen.findViewById(R.id.search_button).performClick();
        waitUntil("the refusal", () -> "Check that the phone number is correct".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen.findViewById(R.id.search_button).isEnabled());
        assertEquals(0, offMain(() -> db().searchHistoryDao().getHistory()).size());
    }

    /**
     * Opens the details screen straight from an intent carrying the entity and its number, so no
     * lookup is needed.
     */
    private static NumberTrackerDetailsActivity details(HistoryFindNumberEntity data) {
        Intent open = new Intent().putExtra("DATA", data).putExtra("PHONE_NUMBER", data.getNumber());
        open.setClassName("com.ralledor.mobile.tracker", NumberTrackerDetailsActivity.class.getName());
        return Robolectric.buildActivity(NumberTrackerDetailsActivity.class, open).setup().get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowShareInviteAndLocate() throws Exception {
        SignInResponseData ann = signedIn("Ann", "+1", "2025550101");
        // The last two arguments, 38.9 and -77.03, are the coordinates the map test expects; the
        // nulls leave education and relationship to show "N/A".
        HistoryFindNumberEntity data = new HistoryFindNumberEntity("Cara Doe", "Mobile", "Cara", "Doe", 1700000000000L, "US",
                "+12025550103", null, "Main St 1, Washington, United States", "Acme Mobile", null, null, 38.9, -77.03);
        NumberTrackerDetailsActivity screen = details(data);
        assertEquals("+12025550103", text(screen, R.id.tv_number));
        assertEquals("Acme Mobile", text(screen, R.id.tv_carrier));
        assertEquals("Mobile", text(screen, R.id.tv_type));
        assertEquals("N/A", text(screen, R.id.tv_education));
        assertEquals("N/A", text(screen, R.id.tv_relationship));
        // Two drawables from one resource are separate objects, so the default avatar is matched
        // by comparing bitmap pixels with sameAs.
        assertTrue(((BitmapDrawable) ContextCompat.getDrawable(screen, R.drawable.ic_user)).getBitmap()
                .sameAs(((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_ava)).getDrawable()).getBitmap()));

        shadowOf(screen).clickMenuItem(R.id.share);
        // Share starts a chooser, and the share intent sits inside it under EXTRA_INTENT. Its text
        // is name, number, address and carrier, one per line.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Cara Doe\n+12025550103\nMain St 1, Washington, United States\nAcme Mobile", share.getStringExtra(Intent.EXTRA_TEXT));

        // Inviting from the details screen creates the account for the number, and index 0 of
        // Ann's circle entry for it is "0".
        screen.findViewById(R.id.invite_button).performClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil("invite sent", () -> "Invite sent".equals(ShadowToast.getTextOfLatestToast()));
        int cara = server.accountByNumber("+12025550103").recid;
        assertEquals("0", server.account(Integer.parseInt(ann.getRecid())).circle.get(cara)[0]);

        assertTrue(screen.findViewById(R.id.locate_button).isEnabled());
        screen.findViewById(R.id.locate_button).performClick();
        NumberTrackerDetailsMapActivity mapScreen = nextActivity(screen, NumberTrackerDetailsMapActivity.class);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapScreen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Waits for both markers, not just the map, because the markers are added after the map is
        // ready; marker 0 and the camera sit on the entity's coordinates.
        waitUntil("the map", () -> map[0] != null && map[0].getMarkers().size() == 2);
        assertEquals(new LatLng(38.9, -77.03), map[0].getMarkers().get(0).getPosition());
        assertEquals(new LatLng(38.9, -77.03), map[0].getCameraTarget());
    }

    @Test
    public void locateIsDisabledWithoutCoordinates() {
        HistoryFindNumberEntity data = new HistoryFindNumberEntity(null, "Mobile", null, null, 1700000000000L, "US",
                "+12025550104", null, null, null, null, null, null, null);
        NumberTrackerDetailsActivity screen = details(data);
        assertFalse(screen.findViewById(R.id.locate_button).isEnabled());
        assertEquals("N/A", text(screen, R.id.tv_address));
        assertEquals("N/A", screen.getSupportActionBar().getTitle());
    }
}
