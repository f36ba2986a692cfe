package lk.myoffers.app.myofferslk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Waits for the ads web service stand-in and the app's screens, and puts users and ads on the stand-in. */
class TestSupport {

    /**
     * Polls port 443 up to 300 times, 100 ms apart, about 30 seconds, then fails.
     */
    static void waitForService() throws Exception {
        // System properties outlive a test, so a proxy left on by an earlier test is cleared
        // first.
        offline(false);
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("the ads web service stand-in is not listening on 443");
    }

    /** Takes the phone off the network or back on: while off, every request of the app finds no route (a refused proxy). */
    static void offline(boolean off) {
        for (String scheme : new String[] {"http", "https"}) {
            if (off) {
                System.setProperty(scheme + ".proxyHost", "127.0.0.1");
                System.setProperty(scheme + ".proxyPort", "1");
            } else {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
        }
    }

    /** Runs the main looper until the condition holds, as a person waits for the screen. */
    static void until(Callable<Boolean> condition) throws Exception {
        // Up to 300 rounds of idling plus a 50 ms sleep, about 15 seconds. The sleep lets
        // background threads finish and post their results to the main looper.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        // One last check after the rounds run out, failing with the message if it still does not
        // hold.
        assertTrue("timed out waiting for the screen", condition.call());
    }

    /** The texts that a view and its children show. */
    static String texts(View view) {
        // Hidden views give nothing, and neither do their children.
        if (view.getVisibility() != View.VISIBLE) return "";
        // Buttons and EditTexts are TextViews too. A TextView gives its text and one line break,
        // and its children are not walked.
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
        // The register answer is ignored, so an address already registered still goes on to log
        // in.
        parser.makeHttpRequest("https://api.classifieds.example/users/register/", "POST", params);
        JSONObject session = new JSONObject(
                parser.makeHttpRequest("https://api.classifieds.example/users/login/", "POST", params).getString("session"));
        // Stores name, email, role, an empty picture and the session id, the five values
        // createLoginSession takes.
        new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession("Tester", email,
                session.getString("urole"), "", session.getString("session_id"));
        return email;
    }

    /** Posts an ad of a logged-in user; images are paths that the stand-in stored. */
    static void postAd(String email, String category, String subcategory, String title, String mobile, String... images) throws Exception {
        // Saves an ad in one multipart request with the field names of the app's form. The "new"
        // id makes the service insert an ad rather than update one.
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
        // Location values are "id~name". The service splits them and keeps the name after the '~'
        // for display.
        multipart.addFormField("post[publisher][location][district]", "1~Colombo");
        multipart.addFormField("post[publisher][location][city]", "11~Dehiwala");
        // Numbers are joined with '~'. Empty items between the separators are dropped by the
        // service.
        multipart.addFormField("post[publisher][mobile]", mobile);
        // Photos are numbered from 0. The service reads indexes until the first one that is
        // missing or blank.
        for (int i = 0; i < images.length; i++) multipart.addFormField("post[AddedPic][" + i + "]", images[i]);
        // The service answers {"response":"1"} on success and "0" when it refuses.
        assertTrue(multipart.finish().contains("\"1\""));
    }

    /** Taps a home screen category, as a person would, and opens the ads screen it asks for. */
    static AllAdsActivity openCategory(String name) throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView categories = home.findViewById(R.id.lstCategories);
        // Setting pageCount to 7 before the tap and expecting 1 after it proves that the tap reset
        // the paging.
        MainActivity.pageCount = 7;
        for (int i = 0; i < categories.getCount(); i++) {
            // Every entry whose field name matches is tapped.
            if (((MasterCategory) categories.getItemAtPosition(i)).getField_name().equals(name))
                categories.performItemClick(null, i, i);
        }
        assertEquals(1, MainActivity.pageCount);
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(AllAdsActivity.class, intent).setup().get();
    }

    /** Writes a small picture file. */
    static File picture(File file) throws Exception {
        // Makes the parent folders. The file is always a 40×30 PNG of one colour, whatever its
        // extension says.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Uploads a small picture to the stand-in as the app does, and returns its stored path. */
    static String upload() throws Exception {
        MultipartUtility multipart = new MultipartUtility("https://api.adsite.example/ad/imgUpload", "UTF-8");
        multipart.addFormField("postPicNum", "1");
        // A new temp file for each call. The service stores it and answers with its path under
        // "uploads/".
        multipart.addFilePart("post[postPic][]", picture(File.createTempFile("photo", ".png")));
        return new JSONObject(multipart.finish()).getString("response");
    }
}
