/*
 * Shows a login form whose button copies the typed email and password into fields and starts an
 * AsyncTask that posts them to the login endpoint. The background step reads the numeric
 * "response" flag. When it is 1, the step unpacks the nested "session" JSON into a SessionManager
 * login session, and the activity then closes itself. A non-cancelable progress dialog stays up
 * from before the request until the result is handled, and the sign-up text opens RegisterActivity
 * instead.
 */
package lk.myoffers.app.myofferslk;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private ProgressDialog pDialog;
    JSONParser jsonParser = new JSONParser();
    EditText email;
    EditText pass;
    Button login;
    MainActivity mainActivity;
    TextView signup_text;
    String st_email;
    String st_pass;

    private static final String LOGIN_URL = "https://api.classifieds.example/users/login/";
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);


        email = (EditText) findViewById(R.id.username_login);
        pass = (EditText) findViewById(R.id.password_login);

        login = (Button) findViewById(R.id.user_login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read here on the UI thread at click time, so the background task
                // works only from st_email and st_pass and never reads the EditText views.
                st_email = email.getText().toString();
                st_pass = pass.getText().toString();
                new LoginUser().execute();
            }
        });

        signup_text = (TextView) findViewById(R.id.text_signUp);
        signup_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newActivity = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(newActivity);
            }
        });

    }



    /**
     * Only the Integer result type is used. It is null when the reply could not be parsed, and
     * otherwise it holds the server's response code.
     */
    class LoginUser extends AsyncTask <String, String, Integer>{

        boolean failure = false;

        SessionManager session;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(LoginActivity.this);
            pDialog.setMessage("Logging User...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected Integer doInBackground(String... args) {
            int success;
            String strProfileName ="";
            String strProfileRole = "";
            String strProfileImg = "";
            String strSessionId = "";
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("email", st_email));
                params.add(new BasicNameValuePair("pass", st_pass));
                Log.d("request!", "starting");

                JSONObject json = jsonParser.makeHttpRequest(LOGIN_URL, "POST", params);

                // Any value other than 1 counts as a rejected login. A missing "response" key
                // throws JSONException, which ends in a null result.
                success = json.getInt("response"); // get the response status
                if(success == 1 ){
                    // The session arrives as a string that holds its own JSON object, so it is
                    // parsed a second time. Each absent key leaves its value as an empty string.
                    String strSessionData = json.getString("session");
                    JSONObject jsonSessionData = new JSONObject(strSessionData);
                    if(jsonSessionData.has("username")){
                        strProfileName = jsonSessionData.getString("username");
                    }
                    if(jsonSessionData.has("urole")){
                        strProfileRole = jsonSessionData.getString("urole");
                    }
                    if(jsonSessionData.has("pic")){
                        strProfileImg = jsonSessionData.getString("pic");
                    }
                    if(jsonSessionData.has("session_id")){
                        strSessionId = jsonSessionData.getString("session_id");
                    }

                    // This runs on the worker thread before onPostExecute. The email stored is the
                    // one the user typed, not one taken from the reply.
                    session = new SessionManager(LoginActivity.this.getApplicationContext());
                    session.createLoginSession(strProfileName, st_email, strProfileRole , strProfileImg, strSessionId);
                    return success;
                }else {
                    failure = true;
                    return success;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Integer success) {
            // The null check must come first because comparing a null Integer with 1 would unbox
            // it and throw. A null result and any code other than 1 both lead to the failure
            // toast.
            if (success != null && success == 1) {
                Toast.makeText(getApplicationContext(), "Logged in Successfully!", Toast.LENGTH_LONG).show();
                finish();
            }else{
                Toast.makeText(getApplicationContext(), "Logged in Failed!", Toast.LENGTH_LONG).show();
            }
            // The dialog is dismissed in both branches because it was made non-cancelable and
            // could not otherwise be closed.
            pDialog.dismiss();
        }

    }
}
