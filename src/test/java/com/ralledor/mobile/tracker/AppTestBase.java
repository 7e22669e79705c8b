/*
 * Shared setup and helpers for the Robolectric tests: a fresh API server replacement and
 * WorkManager for each test, Koin lookups, and loops that drive the main looper while background
 * threads finish. HTTP helpers post form fields to the replacement, acting as other devices. Tests
 * create accounts with account or signedIn, link them with invite and feed positions with
 * putLocation. They then drive screens and read views, dialogs and started intents with the
 * remaining helpers. stopHost runs after each test so the next one starts with a new Koin context
 * and server.
 */
package com.ralledor.mobile.tracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import apiserver.ApiServer;
import com.google.android.material.textfield.TextInputLayout;
import com.ralledor.mobile.tracker.data.preferences.MTrackerPrefs;
import com.ralledor.mobile.tracker.data.response.SignInResponseData;
import com.ralledor.mobile.tracker.db.MTrackerDB;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import kotlin.jvm.JvmClassMappingKt;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.junit.After;
import org.junit.Before;
import org.koin.core.context.ContextFunctionsKt;
import org.koin.core.context.KoinContextHandler;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each test: the app from the manifest, WorkManager's initializer run as the host would, and the
 * API server replacement on a free port with the app pointed at it.
 */
