/*
 * Runs the app on the JVM and prints what a user would see. With -Dsms it sets up OtpActivity,
 * sends a success or timeout broadcast, prints the field and any toast, and returns. Otherwise it
 * writes base_url and logo settings from system properties, makes AsyncTask work inline, launches
 * the launcher activity, and logs in once per comma-separated reg_id. It prints each login's
 * toast, any new dialog with its visible buttons and any opened screen, then dumps the
 * SchoolParent table and user_data.
 */
package com.pridevio.insight_school;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.pridevio.insight_school.MobileLogin.OtpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part of a start: on a phone Android starts the launcher activity, here Robolectric
 * does. Run by the README's start command; each login's answer is printed as the user sees it.
 * With -Dsms it starts the OTP screen instead and sends the broadcast that Play services would send.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // The value "TIMEOUT" sends a timeout status with no message; any other value is sent as
        // the SMS text.
        String sms = System.getProperty("sms");
        if (sms != null) {
            Activity otpScreen = Robolectric.setupActivity(OtpActivity.class);
            boolean timeout = sms.equals("TIMEOUT");
            app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                    .putExtra(SmsRetriever.EXTRA_STATUS, new Status(timeout ? CommonStatusCodes.TIMEOUT : CommonStatusCodes.SUCCESS))
                    .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, timeout ? null : sms));
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("OTP field: " + ((EditText) otpScreen.findViewById(R.id.otp_field)).getText());
            if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        // Committed before launch so AppConfig reads it; without -Dbase_url the built-in address
        // is written back.
        app.getSharedPreferences("AppConfig", Context.MODE_PRIVATE).edit()
                .putString("base_url", System.getProperty("base_url", app.getString(R.string.base_url))).commit();
        SharedPreferences.Editor logo = app.getSharedPreferences("logo_details", Context.MODE_PRIVATE).edit();
        // Only properties that are given are written, so absent ones leave logo_details as it was.
        if (System.getProperty("school_id") != null) logo.putString("school_id", System.getProperty("school_id"));
        if (System.getProperty("logo") != null) logo.putString("image", System.getProperty("logo"));
        logo.commit();
        // AsyncTask work runs inline, so the idle after each click finishes that login's request
        // and reply.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The limit of -1 keeps empty entries: reg_id "R1,R2," runs three logins, the last with an
        // empty ID. A missing password entry becomes "", so reg_id "R1,R2" with password "p1" logs
        // R2 in with an empty password. Without reg_id there is one login with an empty ID.
        String[] regIds = System.getProperty("reg_id", "").split(",", -1);
        String[] passwords = System.getProperty("password", "").split(",", -1);
        for (int i = 0; i < regIds.length; i++) {
            ((EditText) screen.findViewById(R.id.etparenUsername1)).setText(regIds[i]);
            ((EditText) screen.findViewById(R.id.etparenpwd1)).setText(i < passwords.length ? passwords[i] : "");
            // Cleared so that only this click's toast is printed.
            ShadowToast.reset();
            // Remembered so that a dialog from an earlier login is compared by identity below and
            // not printed again.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            screen.findViewById(R.id.login_parensub1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Login " + regIds[i] + ":");
            if (ShadowToast.getLatestToast() != null) System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != before) {
                System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
                // Only visible buttons are printed; an inactive account with no contact, for
                // example, shows only Close.
                for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                    Button button = dialog.getButton(which);
                    if (button.getVisibility() == View.VISIBLE) System.out.println("  button: " + button.getText());
                }
            }
            Intent opened = shadowOf(screen).getNextStartedActivity();
            // Prints the started activity's label from the manifest rather than its class name.
            if (opened != null) System.out.println("  opened: "
                    + app.getPackageManager().getActivityInfo(opened.getComponent(), 0).loadLabel(app.getPackageManager()));
        }

        System.out.println("Table SchoolParent:");
        // Columns come in this fixed order, and each row prints as two spaces and then
        // space-separated values.
        try (Cursor rows = app.openOrCreateDatabase("SchoolParent", Context.MODE_PRIVATE, null).rawQuery(
                "select uemail, school_id, student_name, student_id, class_id, class_type from SchoolParent", null)) {
            while (rows.moveToNext()) {
                StringBuilder row = new StringBuilder(" ");
                // A null column prints as the text "null".
                for (int c = 0; c < rows.getColumnCount(); c++) row.append(' ').append(rows.getString(c));
                System.out.println(row);
            }
        }
        // Prints the raw JSON string, or nothing when user_data was never written.
        System.out.println("user_data: " + app.getSharedPreferences("Users", Context.MODE_PRIVATE).getString("user_data", ""));
    }
}
