/*
 * Fills the OTP field from an incoming SMS. onCreate starts the SMS Retriever and registers a
 * MySMSBroadcastReceiver with this activity as its listener, and onDestroy unregisters it. The
 * tests show that a success status leads to onSmsReceived with the message text, and a timeout
 * status leads to onTimeout.
 */
package com.pridevio.insight_school.MobileLogin;

import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.pridevio.insight_school.BaseActivity;
import com.pridevio.insight_school.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// The OTP screen: reads the code from the SMS that the SMS Retriever hands to MySMSBroadcastReceiver
public class OtpActivity extends BaseActivity implements MySMSBroadcastReceiver.SmsRetrieverListener {

    /**
     * find takes the first run of five digits anywhere in the text, so "Your OTP is 48213 ..."
     * yields "48213", and a six-digit run yields its first five.
     */
    private static final Pattern OTP_CODE = Pattern.compile("\\d{5}");

    OtpEditText otpField;
    MySMSBroadcastReceiver smsReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        otpField = (OtpEditText) findViewById(R.id.otp_field);
        SmsRetriever.getClient(this).startSmsRetriever();
        smsReceiver = new MySMSBroadcastReceiver();
        smsReceiver.listener = this;
        registerReceiver(smsReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION));
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate; a receiver left registered would keep this
        // activity alive.
        unregisterReceiver(smsReceiver);
        super.onDestroy();
    }

    @Override
    public void onSmsReceived(String otp) {
        Matcher code = OTP_CODE.matcher(otp);
        // With no five-digit run, the field keeps whatever the user typed.
        if (code.find()) {
            otpField.setText(code.group());
        }
    }

    @Override
    public void onTimeout() {
        Toast.makeText(this, "The OTP wasn't read in time. Please enter it.", Toast.LENGTH_LONG).show();
    }
}
