/*
 * Loads one of the user's ads for editing. onCreate starts a worker thread that calls getAd with
 * the id from the intent, and getAd posts the user's email and that id to the server. Depending on
 * the reply, it opens the login screen, reports that no ad was found, or attaches a PostAdsPerma
 * fragment whose arguments carry the ad's fields. Every view change goes through runOnUiThread,
 * and the loader animation stays visible until one of these outcomes hides it.
 */
package lk.myoffers.app.myofferslk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class EditAdActivity extends AppCompatActivity {
    String title = "";
    String description = "";
    String price = "";
    String price_option = "";
    /**
     * Image paths of the ad, taken from the "images" field split on "~".
     */
    String urls[];
    String catId = "";
    String subCat = "";
    GifImageView loader;
    int id;
    @Override
    protected void onCreate(Bundle onSavedInstanceState) {
        super.onCreate(onSavedInstanceState);
        setContentView(R.layout.activity_edit);
        loader = (GifImageView)findViewById(R.id.loader);
        loader.setVisibility(View.VISIBLE);
        // 0 when the intent carries no "id" extra.
        id = getIntent().getIntExtra("id",0);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The request blocks, so it runs off the UI thread; connection failures end in onError.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    getAd(id);
                } catch (IOException e) {
                    e.printStackTrace();
                    onError("Error in connection");
                }
            }
        });
        thread.start();
    }
    /**
     * Runs on the worker thread started in onCreate, so it touches views only through
     * runOnUiThread.
     */
    public void getAd(final int id) throws IOException {
        String charset = "UTF-8";
        SessionManager sessionManager = new SessionManager(this);
        String url = "http://api.adsboard.example/ad/editAdApi/";
        String email = sessionManager.getEmailId();
        MultipartUtility multipart = new MultipartUtility(url, charset);

        multipart.addFormField("email", email);
        multipart.addFormField("adid", String.valueOf(id));
        multipart.addFormField("page","1");
        String response  = multipart.finish();
        if(response != null && !response.isEmpty()){
            try {
                JSONObject json = new JSONObject(response);
                // The reply's "response" value is either a status code or, on success, the ad
                // itself as a JSON string. If this outer parse fails, response keeps the raw body,
                // which is then tried below as the ad object.
                response = json.getString("response");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // "0" sends the user to the login screen and finishes this activity.
            if(response.equals("0")){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(EditAdActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });

            }else if(response.equals("1")){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EditAdActivity.this, "No Ad found. Post a new Ad.", Toast.LENGTH_SHORT).show();
                        loader.setVisibility(View.GONE);
                    }
                });

            }else{
                try {
                    // Example: a "mobile" value holding two numbers joined by "~" becomes a
                    // two-element array. City and district are each passed on as an "id~name"
                    // string.
                    JSONObject json = new JSONObject(response);
                    Log.e("ad_respose",json.toString());
                    title = json.getString("title");
                    description = json.getString("description");
                    price = json.getString("price");
                    price_option = json.getString("priceOption");
                    urls = json.getString("images").split("~");
                    String numbers[] = json.getString("mobile").split("~");
                    String cityName = json.getString("cityName");
                    String cityId = json.getString("cityID");
                    String city = cityId+"~"+cityName;
                    String distName = json.getString("districtName");
                    String distId = json.getString("districtID");
                    String dist = distId+"~"+distName;
                    catId = json.getString("catID");
                    subCat = json.getString("subCatID");
                    String sellType = json.getString("sellTypeName");
                    // The fragment receives every value through its arguments Bundle, which is set
                    // before the fragment is attached.
                    PostAdsPerma f = new PostAdsPerma();
                    Bundle b= new  Bundle();
                    b.putString("title", title);
                    b.putString("description", description);
                    b.putString("price", price);
                    b.putString("price_option", price_option);
                    b.putStringArray("urls", urls);
                    b.putStringArray("numbers", numbers);
                    b.putInt("id", id);
                    b.putString("catId", catId);
                    b.putString("subcatId", subCat);
                    b.putString("sellType", sellType);
                    b.putString("dist", dist);
                    b.putString("city", city);
                    f.setArguments(b);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loader.setVisibility(View.GONE);
                            Log.e("fragment","changed");
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.add(R.id.edit_ad_lay, f);
                            ft.commit();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    onError("Error in connection");
                }
            }
            // Hides the loader for every non-empty reply, including branches that have already
            // hidden it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loader.setVisibility(View.GONE);
                }
            });

        }else{
            onError("Error in connection");
        }
    }
    /**
     * Can be called from the worker thread, because the toast and the loader change are posted
     * through runOnUiThread.
     */
    public void onError(final String msg){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(EditAdActivity.this, msg, Toast.LENGTH_SHORT).show();
                loader.setVisibility(View.GONE);
            }
        });

    }

}
