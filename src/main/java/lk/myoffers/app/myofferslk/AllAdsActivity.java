/*
 * Shows a scrolling list of ads fetched page by page from the ads server, either for one category
 * or, when started with the "my" extra, in own-ads mode. onCreate builds an empty adapter over
 * adLists and starts an AllAdsManager task. That task's response comes back through parseJson,
 * which appends one AdList per ad, starts an ImageDownloaderTask for each thumbnail and refreshes
 * the adapter. A scroll listener asks for the next page at the end of the list. Taps open
 * AdViewActivity, or in own-ads mode a CustomDialog that can call edit and delete.
 */
package lk.myoffers.app.myofferslk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllAdsActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, AdapterView.OnItemClickListener {

    /**
     * Bundle key under which onSaveInstanceState stores the ad list.
     */
    private static String   LIST_INSTANCE_STATE = "items";
    /**
     * Category slug that AllAdsManager reads when it builds the page URL. Because it is static, a
     * value set from the "catID" extra stays in force for later instances until another one
     * overwrites it.
     */
    public static String    paramCatID = "all-ads-in-sri-lanka";

    public  MainActivity activity;
    private AdListAdapter adapter;
    private ArrayList<AdList> adLists = new ArrayList<>();
    Button btnReconnect;
    /**
     * True in own-ads mode: item taps open CustomDialog instead of the ad view, and the scroll
     * listener never loads more pages.
     */
    boolean my = false;
    Context context;
    SessionManager sessionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_all_ads);

        sessionManager = new SessionManager(this);
        // Reset on every creation, so only an extra with "my" set to true turns own-ads mode on.
        my = false;
        Bundle b = getIntent().getExtras();
        if(b!=null)
        {
            // When extras are present but "my" is absent or false, the category comes from the
            // "catID" extra instead.
            if(b.getBoolean("my",false))
                my=true;
            else {
                paramCatID = b.getString("catID");
            }
        }
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
        ListView listView = (ListView) findViewById(R.id.lstViewAllAds);
        // The adapter must exist before the first fetch, because getDataFromUrl calls
        // adapter.notifyDataSetChanged right away.
        populateListView();
        // MainActivity.pageCount is the next page to request; AllAdsManager advances it only after
        // a page body has been read in full.
        getDataFromUrl(MainActivity.pageCount);
        listView.setOnScrollListener(onScrollListener());
        btnReconnect = (Button)findViewById(R.id.buttonReconnect);
        // Retries the same page, because a failed fetch leaves the page counter unchanged.
        // parseJson's failure branches show this button and a successful load hides it.
        btnReconnect.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListView listView = (ListView) findViewById(R.id.lstViewAllAds);
                getDataFromUrl(MainActivity.pageCount);
                listView.setOnScrollListener(onScrollListener());
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(LIST_INSTANCE_STATE, adLists);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Only the account and logout entries act here; every other entry just closes the drawer
        // below.
        if (id == R.id.nav_all_ads || id == R.id.nav_post_ad) {
        }else if (id == R.id.nav_my_account) {
            showUserAds();
        } else if (id == R.id.nav_manage) {
        } else if (id == R.id.nav_share) {
        } else if (id == R.id.nav_send) {
        } else if (id == R.id.ic_menu_logout) {
            logoutMe();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /*
     Set up the listView with an empty list that gets filled from the server
    */

    private void populateListView () {
        // A fresh list is handed to the adapter, which keeps this same reference. parseJson and
        // delAd change adLists in place, so the adapter sees every addition and removal.
        adLists = new ArrayList<AdList>();
        ListView lstView = (ListView) findViewById(R.id.lstViewAllAds);
        adapter = new AdListAdapter(this, lstView, adLists,this);
        adapter.notifyDataSetChanged();
        lstView.setAdapter(adapter);
        // Item taps go to onItemClick, whose position indexes adLists directly.
        lstView.setOnItemClickListener(this);
    }

    /*
     called to get items from server. It fetches the given page of records
     from the server using paging method
    */

    private void getDataFromUrl(int page) {

        // AllAdsManager runs asynchronously, so the notifyDataSetChanged that follows only redraws
        // rows already loaded. New rows appear once the task passes its response to parseJson.
        if( my == false) {
            new AllAdsManager(this, (ListView) findViewById(R.id.lstViewAllAds), AllAdsActivity.this, page).execute();
            adapter.notifyDataSetChanged();
        }
        else{
            new MyAdsManager(this,(ListView) findViewById(R.id.lstViewAllAds),AllAdsActivity.this,page);
            adapter.notifyDataSetChanged();
        }
    }

    private AbsListView.OnScrollListener onScrollListener () {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Example: with 20 rows, count - threshold is 19, so a fetch starts when row 19,
                // the last one, is visible as scrolling stops.
                int threshold = 1;
                ListView listView = (ListView) findViewById(R.id.lstViewAllAds);
                int count = listView.getCount();

                if (scrollState == SCROLL_STATE_IDLE) {
                    // Paging stops once the shared counter reaches 35 and is off in own-ads mode.
                    // Only the idle state is checked, so a fling leads to at most one check when
                    // it settles.
                    if (listView.getLastVisiblePosition() >= count - threshold && MainActivity.pageCount < 35 && !AllAdsActivity.this.my) {
                        getDataFromUrl(MainActivity.pageCount);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {
            }
        };
    }

    /*
      Log out the current user
     */
    private void logoutMe() {

        SessionManager session = new SessionManager(getApplicationContext());
        session.logoutUser(this);
    }

    private void showUserAds() {

        SessionManager session = new SessionManager(getApplicationContext());
        session.checkLogin();
    }

    /*
     Parse JSON Data and saves in AdsList Class and passing to the listView
     */
    public void parseJson(String response) {
        // JSON errors and NullPointerException both lead to the same failure toast and visible
        // Reconnect button. The NullPointerException covers a body with no "Ads" array, where
        // optJSONArray returns null and length() throws.
        try {
            JSONObject jsondata = new JSONObject(response);
            JSONArray jsonArray = jsondata.optJSONArray("Ads");

            System.out.println("Feed Request Class Activated" + response);

            // Each ad is appended to the shared adLists. An empty array adds nothing and leaves
            // the Reconnect button as it was.
            for (int index = 0; index < jsonArray.length(); index ++) {

                JSONObject keywordsObject = jsonArray.optJSONObject(index);

                System.out.println(keywordsObject.optString("image_data"));
                String img = keywordsObject.optString("image_data");
                Log.e("image", img);
                // An image field without a quoted path gets the placeholder, as "default.png" does.
                String[] imgQuoted = img.split("\"");
                String[] imgPartArr = (imgQuoted.length > 1 ? imgQuoted[1] : "default.png").split("/");
                System.out.print(imgPartArr[0]);

                // Thumbnails are stored in a "thumb" folder beside the full image
                String thumbUrl;

                // Example: a value holding the quoted path "uploads/pic.jpg" splits into
                // ["uploads", "pic.jpg"] and gives "uploads/thumb/pic.jpg". A quoted path with no
                // slash yields one part and gets the placeholder; deeper paths use only their
                // first two segments.
                if(!(imgPartArr[0].replace('"',' ').trim().equals("default.png"))){
                    if(imgPartArr.length == 1){
                        thumbUrl = "images/placement-here.png";
                    }else {
                        thumbUrl = imgPartArr[0] + "/thumb/" + imgPartArr[1];
                    }
                }else{
                    thumbUrl = "images/placement-here.png";
                }
                // Thumbnail and placeholder paths are both relative to the same site root.
                String url = "http://www.adsboard.example/"+thumbUrl;
                String title = "";
                String category= "";
                String area = "";

                // Html.fromHtml turns HTML entities in the fields into plain text. Category and
                // area each join two fields with " >> ", and any failure here leaves them empty.
                try{
                    title = Html.fromHtml(keywordsObject.optString("title")).toString();
                    category = Html.fromHtml(keywordsObject.optString("category") + " >> " + keywordsObject.optString("subcategory")).toString();
                    area = Html.fromHtml(keywordsObject.optString("district_name") + " >> " + keywordsObject.optString("city_name")).toString();
                }catch (Exception ex){

                }

                // The same attrib_data string fills two constructor arguments, and the raw
                // image_data is kept with the row. The bitmap argument starts as null until
                // ImageDownloaderTask sets it.
                adLists.add(new AdList(
                        keywordsObject.optInt("id"),
                        category,
                        keywordsObject.optString("attrib_data"),
                        keywordsObject.optString("attrib_data"),
                        keywordsObject.optString("sell_type_name"),
                        keywordsObject.optString("image_data"),
                        title,null,area));
                // The thumbnail is downloaded in the background and shown when it arrives, so the
                // UI thread does not wait for it.
                new ImageDownloaderTask(adLists.get(adLists.size() - 1)).execute(url);

                // This runs once per ad, so the adapter refresh, the success toast and hiding
                // Reconnect all repeat for every item in the page.
                adapter.notifyDataSetChanged();

                final Toast toast = Toast.makeText(getApplicationContext(), "New Ads Loaded Successfully!", Toast.LENGTH_SHORT);
                final Handler handler = new Handler();
                toast.show();

                // Cancels the toast after one second, earlier than its own LENGTH_SHORT or
                // LENGTH_LONG duration would end it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toast.cancel();
                    }
                }, 1000);
                findViewById(R.id.buttonReconnect).setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            final Toast toast = Toast.makeText(getApplicationContext(), "Loading Failed. Please check your internet connection!", Toast.LENGTH_LONG);
            findViewById(R.id.buttonReconnect).setVisibility(View.VISIBLE);
            toast.show();
            final Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toast.cancel();
                }
            }, 1000);

        } catch (NullPointerException e) {
            final Toast toast = Toast.makeText(getApplicationContext(), "Loading Failed. Please check your internet connection!", Toast.LENGTH_LONG);
            findViewById(R.id.buttonReconnect).setVisibility(View.VISIBLE);
            toast.show();

            final Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toast.cancel();
                }
            }, 1000);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // In own-ads mode the tapped position goes to CustomDialog, which can pass it on to edit
        // or delete.
        if(my) {
            CustomDialog cd = new CustomDialog(this, position);
            cd.show();
        }
        else{
            view(position);
        }
    }
    /*
         Handles image async thread
  */


    class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * The row that will receive the bitmap, held by reference so the result reaches the right
         * ad even if the list has grown in the meantime.
         */
        private final AdList ad;

        public ImageDownloaderTask(AdList ad) {
            this.ad = ad;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadBitmap(params[0]);
        }



        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task stores null, leaving the row without a picture.
            if(isCancelled()){
                bitmap = null;
            }
            ad.setBitmap(bitmap);
            // Redraws the list so the row shows its new bitmap.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs on ImageDownloaderTask's background thread. It returns null for a non-200 status, for
     * an exception, or for a stream BitmapFactory cannot decode, and the finally block always
     * disconnects.
     */
    private Bitmap downloadBitmap(String url) {
        HttpURLConnection urlConnection = null;
        try {
            URL uri = new URL(url);

            urlConnection = (HttpURLConnection) uri.openConnection();
            int statusCode = urlConnection.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream input = urlConnection.getInputStream();
            if (input != null) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            if (urlConnection != null)
                urlConnection.disconnect();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;

    }



    /**
     * Asks for confirmation first; only the positive button starts the delete.
     */
    public void delete(final int position){

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // The ad id is read on the UI thread before the worker starts, while
                        // position still matches adLists.
                        final int id = adLists.get(position).getAdID();
                        Log.e("id",String.valueOf(id));
                        // The list stays hidden and the progress bar visible until delAd or the
                        // error handler below restores them.
                        findViewById(R.id.lstViewAllAds).setVisibility(View.GONE);
                        findViewById(R.id.ProgressBar).setVisibility(View.VISIBLE);
                        // The network call runs off the UI thread; delAd posts its own view
                        // changes through runOnUiThread.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    delAd( id,position);
                                } catch (IOException e) {
                                    // No server reached, or an empty or unreadable reply.
                                    e.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            findViewById(R.id.lstViewAllAds).setVisibility(View.VISIBLE);
                                            findViewById(R.id.ProgressBar).setVisibility(View.GONE);
                                            Toast.makeText(AllAdsActivity.this,"Error reaching Server. Try Again.", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        });
                        thread.start();
                        dialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(AllAdsActivity.this);
        alertBuilder.setMessage("Are you sure?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
    }

    public void edit(int position){
        // Passes the ad id as the int extra "id", which EditAdActivity reads with getIntExtra.
        int id = adLists.get(position).getAdID();
        Intent intent = new Intent(this,EditAdActivity.class);
        intent.putExtra("id",id);
        startActivity(intent);
    }
    public void view(int position){
        // AdViewActivity receives the user's email and the ad id, both as strings in a Bundle.
        Intent intent = new Intent(this,AdViewActivity.class);
        Bundle b = new Bundle();
        b.putString("email",sessionManager.getEmailId());
        b.putString("id",String.valueOf(adLists.get(position).getAdID()));
        intent.putExtras(b);
        startActivity(intent);
    }
    /**
     * Posts adID and email as multipart form fields and acts on the "response" code in the JSON
     * reply. "0" opens the login screen and finishes this activity; "1" removes the row at
     * position and shows the list again; "2" shows the list again with a failure toast. It runs on
     * delete's worker thread, so list and view changes go through runOnUiThread.
     */
    public void delAd(int adId, int position) throws IOException {
        String charset = "UTF-8";
        String url = "http://api.adsboard.example/ad/deleteAdApi/";

        String email = sessionManager.getEmailId();
        MultipartUtility multipart = new MultipartUtility(url, charset);
        multipart.addFormField("adID", String.valueOf(adId));
        multipart.addFormField("email", email);
        Log.e("id_",String.valueOf(adId));
        String response  = multipart.finish();
        if(response != null && !response.isEmpty()){
            try {
                JSONObject json = new JSONObject(response);
                response = json.getString("response");
                Log.e("delete_response",response);
                if(response.equals("0")){
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }else if(response.equals("1")){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adLists.remove(position);
                            adapter.notifyDataSetChanged();
                            findViewById(R.id.lstViewAllAds).setVisibility(View.VISIBLE);
                            findViewById(R.id.ProgressBar).setVisibility(View.GONE);
                            Toast.makeText(AllAdsActivity.this,"Deleted Successfully.", Toast.LENGTH_SHORT).show();
                        }
                    });

                }else if(response.equals("2")){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.lstViewAllAds).setVisibility(View.VISIBLE);
                            findViewById(R.id.ProgressBar).setVisibility(View.GONE);
                            Toast.makeText(AllAdsActivity.this,"Failed deleting. Try Again.", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A reply that is not the expected JSON is reported as the server not being reached.
                throw new IOException(e);
            }
        }else{
            // delete() shows an empty reply as the server not being reached.
            throw new IOException("Empty reply from server");
        }
    }

}
