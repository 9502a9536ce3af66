package com.pridevio.insight_school.MobileLogin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.pridevio.insight_school.Changepassword;
import com.pridevio.insight_school.R;
import com.pridevio.insight_school.api.ServerUrls;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

/**
 * Tests the parent login screen against a local HttpServer that answers the add-student path with
 * the current answer and records the request body. Before each test, base_url is pointed at that
 * server and AsyncTask work is made to run inline, so a click followed by a looper idle completes
 * the whole exchange. launch starts the app's launcher activity, which must be a
 * ParentLogin_SingleSchool. The tests cover storing students and opening Changepassword, refusals
 * that never reach the server, failure answers, and a student without an image.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentLoginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences users = app.getSharedPreferences("Users", Context.MODE_PRIVATE);
    private HttpServer server;
    private String answer;
    private String request;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when base_url is written.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/" + ServerUrls.ADD_STUDENT, exchange -> {
            // The request is stored before answer is read, so the null check on request still
            // catches an unexpected POST in a test that never sets answer.
            request = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            byte[] body = answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // commit writes synchronously, so AppConfig already sees the server's address when the
        // screen launches.
        app.getSharedPreferences("AppConfig", Context.MODE_PRIVATE).edit()
                .putString("base_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        // Background work now runs inline on the caller, leaving only the posted results, which
        // the idle in login delivers.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The class is taken from the package's launch intent; asSubclass throws if the launcher is
     * not a ParentLogin_SingleSchool.
     */
    private ParentLogin_SingleSchool launch() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return (ParentLogin_SingleSchool) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(ParentLogin_SingleSchool.class), launch).setup().get();
    }

    private void login(ParentLogin_SingleSchool screen, String regId, String password) {
        ((EditText) screen.findViewById(R.id.etparenUsername1)).setText(regId);
        ((EditText) screen.findViewById(R.id.etparenpwd1)).setText(password);
        screen.findViewById(R.id.login_parensub1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds one student_details entry whose student_id is the name plus "1", such as "Asha1"; a
     * null image leaves out the image key.
     */
    private static String student(String name, String image) {
        return "{\"first_name\":\"" + name + "\",\"school_id\":\"S1\",\"class_id\":\"C5\",\"user_type\":\"parent\","
                + "\"class_type\":\"A\",\"student_id\":\"" + name + "1\"" + (image == null ? "" : ",\"image\":\"" + image + "\"") + "}";
    }

    private long storedRows() {
        return DatabaseUtils.queryNumEntries(app.openOrCreateDatabase("SchoolParent", Context.MODE_PRIVATE, null), "SchoolParent");
    }

    /**
     * Each call takes the next started intent: the class name for an explicit intent, otherwise
     * action and data, such as the dial intent with tel:0123; null when nothing was started.
     */
    private String opened(ParentLogin_SingleSchool screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? next.getAction() + " " + next.getData() : next.getComponent().getClassName();
    }

    @Test
    public void loginStoresEveryStudentAndOpensChangepassword() throws Exception {
        app.getSharedPreferences("logo_details", Context.MODE_PRIVATE).edit()
                .putString("school_id", "S1").putString("image", "2").commit();
        answer = "{\"resp\":\"success\",\"student_details\":[" + student("Asha", "a.png") + "," + student("Ravi", "r.png") + "]}";
        ParentLogin_SingleSchool screen = launch();
        assertFalse(screen.getSupportActionBar().isShowing());
        assertEquals(R.drawable.sks1, shadowOf(((ImageView) screen.findViewById(R.id.ivLogo)).getDrawable()).getCreatedFromResId());
        login(screen, "R1", "p1");

        // The string comparison fixes the key order; school_id comes from logo_details and gcm_id
        // is sent empty.
        assertEquals("{\"reg_id\":\"R1\",\"school_id\":\"S1\",\"password\":\"p1\",\"gcm_id\":\"\"}", request);
        assertEquals(2, storedRows());
        JSONArray stored = new JSONArray(users.getString("user_data", "[]"));
        assertEquals(2, stored.length());
        // Index 1 is Ravi, so the profile path is built from school S1 and image r.png.
        assertEquals("https://school-portal.example/uploads/schools/S1/r.png", stored.getJSONObject(1).getString("student_profile"));
        assertEquals("true", users.getString("isNormalLogin", ""));
        assertEquals(Changepassword.class.getName(), opened(screen));
    }

    @Test
    public void refusedBeforeTheServerIsAsked() throws Exception {
        ParentLogin_SingleSchool screen = launch();
        login(screen, "R1", "");
        assertEquals("fields should not be empty", ShadowToast.getTextOfLatestToast());

        // The stored uemail is "r1" while the entered ID is "R1", so the duplicate check is
        // expected to ignore that case difference.
        users.edit().putString("user_data", "[{\"uemail\":\"r1\"}]").commit();
        login(screen, "R1", "p1");
        assertEquals("Student Already Added !", ShadowToast.getTextOfLatestToast());

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // A fresh screen is launched after the network is cleared, and its login must stop at the
        // connection check.
        login(launch(), "R2", "p2");
        assertEquals("Please Check your internet connection", ShadowToast.getTextOfLatestToast());
        // None of the three refusals sent a request.
        assertNull(request);
    }

    @Test
    public void failedAnswersShowWhyAndStoreNothing() throws Exception {
        ParentLogin_SingleSchool screen = launch();
        answer = "{\"resp\":\"failed\",\"message\":\"invalid\"}";
        login(screen, "R1", "p1");
        assertEquals("Invalid Login Credentials", ShadowToast.getTextOfLatestToast());

        answer = "{\"resp\":\"failed\",\"message\":\"inactive\",\"contact\":\"0123\"}";
        login(screen, "R1", "p1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alert!!", shadowOf(dialog).getTitle());
        assertEquals("Your Account is Inactive.\nPlease Contact School Admin.", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button is expected to start a dial intent for the contact number from the
        // answer.
        assertEquals(Intent.ACTION_DIAL + " tel:0123", opened(screen));

        answer = "{\"resp\":\"failed\",\"message\":\"inactive\",\"contact\":\"\"}";
        login(screen, "R1", "p1");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With an empty contact, only the close button remains visible.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // With the server gone the POST cannot connect, which should produce the server error
        // toast.
        server.stop(0);
        login(screen, "R1", "p1");
        assertEquals("Unable to contact server.Please Try Again", ShadowToast.getTextOfLatestToast());
        assertEquals(0, storedRows());
        // Null here because the earlier dial intent was already taken at the previous check, and
        // no failed login opened anything.
        assertNull(opened(screen));
    }

    @Test
    public void studentWithoutImageDoesNotStopTheNext() throws Exception {
        answer = "{\"resp\":\"success\",\"student_details\":[" + student("Asha", null) + "," + student("Ravi", "r.png") + "]}";
        ParentLogin_SingleSchool screen = launch();
        login(screen, "R1", "p1");
        assertEquals(2, storedRows());
        // Asha has no image; the first user_data entry is expected to be Ravi, while both students
        // still get table rows and Changepassword still opens.
        assertEquals("Ravi", new JSONArray(users.getString("user_data", "[]")).getJSONObject(0).getString("student_name"));
        assertEquals(Changepassword.class.getName(), opened(screen));
    }
}
