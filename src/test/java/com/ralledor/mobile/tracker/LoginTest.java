/*
 * Tests LoginActivity's sign-in flow against the replacement. It covers the form and country
 * picker, the confirmation dialog, the code card and code entry by hand or from a retrieved SMS.
 * It also covers failures from empty fields, a wrong code and a refused number. Each test opens
 * its own screen through open, and closeLogin destroys it afterwards. Results are checked both on
 * screen and in the replacement's records, looked up by "+12025550101", the dial code joined to
 * the typed digits.
 */
package com.ralledor.mobile.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.material.textfield.TextInputLayout;
import com.ralledor.mobile.tracker.data.preferences.MTrackerPrefs;
import com.ralledor.mobile.tracker.data.response.SignInResponseData;
import com.ralledor.mobile.tracker.ui.login.LoginActivity;
import com.ralledor.mobile.tracker.ui.main.MainActivity;
import com.ybs.countrypicker.CountryPicker;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {
    /**
     * Set by open. Every test here opens a screen, so closeLogin has one to close.
     */
    private ActivityController<LoginActivity> controller;
    private LoginActivity login;

    /** The code's LiveData is shared by every login screen in the process: close this one. */
    @After
    public void closeLogin() {
        controller.pause().stop().destroy();
    }

    private void open() {
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        login = controller.get();
    }

    private <T extends View> T view(int id) {
        return login.findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void signIn(String phone) {
        signIn(phone, false);
    }

    /** Name, the first country of the picker (the US), a phone number, then Yes in the dialog. */
    private void signIn(String phone, boolean recreate) {
        open();
        type(R.id.name_input, "Ann Lee");
        view(R.id.country_input).performClick();
        // Lets the picker dialog appear before it is looked up by its tag.
        settle();
        CountryPicker picker = (CountryPicker) login.getSupportFragmentManager().findFragmentByTag("COUNTRY_PICKER");
        ListView countries = ((AlertDialog) picker.getDialog()).getListView();
        assertTrue(countries.getAdapter().getItem(0).toString().startsWith("United States (+1)"));
        assertTrue(countries.getAdapter().getItem(1).toString().startsWith("India (+91)"));
        // Chooses position 0, the United States.
        countries.performItemClick(null, 0, 0);
        assertEquals("+1 (UNITED STATES)", ((EditText) view(R.id.country_input)).getText().toString());
        type(R.id.phone_input, phone);
        if (recreate) {
            // Recreated after typing, so the sign-in below runs on a new instance that must have
            // kept the name, country and number. login is reassigned to point at that instance.
            login = controller.recreate().get();
        }
        view(R.id.sign_in_button).performClick();
        // Yes in the confirmation dialog sends the sign-in request.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private String signInAndWaitForCard() {
        signIn("2025550101");
        // The code card showing and the form card hidden mark the answer's arrival.
        waitUntil("the code card", () -> view(R.id.card_verify).getVisibility() == View.VISIBLE && view(R.id.card).getVisibility() != View.VISIBLE);
        return server.accountByNumber("+12025550101").otp;
    }

    private void enterCode(String code) {
        int[] boxes = {R.id.digit_1, R.id.digit_2, R.id.digit_3, R.id.digit_4};
        // One digit per box; the submit button must be enabled once all four boxes are filled.
        for (int i = 0; i < 4; i++) {
            type(boxes[i], code.substring(i, i + 1));
        }
        assertTrue(view(R.id.submit_button).isEnabled());
        view(R.id.submit_button).performClick();
    }

    @Test
    public void signInSendsNumberAndShowsCodeCard() {
        String code = signInAndWaitForCard();
        assertTrue(code.matches("\\d{4}"));
        assertEquals("Ann Lee", server.accountByNumber("+12025550101").name);
    }

    @Test
    public void countryKeptWhenScreenIsRecreated() {
        signIn("2025550101", true);
        // The dialog shows the dial code and the number joined by a dash.
        assertTrue(message(latestDialog()).contains("+1-2025550101"));
        waitUntil("the code card", () -> view(R.id.card_verify).getVisibility() == View.VISIBLE);
        assertEquals("Ann Lee", server.accountByNumber("+12025550101").name);
    }

    @Test
    public void rightCodeStoresUserAndOpensMain() {
        String code = signInAndWaitForCard();
        enterCode(code);
        waitUntil("main screen", () -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        SignInResponseData user = koin(MTrackerPrefs.class).getUser();
        assertEquals(String.valueOf(server.accountByNumber("+12025550101").recid), user.getRecid());
        assertEquals(server.accountByNumber("+12025550101").userid, user.getUserid());
        assertTrue(server.accountByNumber("+12025550101").verified);
    }

    @Test
    public void smsWithCodeFillsBoxesAndSubmits() {
        String code = signInAndWaitForCard();
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        // A successful SMS retriever broadcast whose text holds the code. The screen is expected
        // to fill the boxes and submit by itself.
        sms.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        sms.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your code is " + code + " FA+9qCX9VSu");
        app.sendBroadcast(sms);
        waitUntil("main screen", () -> login.isFinishing());
        // The last box holds the fourth digit: for code 1234, "4".
        assertEquals(code.substring(3), ((EditText) view(R.id.digit_4)).getText().toString());
        assertTrue(server.accountByNumber("+12025550101").verified);
    }

    @Test
    public void emptyFieldsShowErrorsAndSendNothing() {
        open();
        view(R.id.sign_in_button).performClick();
        for (int id : new int[] {R.id.name_input_layout, R.id.country_input_layout, R.id.phone_input_layout}) {
            TextInputLayout layout = view(id);
            assertTrue(layout.isErrorEnabled());
            assertEquals("Field must not be empty", layout.getError().toString());
        }
        // No confirmation dialog appeared, and the replacement holds no account under recid 1.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(server.account(1));
    }

    @Test
    public void wrongCodeShowsFailureAndStaysOnLogin() {
        String code = signInAndWaitForCard();
        // Any code but the real one: "1111" when the real code is "0000", otherwise "0000".
        enterCode(code.equals("0000") ? "1111" : "0000");
        waitUntil("failure text", () -> view(R.id.otp_failure_message).getVisibility() == View.VISIBLE);
        assertFalse(login.isFinishing());
        // Nothing was started and the account stays unverified.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(server.accountByNumber("+12025550101").verified);
    }

    @Test
    public void serverRefusalShowsFailureToast() {
        // The two-digit number "12" is expected to be refused by the replacement.
        signIn("12");
        waitUntil("failure toast", () -> "Something went wrong, please try again".equals(ShadowToast.getTextOfLatestToast()));
        // The form card stays, and its button is enabled again for another try.
        assertTrue(view(R.id.card).getVisibility() == View.VISIBLE);
        assertTrue(view(R.id.sign_in_button).isEnabled());
    }
}
