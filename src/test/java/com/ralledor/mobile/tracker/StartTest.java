/*
 * Robolectric tests that drive SplashActivity through setup() and pass it to startedIntent: with
 * LoginActivity when no signedIn call comes first, and with MainActivity after signedIn("Ann",
 * "+1", "2025550101"); only the first test also asserts that the splash is finishing.
 */
package com.ralledor.mobile.tracker;

import static org.junit.Assert.assertTrue;

import com.ralledor.mobile.tracker.ui.login.LoginActivity;
import com.ralledor.mobile.tracker.ui.main.MainActivity;
import com.ralledor.mobile.tracker.ui.splash.SplashActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensLoginWithoutStoredUser() {
        assertTrue(app instanceof MTrackerApp);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        startedIntent(splash, LoginActivity.class);
        // setup() runs create, start and resume, so a finish() called in any of them already shows
        // here.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launcherOpensMainForStoredUser() throws Exception {
        signedIn("Ann", "+1", "2025550101");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        startedIntent(splash, MainActivity.class);
    }
}
