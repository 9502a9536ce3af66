/*
 * Signs a parent in to a single school whose id comes from the stored logo details, and records
 * each student the server returns. On a click, the typed username is checked against the usernames
 * already saved in the Users preferences, and a new one triggers addStudent, which posts the
 * credentials together with the stored notification token. A success response writes every student
 * both to the SchoolParent SQLite table and to the user_data JSON array, then opens
 * Changepassword. onCreate must run first: it creates the table, counts the existing rows and
 * opens the writable database that addStudent uses.
 */
package com.pridevio.insight_school.MobileLogin;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.pridevio.insight_school.BaseActivity;
import com.pridevio.insight_school.Changepassword;
import com.pridevio.insight_school.NetworkChecker;
import com.pridevio.insight_school.R;
import com.pridevio.insight_school.api.ServerUrls;
import com.pridevio.insight_school.listeners.JsonResponseListener;
import com.pridevio.insight_school.tasks.JsonPostTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentLogin_SingleSchool extends BaseActivity implements AdapterView.OnItemSelectedListener {

    EditText usernameField;
    EditText passwordField;
    Button loginButton;
    /**
     * Sent as school_id. It is read from logo_details in onCreate, and onItemSelected would
     * replace it with the matching entry of schoolIds.
     */
    String  schoolId;
    Spinner schoolSpinner;
    ArrayAdapter<String> spinnerAdapter;
    ImageView logoView;
    NetworkChecker networkChecker;
    /**
     * Sampled once in onCreate, so a connectivity change after the screen opens is not seen by the
     * login button.
     */
    Boolean isOnline = false;
    SharedPreferences logoPrefs;
    /**
     * username and password are trimmed copies taken on click and are what addStudent sends; the
     * stored rows re-read the fields instead.
     */
    String username, password, gcmId;
    /**
     * tableDatabase is only used in onCreate to create the table and count its rows, and it is
     * closed there. writeDatabase opens the same databases/SchoolParent file by full path and is
     * the one addStudent writes through.
     */
    SQLiteDatabase tableDatabase,writeDatabase;
    Context activityContext;
    /**
     * Set in onCreate from the app's data directory before databasePath is built.
     */
    private static String databaseDir = "";
    private static String databaseName = "SchoolParent";
    /**
     * Row count of SchoolParent taken in onCreate. Zero makes addStudent insert rows; anything
     * else makes it update the row with id 1. It is not refreshed after an insert.
     */
    int existingRowCount;
    SharedPreferences fcmPrefs;
    SharedPreferences usersPrefs;
    /**
     * schoolNames backs the spinner adapter and is indexed in parallel with schoolIds, so a
     * position in one names the same school in the other.
     */
    List<String> schoolNames = new ArrayList<>();
    ArrayList<String> schoolIds = new ArrayList<>();
    String databasePath;

    /**
     * Posts the credentials and token, then handles the response inside the listener. loginresp
     * starts at "0" and becomes "1" only when at least one student was written to user_data; that
     * value alone decides whether Changepassword opens.
     */
    public void addStudent()
    {
        try
        {
            final JSONObject params = new JSONObject();
            fcmPrefs = getSharedPreferences("FCM_Token", Context.MODE_PRIVATE);
            // This is an empty string when no token has been stored yet, and it is still sent as
            // gcm_id.
            gcmId = fcmPrefs.getString("Notification", "");
            params.put("reg_id",username);
            params.put("school_id",schoolId);
            params.put("password",password);
            params.put("gcm_id", gcmId);

            String resturl = appConfig.getBaseUrl() + ServerUrls.ADD_STUDENT;
            // Everything in onResponse runs once the post task reports back. A null or empty
            // response is treated as a failure to reach the server.
            JsonPostTask postTask = new JsonPostTask(ParentLogin_SingleSchool.this,params,resturl, new JsonResponseListener() {
                @Override
                public void onResponse(final String response) {
                    Log.e("SendingData", "reg_id=" + params.optString("reg_id") + ", school_id=" + params.optString("school_id"));
                    // "0" keeps the user on this screen; any other value leads to Changepassword
                    // at the end.
                    String loginresp = "0";

                    try
                    {
                        if (response != null && !TextUtils.isEmpty(response))
                        {
                            Log.e("response", response);
                            JSONObject jobj = new JSONObject(response);

                            // The key name comes from a string resource. If the key is missing, a
                            // JSONException is thrown and caught by the outer catch, and loginresp
                            // stays "0".
                            String resp = jobj.getString(getString(R.string.resp));

                            if(resp.equals("success"))
                            {
                                // Becomes "1" after the first student that reaches user_data and
                                // never goes back, so one stored student out of three is enough to
                                // proceed.
                                String studentsAdded = "0";
                                try
                                {
                                    // If student_details is missing, control jumps to the catch
                                    // below, which still copies studentsAdded, so students already
                                    // processed keep their effect.
                                    JSONArray jarr =  jobj.getJSONArray("student_details");
                                    for (int i=0;i<jarr.length();i++)
                                    {
                                        JSONObject obj = jarr.getJSONObject(i);
                                        String firstname = obj.getString("first_name");
                                        String schoolid = obj.getString("school_id");
                                        String classid = obj.getString("class_id");
                                        String usertype = obj.getString("user_type");
                                        String classtype = obj.getString("class_type");
                                        String studentid = obj.getString("student_id");

                                        ContentValues row = new ContentValues();
                                        row.put("school_id", schoolid);
                                        // The stored email and password are re-read from the
                                        // on-screen fields rather than taken from username and
                                        // password.
                                        row.put("uemail", usernameField.getText().toString().trim());
                                        row.put("upwd", passwordField.getText().toString().trim());
                                        row.put("utype", usertype);
                                        // mute and ulogin are always "1" and school_name is always
                                        // empty for rows written here.
                                        row.put("mute", "1");
                                        row.put("ulogin", "1");
                                        row.put("school_name", "");
                                        row.put("student_name", firstname);
                                        row.put("student_id", studentid);
                                        row.put("class_id", classid);
                                        row.put("class_type", classtype);

                                        // When the table was empty at onCreate, every student is
                                        // inserted as its own row. Otherwise each student
                                        // overwrites row id 1, so with two students and an
                                        // existing row only the second remains in it.
                                        if(existingRowCount==0)
                                        {
                                            writeDatabase.insert(databaseName, null, row);

                                        }
                                        else
                                        {
                                            writeDatabase.update(databaseName, row, "id=1", null);
                                        }

                                        try
                                        {
                                            SharedPreferences.Editor editor = usersPrefs.edit();
                                            // The "empty" default marks that no user_data list has
                                            // been saved yet.
                                            String existingArray = usersPrefs.getString("user_data", "empty");
                                            if(existingArray.equals("empty"))
                                            {
                                                // This starts a new array that holds just this
                                                // student.
                                                JSONArray arr = new JSONArray();
                                                JSONObject obj1 = new JSONObject();
                                                obj1.put("school_id", schoolid);
                                                obj1.put("uemail", usernameField.getText().toString().trim());
                                                obj1.put("upwd", passwordField.getText().toString().trim());
                                                obj1.put("utype", usertype);
                                                obj1.put("mute", "1");
                                                obj1.put("ulogin", "1");
                                                obj1.put("school_name", "");
                                                obj1.put("student_name", firstname);
                                                obj1.put("student_id", studentid);
                                                obj1.put("class_id", classid);
                                                obj1.put("class_type", classtype);
                                                obj1.put("gcm_id", gcmId);
                                                // A missing image key throws here, after the
                                                // database write. The catch below then skips this
                                                // student in user_data and leaves studentsAdded
                                                // unchanged.
                                                obj1.put("student_profile", "https://school-portal.example/uploads/schools/"+schoolid+"/"+obj.getString("image"));
                                                arr.put(obj1);

                                                editor.putString("user_data", arr.toString());
                                                // apply updates the in-memory preferences at once,
                                                // so the next student in this loop reads the array
                                                // that already contains this entry.
                                                editor.apply();
                                            }
                                            else
                                            {
                                                // Re-parses the saved list and appends to it without
                                                // checking for an existing entry with the same
                                                // student_id, so a repeated student is stored twice.
                                                JSONArray arr = new JSONArray(usersPrefs.getString("user_data", ""));
                                                JSONObject  obj2 = new JSONObject();
                                                obj2.put("school_id", schoolid);
                                                obj2.put("uemail", usernameField.getText().toString().trim());
                                                obj2.put("upwd", passwordField.getText().toString().trim());
                                                obj2.put("utype", usertype);
                                                obj2.put("mute", "1");
                                                obj2.put("ulogin", "1");
                                                obj2.put("school_name", "");
                                                obj2.put("student_name", firstname);
                                                obj2.put("student_id", studentid);
                                                obj2.put("class_id", classid);
                                                obj2.put("class_type", classtype);
                                                obj2.put("gcm_id", gcmId);
                                                obj2.put("student_profile","https://school-portal.example/uploads/schools/"+schoolid+"/"+obj.getString("image"));
                                                arr.put(obj2);

                                                editor.putString("user_data", arr.toString());
                                                // Commit to storage
                                                editor.commit();
                                            }
                                        } catch (Exception e)
                                        {
                                            e.printStackTrace();
                                            // this student is missing from user_data: go on with the next one
                                            continue;
                                        }
                                        // Reached only when this student was written to user_data;
                                        // the database row above is written even when that step
                                        // fails.
                                        studentsAdded = "1";
                                    }
                                    loginresp = studentsAdded;
                                }
                                catch (Exception e)
                                {
                                    loginresp = studentsAdded;
                                    e.printStackTrace();
                                }
                            }

                            else
                            {
                                // Only "failed" is handled. Any other resp value leaves loginresp
                                // at "0" and shows no message.
                                if (resp.equals("failed"))
                                {
                                    if(jobj.has("message"))
                                    {
                                        if(jobj.getString("message").equals("inactive"))
                                        {
                                            // An inactive account without a contact key shows
                                            // nothing at all.
                                            if(jobj.has("contact"))
                                            {
                                                final String contact = jobj.getString("contact");
                                                loginresp = "0";
                                                AlertDialog.Builder dialog = new AlertDialog.Builder(ParentLogin_SingleSchool.this);
                                                dialog.setTitle("Alert!!");
                                                dialog.setMessage("Your Account is Inactive.\nPlease Contact School Admin.");
                                                // The contact may arrive as the literal text "null";
                                                // in that case, or when it is empty, the dialog
                                                // offers only Close.
                                                if(!contact.equals("null")&&!contact.equals(""))
                                                {
                                                    dialog.setPositiveButton("Call Now", new DialogInterface.OnClickListener()
                                                    {
                                                        public void onClick(DialogInterface dialogInterface, int i) {

                                                            Intent intent = new Intent(Intent.ACTION_DIAL);
                                                            // ACTION_DIAL opens the dialer with the number
                                                            // filled in; the user still has to place the call.
                                                            intent.setData(Uri.parse("tel:"+contact));
                                                            startActivity(intent);
                                                        }
                                                    });
                                                }
                                                dialog.setNegativeButton("Close", new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                AlertDialog alertDialog1 = dialog.create();
                                                alertDialog1.show();
                                            }

                                        }
                                        else
                                        {

                                            loginresp = "0";
                                            // Any message other than "inactive" is reported as
                                            // wrong credentials.
                                            Toast.makeText(activityContext, "Invalid Login Credentials", Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                    else {
                                        loginresp = "0";
                                    }

                                }

                            }
                        }
                        else
                        {
                            // Shown for a null or empty response; loginresp stays "0".
                            Toast.makeText(ParentLogin_SingleSchool.this, "Unable to contact server.Please Try Again", Toast.LENGTH_LONG).show();
                        }
                    }

                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }


                    try
                    {
                        // This runs after all the handling above, including when parsing threw
                        // part way through, so it relies only on the final loginresp.
                        if((!loginresp.equals("0")))
                        {
                            // The isNormalLogin flag is set before Changepassword opens. This
                            // activity is not finished, so Back returns here.
                            usersPrefs.edit().putString("isNormalLogin","true").apply();
                            startActivity(new Intent(ParentLogin_SingleSchool.this,Changepassword.class));
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            postTask.execute();
        }

        catch (JSONException e) {
            // Only the params.put calls can land here; in that case nothing is posted.
            e.printStackTrace();
        }
    }
    @Override
    public void onBackPressed() {
        // Closes only this screen, without any confirmation step.
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded first because both the click handler and addStudent read user_data from it.
        usersPrefs = getSharedPreferences("Users", Context.MODE_PRIVATE);
        getSupportActionBar().hide();
        try {
            tableDatabase=openOrCreateDatabase("SchoolParent", Context.MODE_PRIVATE, null);
            // The column set here must match the keys put into each ContentValues row in
            // addStudent, or inserts and updates will fail.
            tableDatabase.execSQL("CREATE TABLE IF NOT EXISTS SchoolParent(id INTEGER PRIMARY KEY AUTOINCREMENT,school_id varchar,school_name varchar,student_name varchar,student_id varchar,uemail varchar,upwd varchar,utype varchar,class_type varchar,class_id varchar,mute varchar,ulogin varchar)");
            activityContext=this;
            Cursor cur = tableDatabase.rawQuery("select count(*) from SchoolParent",null);
            String values = DatabaseUtils.dumpCursorToString(cur);
            Log.e("Cursor", values);
            cur.moveToFirst();
            // If any step above fails, existingRowCount stays 0, so new students are inserted
            // rather than written over row 1.
            existingRowCount = cur.getInt(0);
            cur.close();
            tableDatabase.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both branches build the app's data directory followed by /databases/;
        // getApplicationInfo().dataDir is used from API 17 on.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
            databaseDir = getApplicationInfo().dataDir + "/databases/";
        } else {
            databaseDir = getFilesDir().getParentFile().getPath() + "/databases/";
        }
        databasePath = databaseDir + databaseName;
        // This is opened outside the try block, so a failure here is not caught in this method.
        writeDatabase = SQLiteDatabase.openOrCreateDatabase(databasePath, null);


        networkChecker = new NetworkChecker(getApplicationContext());
        isOnline = networkChecker.isConnected();
        setContentView(R.layout.paren_newlogin1_single);
        logoPrefs = getSharedPreferences("logo_details",Context.MODE_PRIVATE);
        // An empty id is sent as school_id when logo_details holds none.
        schoolId = logoPrefs.getString("school_id", "");
        usernameField = (EditText) findViewById(R.id.etparenUsername1);
        logoView = (ImageView) findViewById(R.id.ivLogo);
        // The stored image value "1" or "2" picks a bundled logo; any other value leaves the logo
        // from the layout.
        String path = logoPrefs.getString("image", "");
        if(path.equals("1")){ logoView.setImageResource(R.drawable.sks);}
        else if(path.equals("2")){ logoView.setImageResource(R.drawable.sks1);}
        passwordField = (EditText) findViewById(R.id.etparenpwd1);
        schoolSpinner = (Spinner) findViewById(R.id.mrng1);
        // The spinner is hidden, so schoolId normally stays at the value read from logo_details.
        schoolSpinner.setVisibility(View.GONE);
        loginButton = (Button) findViewById(R.id.login_parensub1);
        spinnerAdapter = new ArrayAdapter<>(ParentLogin_SingleSchool.this, android.R.layout.simple_spinner_item,schoolNames);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        schoolSpinner.setAdapter(spinnerAdapter);
        schoolSpinner.setOnItemSelectedListener(this);

        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(isOnline)
                {
                    // Lengths are checked before trimming, so a field that holds only spaces
                    // passes and is sent as an empty string.
                    if(usernameField.length()>0&&passwordField.length()>0)
                    {
                        username = usernameField.getText().toString().trim();
                        password = passwordField.getText().toString().trim();
                        // With no saved list there is nothing to compare against, so the first
                        // student is always sent.
                        if(usersPrefs.getString("user_data","empty").equals("empty"))
                        {
                            addStudent();
                        }
                        else
                        {
                            try {
                                JSONArray jarray = new JSONArray(usersPrefs.getString("user_data","empty"));
                                ArrayList<String> emails = new ArrayList<>();
                                for(int i=0;i<jarray.length();i++)
                                {
                                    JSONObject obj = jarray.getJSONObject(i);
                                    String email = obj.getString("uemail").toLowerCase();
                                    emails.add(email);
                                }

                                if(emails.contains(username.toLowerCase()))
                                {
                                    Toast.makeText(ParentLogin_SingleSchool.this,"Student Already Added !",Toast.LENGTH_SHORT).show();
                                }
                                else
                                {
                                    addStudent();
                                }
                            } catch (JSONException e) {
                                // A user_data value that cannot be parsed ends up here, and the
                                // click does nothing visible.
                                e.printStackTrace();
                            }


                        }
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), "fields should not be empty", Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // The message reflects the connectivity read in onCreate, not the state at the
                    // time of the click.
                    Toast.makeText(getApplicationContext(), "Please Check your internet connection", Toast.LENGTH_LONG).show();
                }
            }
        });
    }



    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        // The position indexes schoolIds, which must hold at least as many entries as schoolNames,
        // or this call throws.
        schoolId = schoolIds.get(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
