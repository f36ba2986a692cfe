/*
 * Wraps one private preferences file holding the login flag and the user's name, email, role,
 * picture and session id. createLoginSession writes them together, the getters read them back,
 * checkLogin routes by the flag, and logoutUser wipes the file.
 */
package lk.myoffers.app.myofferslk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Keeps the logged-in user's session in SharedPreferences.
 */
public class SessionManager {

    private static final String PREF_NAME = "MyOffersSession";
    private static final String IS_LOGIN = "IsLoggedIn";
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_ROLE = "role";
    private static final String KEY_PIC = "pic";
    private static final String KEY_SESSION_ID = "session_id";

    SharedPreferences pref;
    Context context;

    public SessionManager(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void createLoginSession(String name, String email, String role, String pic, String sessionId) {
        // commit writes synchronously, so a screen opened right after login already sees the
        // session.
        pref.edit()
                .putBoolean(IS_LOGIN, true)
                .putString(KEY_NAME, name)
                .putString(KEY_EMAIL, email)
                .putString(KEY_ROLE, role)
                .putString(KEY_PIC, pic)
                .putString(KEY_SESSION_ID, sessionId)
                .commit();
    }

    /**
     * Missing values come back as null here, while the single getters below fall back to ""; the
     * session id is not included.
     */
    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        user.put(KEY_NAME, pref.getString(KEY_NAME, null));
        user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));
        user.put(KEY_ROLE, pref.getString(KEY_ROLE, null));
        user.put(KEY_PIC, pref.getString(KEY_PIC, null));
        return user;
    }

    public String getEmailId() {
        return pref.getString(KEY_EMAIL, "");
    }

    public String getSessionId() {
        return pref.getString(KEY_SESSION_ID, "");
    }

    public String getType() {
        return pref.getString(KEY_ROLE, "");
    }

    /**
     * Opens the login screen when nobody is logged in, else the user's own ads.
     */
    public void checkLogin() {
        Intent i;
        if (!pref.getBoolean(IS_LOGIN, false)) {
            i = new Intent(context, LoginActivity.class);
        } else {
            i = new Intent(context, AllAdsActivity.class);
            i.putExtra("my", true);
        }
        // NEW_TASK lets this start an activity from a context that is not an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public void logoutUser(Activity activity) {
        // Clearing removes the login flag as well, so the next checkLogin goes to the login screen
        // and getEmailId gives "".
        pref.edit().clear().commit();
        activity.startActivity(new Intent(activity, LoginActivity.class));
        activity.finish();
    }
}
