/*
 * Robolectric tests of SettingsActivity, covering sign-out, the share-location switch, account
 * deletion and a refused deletion. openFromMain signs Ann in, opens MainActivity and waits until
 * the cached circle holds her one row. Only then does it open settings from the menu, so sign-out
 * is checked against filled tables. assertOpensLoginInNewTask checks how each leaving path ends.
 * simulateFix returning null shows that no fix was taken up, and a non-null result shows that one
 * was.
 */
package com.ralledor.mobile.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import com.ralledor.mobile.tracker.data.preferences.MTrackerPrefs;
import com.ralledor.mobile.tracker.data.response.LocationItem;
import com.ralledor.mobile.tracker.data.response.SignInResponseData;
import com.ralledor.mobile.tracker.ui.login.LoginActivity;
import com.ralledor.mobile.tracker.ui.main.MainActivity;
import com.ralledor.mobile.tracker.ui.settings.SettingsActivity;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {
    private SignInResponseData ann;

    private SettingsActivity openFromMain() throws Exception {
        ann = signedIn("Ann", "+1", "2025550101");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The lambda cannot throw checked exceptions, so DAO failures are rethrown as
        // AssertionError and end the wait with the cause.
        waitUntil("the circle", () -> {
            try {
                return offMain(() -> db().circleDao().getCircleMembers()).size() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        shadowOf(main).clickMenuItem(R.id.settings);
        return nextActivity(main, SettingsActivity.class);
    }

    /**
     * The login screen must start with FLAG_ACTIVITY_CLEAR_TASK and settings must be finishing, so
     * nothing signed-in is left behind.
     */
    private static void assertOpensLoginInNewTask(SettingsActivity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void signOutClearsEverythingAndOpensLogin() throws Exception {
        SettingsActivity screen = openFromMain();
        offMain(() -> {
            // A location row for Ann is inserted off the main thread so that sign-out has history
            // to clear.
            db().locationHistoryDao().insertAll(Collections.singletonList(new LocationItem(0, ann.getRecid(), 1, "1", "2", "x", "1700000000")));
            return null;
        });
        screen.findViewById(R.id.privacy_policy_item).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
        screen.findViewById(R.id.rate_us_item).performClick();
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().endsWith("id=com.ralledor.mobile.tracker"));

        screen.findViewById(R.id.sign_out_item).performClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil("the login screen", screen::isFinishing);
        assertOpensLoginInNewTask(screen);
        assertNull(koin(MTrackerPrefs.class).getUser());
        assertEquals(0, offMain(() -> db().circleDao().getCircleMembers()).size());
        // The range 0 to Long.MAX_VALUE covers every timestamp, so any surviving row would be
        // counted.
        assertEquals(0, offMain(() -> db().locationHistoryDao().getUserLocationHistory(ann.getRecid(), 0, Long.MAX_VALUE)).size());
        // The unique work named "ChckRqstWorkManager" must be cancelled; get waits at most five
        // seconds for its info.
        List<WorkInfo> checks = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ChckRqstWorkManager").get(5, TimeUnit.SECONDS);
        assertEquals(WorkInfo.State.CANCELLED, checks.get(0).getState());
        assertNull(simulateFix(1, 2));
    }

    @Test
    public void shareLocationRowTogglesSettingAndUpdates() throws Exception {
        SettingsActivity screen = openFromMain();
        CheckBox box = screen.findViewById(R.id.share_location_checkbox);
        assertTrue(box.isChecked());
        screen.findViewById(R.id.share_location_item).performClick();
        assertFalse(box.isChecked());
        assertFalse(koin(MTrackerPrefs.class).isEnabledShareLocation());
        assertNull(simulateFix(1, 2));
        screen.findViewById(R.id.share_location_item).performClick();
        assertTrue(koin(MTrackerPrefs.class).isEnabledShareLocation());
        assertNotNull(simulateFix(1, 2));
    }

    @Test
    public void deleteAccountRemovesItAndOpensLogin() throws Exception {
        SettingsActivity screen = openFromMain();
        screen.findViewById(R.id.delete_account_item).performClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil("the login screen", screen::isFinishing);
        assertOpensLoginInNewTask(screen);
        assertNull(server.account(Integer.parseInt(ann.getRecid())));
        assertNull(koin(MTrackerPrefs.class).getUser());
    }

    @Test
    public void refusedDeleteKeepsUserOnSettings() throws Exception {
        SettingsActivity screen = openFromMain();
        // The account is deleted on the server ahead of time, so the app's own delete request is
        // refused. The screen must then report an error, stay open, start nothing and keep the
        // stored user.
        post("mt_delete.php", "recid", ann.getRecid(), "userid", ann.getUserid());
        screen.findViewById(R.id.delete_account_item).performClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil("the refusal", () -> screen.getMViewModel().getViewStateLiveData().getValue().getError());
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(ann.getUserid(), koin(MTrackerPrefs.class).getUser().getUserid());
    }
}
