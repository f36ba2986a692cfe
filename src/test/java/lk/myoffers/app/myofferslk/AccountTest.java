/*
 * Drives the account screens end to end under Robolectric against the running service. It covers
 * sign-up followed by login, refusal of a wrong password and of a taken email, the My account
 * drawer entry with and without a session, and logout. Each test instance uses its own email
 * address, so accounts made by other tests or runs do not interfere.
 */
package lk.myoffers.app.myofferslk;

import static lk.myoffers.app.myofferslk.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, sign up, my ads and log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * nanoTime makes the address unique per instance, which matters because the service refuses an
     * email that is already registered.
     */
    String email = "user" + System.nanoTime() + "@example.com";

    @Before
    public void setUp() throws Exception {
        TestSupport.waitForService();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Returns right after the click; callers wait for the outcome themselves.
     */
    private LoginActivity logIn(String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.username_login, email);
        type(login, R.id.password_login, password);
        login.findViewById(R.id.user_login).performClick();
        return login;
    }

    /**
     * Takes the next started intent from the application's shadow rather than from one particular
     * activity.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void drawerItem(Activity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void signUpThenLogIn() throws Exception {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        first.findViewById(R.id.text_signUp).performClick();
        Intent signUp = shadowOf(first).getNextStartedActivity();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, signUp).setup().get();
        type(register, R.id.name_register, "Nimal");
        type(register, R.id.email_register, email);
        type(register, R.id.password_register, "pa55");
        register.findViewById(R.id.user_register).performClick();
        // Registration finishes the activity only on a successful reply, so this wait also shows
        // the account was made.
        until(register::isFinishing);

        LoginActivity login = logIn("pa55");
        until(login::isFinishing);
        assertEquals("Logged in Successfully!", ShadowToast.getTextOfLatestToast());
        // A new SessionManager reads the same preferences file the login wrote.
        SessionManager session = new SessionManager(login);
        assertEquals(email, session.getEmailId());
        assertEquals("Nimal", session.getUserDetails().get("name"));
        assertTrue(!session.getSessionId().isEmpty());
    }

    @Test
    public void aWrongPasswordOrATakenEmailIsRefused() throws Exception {
        // The email must already belong to an account here, since the later sign-up with it is
        // refused as taken.
        TestSupport.loggedIn(email);
        LoginActivity login = logIn("wrong");
        until(() -> "Logged in Failed!".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login leaves the login screen open.
        assertTrue(!login.isFinishing());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.name_register, "Other");
        type(register, R.id.email_register, email);
        type(register, R.id.password_register, "x");
        register.findViewById(R.id.user_register).performClick();
        // This text is the server's message field, shown in place of the default failure text.
        until(() -> "This email is already registered.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!register.isFinishing());
    }

    @Test
    public void myAccountAsksForALoginThenListsOwnAds() throws Exception {
        AllAdsActivity browse = Robolectric.buildActivity(AllAdsActivity.class).setup().get();
        drawerItem(browse, R.id.nav_my_account);
        // With no session, checkLogin sends the drawer entry to the login screen.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // An ad by another account is posted first, so the single row below shows the my listing
        // holds only the current user's ads.
        TestSupport.postAd(TestSupport.loggedIn("other" + email), "property", "land", "Not mine", "011");
        TestSupport.postAd(TestSupport.loggedIn(email), "property", "land", "My land", "011");
        drawerItem(browse, R.id.nav_my_account);
        Intent my = nextStarted();
        assertTrue(my.getBooleanExtra("my", false));
        AllAdsActivity mine = Robolectric.buildActivity(AllAdsActivity.class, my).setup().get();
        ListView list = mine.findViewById(R.id.lstViewAllAds);
        until(() -> list.getCount() > 0);
        assertEquals(1, list.getCount());
        assertEquals("My land", ((AdList) list.getItemAtPosition(0)).getTitle());
        list.performItemClick(null, 0, 0);
        // Tapping an own ad opens the View, Edit, Delete dialog rather than the ad itself.
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialog);

        TestSupport.offline(true);
        // Built again from the same my intent after offline(true), the screen must report the
        // connection error and hide its progress bar.
        AllAdsActivity offline = Robolectric.buildActivity(AllAdsActivity.class, my).setup().get();
        until(() -> "Error in connection".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, offline.findViewById(R.id.ProgressBar).getVisibility());
    }

    @Test
    public void logOutEndsTheSession() throws Exception {
        TestSupport.loggedIn(email);
        AllAdsActivity browse = Robolectric.buildActivity(AllAdsActivity.class).setup().get();
        drawerItem(browse, R.id.ic_menu_logout);
        // Logout finishes the current activity, starts login and clears the stored email.
        assertTrue(browse.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("", new SessionManager(browse).getEmailId());

        // A fresh screen after logout is sent to login again, which shows the login flag was
        // cleared too.
        AllAdsActivity again = Robolectric.buildActivity(AllAdsActivity.class).setup().get();
        drawerItem(again, R.id.nav_my_account);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