public abstract class AppTestBase {
    /**
     * Replaced in every startHost; its url() is the base to which post appends endpoint names.
     */
    protected ApiServer server;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        server = new ApiServer();
        // Port 0 lets the system choose a free port.
        server.start(0);
        // The property through which the app is pointed at the replacement.
        System.setProperty("mtracker.api.url", server.url());
        // Clears a WorkManager instance left by an earlier test in the same process, so the
        // initializer below builds one for this test's application.
        androidx.work.impl.WorkManagerImpl.setDelegate(null);
        Robolectric.setupContentProvider(androidx.work.impl.WorkManagerInitializer.class,
                "com.ralledor.mobile.tracker.workmanager-init");
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the permission checks in SplashActivity and scheduleLocationUpdates
        // pass without a dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Runs whatever application startup posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopHost() {
        // Koin's context is global to the process; stopping it lets the next test's application
        // start it again.
        ContextFunctionsKt.stopKoin();
        server.stop();
    }

    /**
     * Resolves from the global Koin context by Kotlin class, with no qualifier and no parameters.
     */
    protected static <T> T koin(Class<T> type) {
        return KoinContextHandler.INSTANCE.get().get(JvmClassMappingKt.getKotlinClass(type), null, null);
    }

    protected MTrackerDB db() {
        return koin(MTrackerDB.class);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // Fifteen seconds of real time. The condition is checked before the deadline, so one that
        // turns true on the last round still passes.
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            // Advances the looper's clock by 20 ms to run posted work; the sleep below gives
            // background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets background calls finish and their answers reach the main thread. */
    protected static void settle() {
        // A fixed 700 ms of real time, at most about 35 rounds of idling and sleeping, with no
        // condition to stop early.
        long end = System.currentTimeMillis() + 700;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Posts form fields to the replacement as another device would. */
    protected Map<String, String> post(String endpoint, String... fields) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        // Fields alternate name and value: ("a", "1", "b", "2") posts a=1 and b=2. An odd count
        // throws on the last name.
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(server.url() + endpoint).post(form.build()).build()).execute()) {
            Map<String, String> answer = new HashMap<>();
            String body = r.body().string();
            com.google.gson.JsonElement json = com.google.gson.JsonParser.parseString(body);
            if (json.isJsonObject()) {
                // Only a top-level JSON object is flattened: primitives become strings and nested
                // values become JSON text. _body and _code are put afterwards and override fields
                // of the same name.
                json.getAsJsonObject().entrySet().forEach(e -> answer.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
            }
            answer.put("_body", body);
            answer.put("_code", String.valueOf(r.code()));
            return answer;
        }
    }

    /** An account signed in and verified through the replacement; returns its sign-in answer. */
    protected SignInResponseData account(String name, String dialCode, String phone) throws Exception {
        Map<String, String> in = post("mt_signin.php", "hash", "h", "name", name, "country_code", dialCode, "phone_number", phone);
        // The code is read from the replacement's record instead of an SMS, then posted back to
        // verify the account.
        String otp = server.account(Integer.parseInt(in.get("recid"))).otp;
        post("mt_verifyotp.php", "recid", in.get("recid"), "userid", in.get("userid"), "otp", otp);
        return new SignInResponseData(in.get("recid"), in.get("userid"), 0, null, 1);
    }

    /** The invitee answers the inviter's invitation to its circle. */
    protected void invite(SignInResponseData inviter, SignInResponseData invitee, String answer) throws Exception {
        ApiServer.Account who = server.account(Integer.parseInt(invitee.getRecid()));
        post("mt_invite.php", "recid", inviter.getRecid(), "userid", inviter.getUserid(), "name", who.name,
                "country_code", who.countryCode, "phone_number", who.phoneNumber);
        // answer is the endpoint the invitee posts, for example mt_approve.php, with member_id
        // naming the inviter. Null leaves the invitation pending.
        if (answer != null) {
            post(answer, "recid", invitee.getRecid(), "userid", invitee.getUserid(), "member_id", inviter.getRecid());
        }
    }

    protected void putLocation(SignInResponseData user, double lat, double lon, long time, String battery, String status) throws Exception {
        // The JSON has the same fields and string forms that LocationIntentService sends, with
        // time in seconds.
        post("mt_putlocation.php", "recid", user.getRecid(), "userId", user.getUserid(), "json",
                "{\"latitude\":\"" + lat + "\",\"longitude\":\"" + lon + "\",\"loc_time\":" + time
                        + ",\"battery\":\"" + battery + "\",\"battery_status\":\"" + status + "\"}");
    }

    /** Runs a query off the main thread, as Room requires. */
    protected static <T> T offMain(java.util.concurrent.Callable<T> query) throws Exception {
        // Uses a new single-thread executor on every call; get throws TimeoutException after 10
        // seconds.
        return java.util.concurrent.Executors.newSingleThreadExecutor().submit(query).get(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Signs the app in as a new account, as a verified code would. */
    protected SignInResponseData signedIn(String name, String dialCode, String phone) throws Exception {
        SignInResponseData user = account(name, dialCode, phone);
        // Stored in preferences so the app starts signed in, which is what SplashActivity.openNext
        // checks.
        koin(MTrackerPrefs.class).saveUser(user);
        return user;
    }

    protected static Intent startedIntent(Activity from, Class<? extends Activity> type) {
        // Takes the next started intent off the shadow's queue, so each call consumes one.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        assertTrue("started " + next.getComponent(), next.getComponent().getClassName().equals(type.getName()));
        return next;
    }

    protected static <A extends Activity> A nextActivity(Activity from, Class<A> type) {
        return Robolectric.buildActivity(type, startedIntent(from, type)).setup().get();
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs what the click posted, such as the dismissal and the button's listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fix from the platform; returns the service start it led to, if any. */
    protected Intent simulateFix(double lat, double lon) {
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // Current time and 5 m accuracy. simulateLocation hands the location to the listeners and
        // PendingIntents registered with the shadow LocationManager.
        fix.setTime(System.currentTimeMillis());
        fix.setAccuracy(5f);
        shadowOf(lm).simulateLocation(fix);
        settle();
        // Null when no update request was registered, for example with sharing off. The call also
        // removes the started service from the queue.
        return shadowOf(app).getNextStartedService();
    }

    /** The list laid out, and the row at that position. */
    protected static View row(androidx.recyclerview.widget.RecyclerView rv, int position) {
        // Measured at 1080 x 4000 px so the visible rows are bound. A position outside the
        // laid-out rows has no holder and throws a NullPointerException.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Every text the view shows, depth first. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A hidden view drops its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        // The hint appears as "[hint]", ahead of the texts of the layout's children, since
        // children are visited afterwards.
        if (view instanceof TextInputLayout) {
            out.add("[" + ((TextInputLayout) view).getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
