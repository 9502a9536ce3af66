/*
 * Robolectric tests that drive OtpActivity through the SMS Retriever broadcast. smsRetrieved
 * builds the intent Play services would send, broadcasts it and idles the main looper, so the
 * activity's registered receiver has run before any assertion. The tests check that a success
 * fills the field with the five-digit code, and that a timeout shows the toast and leaves the
 * field empty. They also check that OtpEditText moves the cursor to the end on tap, still calls
 * the click listener, and throws when given a selection action callback.
 */
package com.pridevio.insight_school.MobileLogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OtpTest {

    /**
     * JUnit builds a new test instance per method, so each test gets a fresh activity whose
     * onCreate has already registered the receiver.
     */
    private final OtpActivity screen = Robolectric.setupActivity(OtpActivity.class);

    // What Play services would broadcast once the SMS came, or the wait timed out
    private void smsRetrieved(int statusCode, String sms) {
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms);
        screen.sendBroadcast(intent);
        // Delivery goes through the main looper, so without this idle the field and toast would
        // still be unchanged.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void codeFromTheSmsFillsTheField() {
        smsRetrieved(CommonStatusCodes.SUCCESS, "<#> Your OTP is 48213 FA+9qCX9VSu");
        assertEquals("48213", screen.otpField.getText().toString());
    }

    @Test
    public void timeoutTellsTheUser() {
        smsRetrieved(CommonStatusCodes.TIMEOUT, null);
        assertEquals("The OTP wasn't read in time. Please enter it.", ShadowToast.getTextOfLatestToast());
        assertEquals("", screen.otpField.getText().toString());
    }

    @Test
    public void tapMovesTheCursorToTheEndAndSelectionActionsAreRefused() {
        OtpEditText field = screen.otpField;
        List<String> clicks = new ArrayList<>();
        field.setOnClickListener(view -> clicks.add("clicked"));
        field.setText("482");
        // The cursor starts at 0; after the tap it is expected at 3, the end of "482".
        field.setSelection(0);
        field.performClick();
        assertEquals(3, field.getSelectionStart());
        assertEquals(1, clicks.size());
        assertThrows(RuntimeException.class, () -> field.setCustomSelectionActionModeCallback(null));
    }
}
