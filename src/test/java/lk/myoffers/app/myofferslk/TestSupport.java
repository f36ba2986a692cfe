package lk.myoffers.app.myofferslk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** Waits for the ads web service stand-in and the app's screens, and puts users and ads on the stand-in. */
class TestSupport {

    static void waitForService() throws Exception {
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the ads web service stand-in is not listening on 443");
    }

    /** Runs the main looper until the condition holds, as a person waits for the screen. */
    static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        assertTrue("timed out waiting for the screen", condition.call());
    }

    /** The texts that a view and its children show. */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    /** Registers and logs in a new user on the stand-in, and stores the session as the login screen does. */
    static String loggedIn(String email) throws Exception {
        waitForService();
        JSONParser parser = new JSONParser();
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("name", "Tester"));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("pass", "secret"));
        parser.makeHttpRequest("https://api.classifieds.example/users/register/", "POST", params);
        org.json.JSONObject session = new org.json.JSONObject(
                parser.makeHttpRequest("https://api.classifieds.example/users/login/", "POST", params).getString("session"));
        new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession("Tester", email,
                session.getString("urole"), "", session.getString("session_id"));
        return email;
    }

    /** Posts an ad of a logged-in user; images are paths that the stand-in stored. */
    static void postAd(String email, String category, String subcategory, String title, String mobile, String... images) throws Exception {
        MultipartUtility multipart = new MultipartUtility("https://api.adsite.example/ad/savePostPermanent", "UTF-8");
        multipart.addFormField("post[id]", "new");
        multipart.addFormField("post[publisher][uemail]", email);
        multipart.addFormField("post[attrib][title]", title);
        multipart.addFormField("post[attrib][description]", "About " + title);
        multipart.addFormField("post[attrib][price]", "1500");
        multipart.addFormField("post[attrib][priceStatus][type]", "Negotiable");
        multipart.addFormField("post[adcategory][maincat]", category);
        multipart.addFormField("post[adcategory][subcat]", subcategory);
        multipart.addFormField("post[adcategory][rdbadtype]", "For Sale");
        multipart.addFormField("post[publisher][location][district]", "1~Colombo");
        multipart.addFormField("post[publisher][location][city]", "11~Dehiwala");
        multipart.addFormField("post[publisher][mobile]", mobile);
        for (int i = 0; i < images.length; i++) multipart.addFormField("post[AddedPic][" + i + "]", images[i]);
        assertTrue(multipart.finish().contains("\"1\""));
    }
}
