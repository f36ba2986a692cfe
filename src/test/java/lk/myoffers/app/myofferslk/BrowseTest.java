/*
 * Exercises browsing: the home category list, category listings with thumbnails and paging,
 * recovery from a failed load, and the ad detail screen with its call, message and email actions.
 * Each test posts as a fresh seller. Listings put the newest ad first, so ads posted inside a test
 * appear at the top.
 */
package lk.myoffers.app.myofferslk;

import static lk.myoffers.app.myofferslk.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Home, browse and view an ad. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    String seller;

    @Before
    public void setUp() throws Exception {
        // A new address per test, so each test posts as its own seller.
        seller = TestSupport.loggedIn("seller" + System.nanoTime() + "@example.com");
    }

    private static String titleAt(ListView list, int position) {
        // Items of the listing adapter are AdList objects, so the title comes from the model
        // rather than the row view.
        return ((AdList) list.getItemAtPosition(position)).getTitle();
    }

    @Test
    public void homeShowsCategoriesWithTheirIcons() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        String screen = TestSupport.texts(home.findViewById(R.id.lstCategories));
        // Each row reads as icon glyph, name and id on separate lines, and the All ads entry leads
        // the list.
        assertTrue(screen, screen.contains("☰\nAll ads\nall-ads-in-sri-lanka\n"));
        assertTrue(screen, screen.contains("⚙\nVehicles\nvehicles\n"));

        ListView list = home.findViewById(R.id.lstCategories);
        java.util.ArrayList<MasterCategory> odd = new java.util.ArrayList<>();
        // An icon class not written as "fa fa-…" still renders a row, with an empty glyph line, as
        // the expected text shows.
        odd.add(new MasterCategory("pets", "Pets", "fa-paw"));
        View row = new MasterCategoryAdapter(home, list, odd, home).getView(0, null, list);
        assertEquals("\nPets\npets\n", TestSupport.texts(row));
    }

    @Test
    public void browsingACategoryListsItsAdsWithThumbnails() throws Exception {
        String image = TestSupport.upload();
        TestSupport.postAd(seller, "property", "houses", "House in Kandy", "0771234567", image);
        // Posted to another category; had it leaked into the Property listing, it would be newer
        // and take position 0.
        TestSupport.postAd(seller, "vehicles", "cars", "Not a house", "0771234567");
        final AllAdsActivity ads = TestSupport.openCategory("Property");
        final ListView list = ads.findViewById(R.id.lstViewAllAds);
        until(() -> list.getCount() > 0);
        assertEquals("House in Kandy", titleAt(list, 0));
        AdList ad = (AdList) list.getItemAtPosition(0);
        // Category and district come back as parent and child joined by " >> ".
        assertEquals("Property >> Houses", ad.getCategory());
        assertEquals("Colombo >> Dehiwala", ad.getDistrict());
        until(() -> ad.getBitmap() != null);
        // The "Result Loaded!" toast is checked only once the thumbnail has arrived.
        assertEquals("Result Loaded!", ShadowToast.getTextOfLatestToast());
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(TestSupport.texts(row).contains("For Sale"));

        AllAdsActivity all = TestSupport.openCategory("All ads");
        ListView everything = all.findViewById(R.id.lstViewAllAds);
        until(() -> everything.getCount() > 1);
        // All ads mixes categories with the newest first, so the later car ad leads.
        assertEquals("Not a house", titleAt(everything, 0));
        assertEquals("House in Kandy", titleAt(everything, 1));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Eleven ads are one more than the first page of ten, so exactly one row must come from
        // page two.
        for (int i = 1; i <= 11; i++) TestSupport.postAd(seller, "jobs", "part-time", "Job " + i, "011");
        AllAdsActivity ads = TestSupport.openCategory("Jobs");
        ListView list = ads.findViewById(R.id.lstViewAllAds);
        until(() -> list.getCount() == 10);
        assertEquals("Job 11", titleAt(list, 0));
        list.setSelection(9);
        list.layout(0, 0, 480, 800);
        // With the last row selected and the list laid out, the private scroll listener is fetched
        // by reflection and told the list went idle. This is what loads the next page.
        Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
        field.setAccessible(true);
        ((AbsListView.OnScrollListener) field.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        until(() -> list.getCount() > 10);
        // Newest-first order runs across pages, so the oldest ad, Job 1, is the only row of page
        // two.
        assertEquals("Job 1", titleAt(list, 10));
    }

    @Test
    public void aFailedLoadOffersReconnect() throws Exception {
        TestSupport.postAd(seller, "services", "repairs", "Plumbing", "011");
        // pageCount is static and may still hold a value from an earlier test, so it is reset here
        // just as MainActivity does before opening a listing.
        MainActivity.pageCount = 1;
        // A catID with a trailing "?" makes the first load fail, as the visible reconnect button
        // shows.
        Intent broken = new Intent().putExtra("catID", "services?");
        AllAdsActivity ads = Robolectric.buildActivity(AllAdsActivity.class, broken).setup().get();
        View reconnect = ads.findViewById(R.id.buttonReconnect);
        until(() -> reconnect.getVisibility() == View.VISIBLE);
        assertTrue(ShadowToast.showedToast("Loading Failed. Please check your internet connection!"));

        // Reconnect reloads with the static paramCatID, so correcting it here lets the retry
        // succeed without a new intent.
        AllAdsActivity.paramCatID = "services";
        reconnect.performClick();
        ListView list = ads.findViewById(R.id.lstViewAllAds);
        until(() -> list.getCount() > 0);
        assertEquals("Plumbing", titleAt(list, 0));
        assertEquals(View.GONE, reconnect.getVisibility());
    }

    @Test
    public void tappingAnAdShowsItAndItsContacts() throws Exception {
        String image = TestSupport.upload();
        // Numbers are stored "~"-separated with a trailing "~"; in the choice dialogs, item 0 is
        // the first number and item 1 the second.
        TestSupport.postAd(seller, "electronics", "phones", "Phone for sale", "0711111111~0722222222~", image);
        AllAdsActivity ads = TestSupport.openCategory("Electronics");
        ListView list = ads.findViewById(R.id.lstViewAllAds);
        until(() -> list.getCount() > 0);
        list.performItemClick(null, 0, 0);
        AdViewActivity view = Robolectric.buildActivity(AdViewActivity.class, shadowOf(ads).getNextStartedActivity()).setup().get();
        TextView title = view.findViewById(R.id.title);
        until(() -> title.getText().length() > 0);
        assertEquals("Phone for sale", title.getText().toString());
        assertEquals("Electronics", ((TextView) view.findViewById(R.id.category)).getText().toString());
        assertEquals("Colombo >> Dehiwala", ((TextView) view.findViewById(R.id.location)).getText().toString());
        // The slider loads the ad's image by its uploaded name under the image host.
        assertEquals("http://www.shop-listings.example/" + image, view.images.getCurrentSlider().getUrl());

        // A handler for this smsto intent is registered first, so the message action finds one.
        resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:0722222222")));
        view.findViewById(R.id.msg).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("smsto:0722222222", shadowOf(view).getNextStartedActivity().getDataString());

        view.findViewById(R.id.call).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Choosing a number opens the dialer with it rather than calling directly.
        Intent dial = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0711111111", dial.getDataString());

        resolvable(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        view.findViewById(R.id.email).performClick();
        Intent mail = shadowOf(view).getNextStartedActivity();
        // The seller's login email is used as the ad's contact address.
        assertEquals(seller, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void anAdThatIsGoneOrOutOfReachSaysSo() throws Exception {
        // An id that matches no ad, with no seller email, drives the no-ad, no-contact and
        // no-email paths.
        Intent intent = new Intent().putExtra("id", "999999").putExtra("email", "");
        AdViewActivity view = Robolectric.buildActivity(AdViewActivity.class, intent).setup().get();
        until(() -> "No Ad found. Post a new Ad.".equals(ShadowToast.getTextOfLatestToast()));
        view.findViewById(R.id.call).performClick();
        assertEquals("No Contact provided.", ShadowToast.getTextOfLatestToast());
        view.findViewById(R.id.email).performClick();
        assertEquals("NO Email Provided.", ShadowToast.getTextOfLatestToast());

        TestSupport.offline(true);
        AdViewActivity offline = Robolectric.buildActivity(AdViewActivity.class, intent).setup().get();
        until(() -> "Error in connection".equals(ShadowToast.getTextOfLatestToast()));
        // Offline, the same intent ends with the connection error toast and the loader hidden.
        assertEquals(View.GONE, offline.findViewById(R.id.loader).getVisibility());
    }

    @Test
    public void anAdWithNoImageGetsThePlaceholderThumbnail() throws Exception {
        TestSupport.postAd(seller, "vehicles", "cars", "Bare van", "011");
        AllAdsActivity ads = TestSupport.openCategory("Vehicles");
        ListView list = ads.findViewById(R.id.lstViewAllAds);
        until(() -> list.getCount() > 0);
        assertEquals("Bare van", titleAt(list, 0));
        // With no image uploaded, the image name points at the default.png thumbnail, which still
        // loads.
        assertTrue(((AdList) list.getItemAtPosition(0)).getImgName().contains("default.png"));
        until(() -> ((AdList) list.getItemAtPosition(0)).getBitmap() != null);

        // parseJson appends to the current list, so the parsed ad becomes the last row; an
        // image_data with no name gives the placement-here.png placeholder.
        ads.parseJson("{\"Ads\":[{\"id\":7,\"title\":\"Bare bike\",\"image_data\":\"\"}]}");
        int last = list.getCount() - 1;
        assertEquals("Bare bike", titleAt(list, last));
        TextView url = list.getAdapter().getView(last, null, list).findViewById(R.id.item_txtImgurl);
        assertTrue(url.getText().toString().endsWith("images/placement-here.png"));
        until(() -> ((AdList) list.getItemAtPosition(last)).getBitmap() != null);
    }

    /**
     * Registers a handler activity for exactly this intent in the shadow package manager, so
     * resolving that intent finds one.
     */
    private static void resolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
