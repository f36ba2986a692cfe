/*
 * Collects the three sign-up fields on the main thread and posts them through JSONParser from a
 * background AsyncTask. The reply decides the outcome. A response of 1 shows a success toast and
 * finishes the activity; anything else keeps the screen open and shows the server's message.
 */
package lk.myoffers.app.myofferslk;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Sign-up screen. It posts the name, email and password, and closes itself once the account is
 * made.
 */
public class RegisterActivity extends AppCompatActivity {

    private static final String REGISTER_URL = "https://api.classifieds.example/users/register/";

    JSONParser jsonParser = new JSONParser();
    EditText name, email, pass;
    /**
     * These are copied from the views on each click before the task starts, and the background
     * thread reads only these strings.
     */
    String st_name, st_email, st_pass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        name = (EditText) findViewById(R.id.name_register);
        email = (EditText) findViewById(R.id.email_register);
        pass = (EditText) findViewById(R.id.password_register);
        findViewById(R.id.user_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                st_name = name.getText().toString();
                st_email = email.getText().toString();
                st_pass = pass.getText().toString();
                // Every click starts a new task, so repeated taps send repeated requests.
                new RegisterUser().execute();
            }
        });
    }

    class RegisterUser extends AsyncTask<String, String, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... args) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("name", st_name));
            params.add(new BasicNameValuePair("email", st_email));
            params.add(new BasicNameValuePair("pass", st_pass));
            return jsonParser.makeHttpRequest(REGISTER_URL, "POST", params);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // json is never null because the parser returns an empty object on failure. In that
            // case optInt gives 0, and the else branch shows "Registration Failed!" since no
            // message field exists.
            if (json.optInt("response") == 1) {
                Toast.makeText(getApplicationContext(), "Registered Successfully! Please log in.", Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(getApplicationContext(), json.optString("message", "Registration Failed!"), Toast.LENGTH_LONG).show();
            }
        }
    }
}
