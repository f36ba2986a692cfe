package lk.myoffers.app.myofferslk;

import static lk.myoffers.app.myofferslk.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Post an ad, pick photos, edit an ad and delete an ad. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {
    /**
     * Address of the logged-in user. Tests pass it to postAd so the ads belong to the user whose
     * session is stored and show up under "my ads".
     */
    String email;
    /**
     * The public Pictures folder of the emulated storage. Picture files written here are the ones
     * the photo gallery lists.
     */
    File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    @Before
    public void setUp() throws Exception {
        // nanoTime makes a new account for every test. The service's dashboard lists only ads
        // whose email matches, so ads posted by other tests never appear in this user's list.
        email = TestSupport.loggedIn("poster" + System.nanoTime() + "@example.com");
    }

    /** MainActivity's "Post Ad", the step-1 choices, then the PostAdsPerma form. */
    private View openForm(MainActivity home) throws Exception {
        // Index 2 in the category, sell type and district spinners gives what
        // postingAnAdListsItWithItsPhoto later reads back as "Electronics >> Phones", "For Rent"
        // and "Kandy".
        home.findViewById(R.id.btnPostAd).performClick();
        ((Spinner) home.findViewById(R.id.spinCategory)).setSelection(2);
        ((Spinner) home.findViewById(R.id.spinSellType)).setSelection(2);
        ((Spinner) home.findViewById(R.id.spinDistrict)).setSelection(2);
        // The city spinner is filled only after a district is chosen, and that happens later.
        Spinner city = home.findViewById(R.id.spinCity);
        // Waiting for "Peradeniya" in row 0 makes sure Next sends a city, which appears as "Kandy
        // >> Peradeniya" on the listed ad.
        until(() -> "Peradeniya".equals(city.getItemAtPosition(0)));
        home.findViewById(R.id.btnNext).performClick();
        // The form fragment is committed into post_ad_lay later, so the looper must be idled
        // before it can be found.
        until(() -> home.getSupportFragmentManager().findFragmentById(R.id.post_ad_lay) != null);
        // Every later lookup goes through the fragment's root view, because the form's ids are
        // looked up there and not in the activity.
        return home.getSupportFragmentManager().findFragmentById(R.id.post_ad_lay).getView();
    }

    /**
     * A title, a description and a price get the form past its "Please fill the form completely."
     * check. The next check is for at least one contact number.
     */
    private static void fill(View form, String title) {
        ((EditText) form.findViewById(R.id.txtTitle)).setText(title);
        ((EditText) form.findViewById(R.id.txtDescription)).setText("Barely used");
        ((EditText) form.findViewById(R.id.txtPrice)).setText("25000");
    }

    /**
     * Tapping add opens an AlertDialog whose only EditText is found by its type. The positive
     * button then adds the number as a row of contact_lay.
     */
    private static void addNumber(View form, String number) {
        form.findViewById(R.id.add).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work queued by the click, so the new row exists before the caller counts
        // rows or taps add again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that checks the view itself, then its children in order. It returns the
     * first match, or null if there is none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Picks the first photos of the gallery for the form, as its "Add photos" asks. */
    private static void pickPhotos(FragmentActivity host, int count) {
        // The form's photo button started the gallery for a result. The same request intent is
        // used to build the gallery and to hand its result back, so the host receives it under the
        // request code it used.
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        CustomPhotoGalleryActivity gallery = Robolectric.buildActivity(CustomPhotoGalleryActivity.class, request).setup().get();
        ListView photos = gallery.findViewById(R.id.lstPhotos);
        // Checks the first count rows, so the gallery must list at least that many pictures.
        for (int i = 0; i < count; i++) photos.setItemChecked(i, true);
        gallery.findViewById(R.id.btnDone).performClick();
        // Done must end with RESULT_OK. Otherwise the host would get no photos.
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // Delivers the gallery's result intent to the host the way onActivityResult would receive
        // it.
        shadowOf(host).receiveResult(request, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
    }

    private AllAdsActivity myAds() throws Exception {
        // The "my" extra opens the logged-in user's own ads. The wait needs at least one ad, so
        // callers must post an ad first.
        AllAdsActivity mine = Robolectric.buildActivity(AllAdsActivity.class, new Intent().putExtra("my", true)).setup().get();
        ListView list = mine.findViewById(R.id.lstViewAllAds);
        until(() -> list.getCount() > 0);
        return mine;
    }

    /**
     * Row 0 of the ad list as an AdList. Callers wait for a non-empty list first.
     */
    private static AdList first(Activity activity) {
        return (AdList) ((ListView) activity.findViewById(R.id.lstViewAllAds)).getItemAtPosition(0);
    }

    @Test
    public void postingAnAdListsItWithItsPhoto() throws Exception {
        // A single real PNG, so row 0 of the gallery is an image the service accepts.
        TestSupport.picture(new File(pictures, "bike.png"));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View form = openForm(home);
        fill(form, "Laptop");
        addNumber(form, "0812345678");
        form.findViewById(R.id.upload_images).performClick();
        pickPhotos(home, 1);
        // Apply uploads the chosen photo and saves the ad. On success the form fragment is removed
        // and the home screen's category list shows again.
        form.findViewById(R.id.apply_btn).performClick();
        until(() -> home.getSupportFragmentManager().findFragmentById(R.id.post_ad_lay) == null);
        assertEquals("Uploaded succesfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, home.findViewById(R.id.lstCategories).getVisibility());

        // The ad is reached the way a user reaches it, by tapping its category on the home screen.
        AllAdsActivity electronics = TestSupport.openCategory("Electronics");
        until(() -> ((ListView) electronics.findViewById(R.id.lstViewAllAds)).getCount() > 0);
        AdList ad = first(electronics);
        assertEquals("Laptop", ad.getTitle());
        assertEquals("Electronics >> Phones", ad.getCategory());
        assertEquals("Kandy >> Peradeniya", ad.getDistrict());
        assertEquals("For Rent", ad.getSellType());
        // The stored image path that the service returned for the upload.
        assertTrue(ad.getImgName().contains("uploads/"));
        // The ad's bitmap is loaded in the background, so the test waits for it.
        until(() -> ad.getBitmap() != null);
        assertEquals("Laptop", first(myAds()).getTitle());
    }

    @Test
    public void anIncompleteFormOrABadPhotoIsRefused() throws Exception {
        // The .png name lets the gallery offer this file, but its bytes are plain text and not an
        // image.
        try (FileWriter notAnImage = new FileWriter(new File(pictures, "notes.png"))) {
            notAnImage.write("shopping list");
        }
        // Replaces the stored session with an address that has no session on the service. The
        // service then refuses the save.
        new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession("", "stranger@example.com", "", "", "");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View form = openForm(home);
        form.findViewById(R.id.apply_btn).performClick();
        assertEquals("Please fill the form completely.", ShadowToast.getTextOfLatestToast());
        fill(form, "Fridge");
        form.findViewById(R.id.apply_btn).performClick();
        assertEquals("Please Enter at least One Contact.", ShadowToast.getTextOfLatestToast());
        // Five numbers reach the limit. The sixth tap of add shows only the toast and opens no
        // dialog.
        for (int i = 0; i < 5; i++) addNumber(form, "07" + i);
        form.findViewById(R.id.add).performClick();
        assertEquals("MAX 5 Numbers can be added.", ShadowToast.getTextOfLatestToast());
        ViewGroup numbers = form.findViewById(R.id.contact_lay);
        // Tapping a number's row removes it, so the count goes from 5 to 4.
        numbers.getChildAt(0).performClick();
        assertEquals(4, numbers.getChildCount());
        // The loading overlay shown during a save. The wait needs both the error toast and a
        // hidden overlay, so it does not pass while the save is still running.
        View loader = form.findViewById(R.id.loadLay);
        form.findViewById(R.id.apply_btn).performClick();
        // With no photo, the refused save shows the connection error.
        until(() -> "Error in connection".equals(ShadowToast.getTextOfLatestToast()) && loader.getVisibility() == View.GONE);

        // Picks notes.png, the only picture in this test's folder.
        form.findViewById(R.id.upload_images).performClick();
        pickPhotos(home, 1);
        form.findViewById(R.id.apply_btn).performClick();
        // The last toast is now the format error, so the connection-error wait below can pass only
        // on a new toast.
        until(() -> "Use valid format for Images.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused photo leaves the form open, so its fields and numbers stay.
        assertNotNull(home.getSupportFragmentManager().findFragmentById(R.id.post_ad_lay));

        // With the network off, the same apply fails the same way and the overlay is hidden again.
        TestSupport.offline(true);
        form.findViewById(R.id.apply_btn).performClick();
        until(() -> "Error in connection".equals(ShadowToast.getTextOfLatestToast()) && loader.getVisibility() == View.GONE);
    }

    @Test
    public void theGalleryReturnsTheChosenPictures() throws Exception {
        // b.jpg holds PNG bytes under a jpg name.
        File a = TestSupport.picture(new File(pictures, "a.png"));
        File b = TestSupport.picture(new File(pictures, "b.jpg"));
        // readme.txt is not listed, so the gallery shows two rows.
        new File(pictures, "readme.txt").createNewFile();
        // Built without a request intent, as if it had been opened directly.
        CustomPhotoGalleryActivity gallery = Robolectric.buildActivity(CustomPhotoGalleryActivity.class).setup().get();
        ListView photos = gallery.findViewById(R.id.lstPhotos);
        assertEquals(2, photos.getCount());
        photos.setItemChecked(0, true);
        photos.setItemChecked(1, true);
        gallery.findViewById(R.id.btnDone).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // The "data" extra joins the chosen paths with '|'. split takes a regex, so the bar is
        // escaped. The order is not checked; only that both paths are present.
        String[] chosen = shadowOf(gallery).getResultIntent().getStringExtra("data").split("\\|");
        assertEquals(2, chosen.length);
        assertTrue(java.util.Arrays.asList(chosen).containsAll(java.util.Arrays.asList(a.getPath(), b.getPath())));
    }

    /** My ads, the ad's CustomDialog, then its Edit. */
    private EditAdActivity editFirstAd() throws Exception {
        // Tapping a row opens the ad's CustomDialog. Its Edit button starts EditAdActivity, and
        // the intent it started is used to build that activity.
        AllAdsActivity mine = myAds();
        ((ListView) mine.findViewById(R.id.lstViewAllAds)).performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_edit).performClick();
        return Robolectric.buildActivity(EditAdActivity.class, shadowOf(mine).getNextStartedActivity()).setup().get();
    }

    private static View form(EditAdActivity edit) throws Exception {
        // The edit form fragment shows up in edit_ad_lay only after the ad's data has loaded.
        until(() -> edit.getSupportFragmentManager().findFragmentById(R.id.edit_ad_lay) != null);
        return edit.getSupportFragmentManager().findFragmentById(R.id.edit_ad_lay).getView();
    }

    @Test
    public void editingAnAdSavesTheChangedText() throws Exception {
        // The trailing '~' leaves an empty number, which the service drops, so the form shows two
        // contact rows. The price option "Negotiable" comes from postAd.
        TestSupport.postAd(email, "vehicles", "cars", "Old car", "0711111111~0722222222~", TestSupport.upload());
        EditAdActivity edit = editFirstAd();
        View form = form(edit);
        EditText title = form.findViewById(R.id.txtTitle);
        assertEquals("Old car", title.getText().toString());
        assertEquals(2, ((ViewGroup) form.findViewById(R.id.contact_lay)).getChildCount());
        assertEquals("Negotiable", ((Spinner) form.findViewById(R.id.price_spinner)).getSelectedItem());
        title.setText("Vintage car");
        form.findViewById(R.id.apply_btn).performClick();
        // A successful save finishes the activity.
        until(edit::isFinishing);
        assertEquals("Uploaded succesfully.", ShadowToast.getTextOfLatestToast());

        AdList ad = first(myAds());
        assertEquals("Vintage car", ad.getTitle());
        // Fields the edit did not touch keep the values postAd gave them.
        assertEquals("Vehicles >> Cars", ad.getCategory());
        assertEquals("Colombo >> Dehiwala", ad.getDistrict());
    }

    @Test
    public void editingAnAdCanReplaceItsPhotos() throws Exception {
        // The path of the ad's current photo, used below to check that it is gone.
        String old = TestSupport.upload();
        TestSupport.postAd(email, "vehicles", "cars", "Van", "011", old);
        TestSupport.picture(new File(pictures, "new.png"));
        EditAdActivity edit = editFirstAd();
        View form = form(edit);
        form.findViewById(R.id.upload_images).performClick();
        // Before picking new photos the app asks to confirm that the old ones will be replaced.
        // The positive button confirms.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Previous Images will be replaced.", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirmation start the gallery before pickPhotos reads the started
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        pickPhotos(edit, 1);
        form.findViewById(R.id.apply_btn).performClick();
        until(edit::isFinishing);

        String images = first(myAds()).getImgName();
        // images is the failure message. The new list must hold an uploaded path and no longer the
        // old one.
        assertTrue(images, images.contains("uploads/") && !images.contains(old));
    }

    @Test
    public void deletingAnAdAsksFirst() throws Exception {
        // The service lists the newest ad first, so "Driver wanted" is row 0 and "Cook wanted" is
        // row 1.
        TestSupport.postAd(email, "jobs", "full-time", "Cook wanted", "011");
        TestSupport.postAd(email, "jobs", "full-time", "Driver wanted", "011");
        AllAdsActivity mine = myAds();
        ListView list = mine.findViewById(R.id.lstViewAllAds);
        list.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getCount());

        list.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> "Deleted Successfully.".equals(ShadowToast.getTextOfLatestToast()));
        // The open list drops the row itself, without being reloaded.
        assertEquals(1, list.getCount());
        assertEquals("Cook wanted", first(myAds()).getTitle());
    }

    @Test
    public void editOrDeleteOfflineSaysSo() throws Exception {
        TestSupport.postAd(email, "jobs", "full-time", "Chef wanted", "011");
        AllAdsActivity mine = myAds();
        ListView list = mine.findViewById(R.id.lstViewAllAds);
        // Goes offline only after the list has loaded, so only the delete fails.
        TestSupport.offline(true);
        list.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> "Error reaching Server. Try Again.".equals(ShadowToast.getTextOfLatestToast()));
        // On failure the list stays shown, the progress bar is hidden and the row is kept.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.ProgressBar).getVisibility());
        assertEquals(1, list.getCount());

        // Opens the edit screen directly with the listed ad's id. Loading the ad then fails
        // offline.
        EditAdActivity edit = Robolectric.buildActivity(EditAdActivity.class, new Intent().putExtra("id", first(mine).getAdID())).setup().get();
        until(() -> "Error in connection".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, edit.findViewById(R.id.loader).getVisibility());
    }

    @Test
    public void editOrDeleteWithoutASessionAsksForALogin() throws Exception {
        TestSupport.postAd(email, "jobs", "full-time", "Guard wanted", "011");
        AllAdsActivity mine = myAds();
        // Swaps the session for an address the service holds no session for. The service answers
        // the delete and the edit load with "0".
        new SessionManager(mine).createLoginSession("", "nobody@example.com", "", "", "");
        ((ListView) mine.findViewById(R.id.lstViewAllAds)).performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The app responds by finishing the screen and starting LoginActivity.
        until(mine::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());

        // Any id works here, because the service checks the session before it looks up the ad.
        EditAdActivity edit = Robolectric.buildActivity(EditAdActivity.class, new Intent().putExtra("id", 1)).setup().get();
        until(edit::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }
}
