package com.pridevio.insight_school.MobileLogin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pridevio.insight_school.Changepassword;
import com.pridevio.insight_school.R;
import com.pridevio.insight_school.api.ServerUrls;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class ParentLoginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String answer;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/" + ServerUrls.ADD_STUDENT, exchange -> {
            byte[] body = answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        app.getSharedPreferences("AppConfig", Context.MODE_PRIVATE).edit()
                .putString("base_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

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

    @Test
    public void loginOpensChangepassword() throws Exception {
        answer = "{\"resp\":\"success\",\"student_details\":[{\"first_name\":\"Asha\",\"school_id\":\"S1\",\"class_id\":\"C5\","
                + "\"user_type\":\"parent\",\"class_type\":\"A\",\"student_id\":\"101\",\"image\":\"a.png\"}]}";
        ParentLogin_SingleSchool screen = launch();
        login(screen, "R1", "p1");
        assertEquals(Changepassword.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
