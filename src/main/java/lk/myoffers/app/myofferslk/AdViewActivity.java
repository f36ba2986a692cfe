/*
 * Shows one ad in full. It reads the ad id and the user's email from the launching Intent, fetches
 * the ad on a background thread, and fills the text views and an image slider once the reply is
 * parsed. The fetch thread writes the parsed values into instance fields and then posts Runnables
 * that read them on the UI thread. The sms, call and email icons open a contact picker or the
 * matching system app with the numbers and email from that reply, and show a toast when none were
 * loaded.
 */
package lk.myoffers.app.myofferslk;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AdViewActivity extends AppCompatActivity implements View.OnClickListener, ViewPagerEx.OnPageChangeListener{
    SliderLayout images;
    TextView title, price, category, subCategory, location, sellType, description;
    ImageView sms, email, call;
    RelativeLayout loader;

    /**
     * These fields are written by getAd on the fetch thread and read by the Runnable it posts.
     * They stay empty until a reply is parsed, which is why the email button checks emailText for
     * emptiness.
     */
    String titleText = "",priceText = "",categoryText = "",subCategorytext = "",locText = "",selltypeText = "", descText = "";

    String emailText = "";
    String id = "", ownEmail = "";

    /**
     * Both arrays come from splitting the reply on ~. numbers stays null until an ad loads, so the
     * click handlers test for null as well as for zero length. A mobile value of 111~222 lists two
     * entries.
     */
    String[] urls;
    String[] numbers;

    @Override
    protected void onCreate(Bundle onSavedInstanceState) {
        super.onCreate(onSavedInstanceState);
        setContentView(R.layout.view_ad_activity);

        images = (SliderLayout) findViewById(R.id.ad_images);
        title = (TextView) findViewById(R.id.title);
        price = (TextView) findViewById(R.id.price);
        category = (TextView) findViewById(R.id.category);
        subCategory = (TextView) findViewById(R.id.subcategory);
        location = (TextView) findViewById(R.id.location);
        sellType = (TextView) findViewById(R.id.sellType);
        description = (TextView) findViewById(R.id.desc);
        sms = (ImageView) findViewById(R.id.msg);
        email = (ImageView) findViewById(R.id.email);
        call = (ImageView) findViewById(R.id.call);
        loader = (RelativeLayout) findViewById(R.id.loader);

        sms.setOnClickListener(this);
        email.setOnClickListener(this);
        call.setOnClickListener(this);

        ownEmail = getIntent().getStringExtra("email");
        id = getIntent().getStringExtra("id");

        // The loader stays visible until a getAd outcome or onError hides it on the UI thread.
        loader.setVisibility(View.VISIBLE);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Android rejects network access on the main thread, so the fetch runs here. An
        // IOException becomes a toast through onError, which posts to the UI thread itself.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    getAd();
                } catch (IOException e) {
                    e.printStackTrace();
                    onError("Error in connection");
                }
            }
        });
        thread.start();

        images.setPresetTransformer(SliderLayout.Transformer.Accordion);
        images.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        images.setCustomAnimation(new DescriptionAnimation());
        images.setDuration(4000);
        images.addOnPageChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by identity against the views bound in onCreate. sms and call
        // share the same picker and differ only in which intent receives the chosen number.
        if (v == sms) {
            if(numbers==null || numbers.length==0) {
                Toast.makeText(this,"No Contact provided.", Toast.LENGTH_SHORT).show();
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Contacts");
                builder.setItems(numbers, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // which is the tapped row's index, and setItems lists numbers in array
                        // order.
                        smsIntent(numbers[which]);
                    }
                });
                builder.show();
            }
        }
        else if (v == email){
            if(!emailText.isEmpty())
                emailIntent();
            else
                Toast.makeText(this, "NO Email Provided.",Toast.LENGTH_SHORT).show();
        }
        else if (v == call){
            if(numbers==null || numbers.length==0) {
                Toast.makeText(this,"No Contact provided.", Toast.LENGTH_SHORT).show();
            }
            else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Contacts");
                builder.setItems(numbers, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callIntent(numbers[which]);
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Runs on the fetch thread and touches views only through runOnUiThread. The reply's response
     * field is expected to be 0, 1, or a JSON object encoded as a string, which is parsed a second
     * time for the ad fields.
     */
    public void getAd() throws IOException {

        MultipartUtility multipart = new MultipartUtility("http://api.shop-listings.example/ad/viewAdApi/", "UTF-8");

        multipart.addFormField("email", ownEmail);
        multipart.addFormField("adid", id);

        String response = multipart.finish();

        if (response == null || response.isEmpty()) {
            onError("Error in connection");
        } else {
            // If the outer reply is not JSON, response keeps the raw text. A raw reply other than
            // 0 or 1 then fails the second parse and reaches onError.
            try {
                JSONObject jsonObj = new JSONObject(response);
                response = jsonObj.getString("response");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (response.equals("0")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Intent i = new Intent(AdViewActivity.this, LoginActivity.class);
                        startActivity(i);
                        finish();
                    }
                });
            }
            else if (response.equals("1")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(AdViewActivity.this, "No Ad found. Post a new Ad.", Toast.LENGTH_SHORT).show();
                        loader.setVisibility(View.GONE);
                    }
                });
            }
            else {
                try {
                    JSONObject json = new JSONObject(response);
                    Log.e("ad_respose", json.toString());
                    titleText = json.getString("title");
                    descText = json.getString("description");
                    emailText = json.getString("email");
                    categoryText = json.getString("category");
                    subCategorytext = json.getString("subcategory");
                    priceText = json.getString("price");
                    selltypeText = json.getString("sellTypeName");
                    // A district of A and a city of B are shown as A >> B.
                    locText = json.getString("district_name") + " >> " + json.getString("city_name");
                    String num = json.getString("mobile");
                    // Each part becomes one contact, or one slide for images. An empty value still
                    // yields one empty entry, because split returns the whole string when no
                    // separator is found.
                    numbers = num.split("~");
                    String img = json.getString("images");
                    urls = img.split("~");

                    for (int i = 0; i < urls.length; i++) {
                        Log.e("url", urls[i]);
                    }

                    // This Runnable is posted only after every field is set, so it sees complete
                    // values. Each image path is appended to the site base URL to form a slide.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            loader.setVisibility(View.GONE);
                            title.setText(titleText);
                            description.setText(descText);
                            category.setText(categoryText);
                            subCategory.setText(subCategorytext);
                            price.setText(priceText);
                            sellType.setText(selltypeText);
                            location.setText(locText);

                            for (int i = 0; i < urls.length; i++) {
                                TextSliderView textSliderView = new TextSliderView(AdViewActivity.this);
                                textSliderView.image("http://www.shop-listings.example/" + urls[i]);
                                images.addSlider(textSliderView);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    onError("Error in connection");
                }
            }
            // This is queued after whichever branch ran, so the loader is hidden in every outcome
            // of a non-empty reply.
            runOnUiThread(new Runnable() {
                public void run() {
                    loader.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Can be called from the fetch thread because its work is posted to the UI thread. It also
     * hides the loader, so a failed load does not leave it showing.
     */
    public void onError(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(AdViewActivity.this, msg, Toast.LENGTH_SHORT).show();
                loader.setVisibility(View.GONE);
            }
        });
    }

    public void emailIntent() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps handle this

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailText});

        // resolveActivity returns null when no app handles the Intent. In that case nothing
        // happens, instead of startActivity throwing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    public void smsIntent (String phone) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setType("vnd.android-dir/mms-sms");
        // smsto: with the chosen number opens a messaging app addressed to that number.
        smsIntent.setData(Uri.parse("smsto:" + phone));

        if (smsIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(smsIntent);
        }
    }

    public void callIntent(String phone) {
        String number = "tel:" + phone;
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call, so no call permission is needed.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse(number));
        startActivity(callIntent);
    }

    /**
     * Required by ViewPagerEx.OnPageChangeListener, which is registered in onCreate. This screen
     * takes no action on page changes.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
