/*
 * Collects an ad's title, description, price, price option, contact numbers and pictures, then
 * posts them as multipart forms to a server, either creating a new ad or updating one whose data
 * arrived in the arguments bundle. Picked image paths come back from a gallery activity, are shown
 * as thumbnails, and wait in a map until each is uploaded on its own thread; each returned server
 * path moves into the URL list. When the map empties, a final thread sends the ad form with those
 * URLs. An existing ad edited without a new pick skips the image step and sends the form directly.
 * Blocking requests run on worker threads, UI changes are posted back with runOnUiThread, and a
 * loader overlay is shown during requests.
 */
package lk.myoffers.app.myofferslk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for posting a new ad or editing an existing one.
 * Use the {@link PostAdsPerma#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PostAdsPerma extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Endpoints for the per-image upload and for the ad form; both are assigned in onCreateView,
     * so they are null until the view exists.
     */
    String upLoadServerUri = null,uploadAdUrl=null;

    /**
     * Picked local file paths still waiting for upload; a path is removed once its upload returns
     * a server path, and every put shown here stores false as the value.
     */
    HashMap<String, Boolean> imagesPathList;
    /**
     * imageUrlList holds the server-relative picture paths sent with the ad; numbers holds the
     * contact numbers, each also shown as a label in numLay.
     */
    List<String> imageUrlList,numbers;
    List<TextView> numbersView;
    EditText title, desc, price, email;
    Spinner spinner;

    String emailString = "";
    String priceString = "";
    String descString = "";
    String titleString = "";
    /**
     * Price option text from the spinner; check() rejects the form while it is empty.
     */
    String priceOptions = "";
    /**
     * Category, sell type and location for edit mode, read from the arguments and sent unchanged
     * by editAd; new ads take these from MainActivity instead.
     */
    String catId="",subcatId="",sellType="",city="",dist="";

    /**
     * edit is true whenever the fragment received an arguments bundle; changed becomes true only
     * after a non-empty image pick in edit mode and selects the image-upload path when posting.
     */
    boolean edit = false;
    boolean changed=false;

    /**
     * Server id of the ad being edited, sent as post[id]; uploadAd sends "new" in its place.
     */
    int id;
    /**
     * Overlay shown while requests run and hidden by checkEnd or on success.
     */
    RelativeLayout loader;
    List<AsyncTask> imageLoaders;
    SessionManager manager;

    /**
     * Form field names in the bracketed nested-key form; uploadAd and editAd share them, so
     * changing one name changes both requests.
     */
    String idKey = "post[id]";
    String emailKey = "post[publisher][uemail]";
    String catkey = "post[adcategory][maincat]";
    String subCatKey = "post[adcategory][subcat]";
    String sellTypeKey = "post[adcategory][rdbadtype]";
    String districtKey = "post[publisher][location][district]";
    String cityKey = "post[publisher][location][city]";

    String authKey = "authcode";
    String typeKey = "post[publisher][type]";
    String descKey = "post[attrib][description]";
    String priceKey = "post[attrib][price]";
    String priceStatusKey = "post[attrib][priceStatus][type]";
    /**
     * Prefix for picture fields; an index in brackets is appended per URL, or empty brackets when
     * no picture is sent.
     */
    String picKey = "post[AddedPic]";
    String titleKey = "post[attrib][title]";
    String mobileKey="post[publisher][mobile]";


    Button postAd, uploadImages;
    private OnFragmentInteractionListener mListener;
    /**
     * imagesLay receives the thumbnail rows; numLay receives one label per contact number.
     */
    TableLayout imagesLay;
    LinearLayout numLay;

    public PostAdsPerma() {
        // Required empty public constructor
    }

    public static PostAdsPerma newInstance(String param1, String param2) {
        PostAdsPerma fragment = new PostAdsPerma();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any arguments bundle means edit mode. It must carry "urls" and "numbers" string arrays,
        // because Arrays.asList on a null array throws, and getInt gives 0 when "id" is absent.
        // The arrays are copied into ArrayLists since Arrays.asList returns a fixed-size list and
        // both lists are later added to and removed from.
        if (getArguments() != null) {
            titleString = getArguments().getString("title");
            descString = getArguments().getString("description");
            priceString = getArguments().getString("price");
            priceOptions = getArguments().getString("price_option");
            imageUrlList = new ArrayList<>(Arrays.asList(getArguments().getStringArray("urls")));
            numbers=new ArrayList<>(Arrays.asList(getArguments().getStringArray("numbers")));
            sellType=getArguments().getString("sellType");
            catId=getArguments().getString("catId");
            subcatId=getArguments().getString("subcatId");
            city=getArguments().getString("city");
            dist=getArguments().getString("dist");
            if (!imageUrlList.isEmpty())
                Log.e("url0", imageUrlList.get(0));
            Log.e("numbers", String.valueOf(numbers.size()));
            id = getArguments().getInt("id");
            edit = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.post_ads_step_2, container, false);
        title = (EditText) v.findViewById(R.id.txtTitle);
        desc = (EditText) v.findViewById(R.id.txtDescription);
        price = (EditText) v.findViewById(R.id.txtPrice);
        email = (EditText) v.findViewById(R.id.txtEmail);
        imagesLay=(TableLayout)v.findViewById(R.id.images);
        numLay=(LinearLayout) v.findViewById(R.id.contact_lay);
        // The endpoints are fixed here, before any click handler can reach uploadFile, uploadAd or
        // editAd.
        upLoadServerUri = "https://api.adsite.example/ad/imgUpload";
        uploadAdUrl= "https://api.adsite.example/ad/savePostPermanent";

        postAd = (Button) v.findViewById(R.id.apply_btn);
        // Every path first runs check() and then checkNumber(); check() must come first because it
        // copies the field text into the strings the request methods send. Edit with a new pick,
        // and any new ad, go through uploadAllImages; edit without a new pick sends the form
        // directly.
        postAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (edit) {//edit ad
                    if (changed) {//edit the images if changed
                        if(check()&&checkNumber()){
                            uploadAllImages();
                        }
                    } else {//edit only the text contents
                        if(check()&&checkNumber()) {
                            // editAd does blocking network I/O, so it runs on a new thread; on
                            // IOException a toast is shown and checkEnd hides the loader.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        editAd();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        onError("Error in connection");
                                        checkEnd();
                                    }
                                }
                            }).start();
                        }
                    }
                } else {//new ad
                    if(check()&&checkNumber()){
                        uploadAllImages();
                    }

                }
            }
        });
        // Starts empty, so posting before any pick goes straight to the ad form in
        // uploadAllImages.
        imagesPathList = new HashMap<>();
        manager = new SessionManager(getActivity());
        // The email comes from the session and the field is disabled, so check() only fails on it
        // when the session holds no email.
        email.setText(manager.getUserDetails().get("email"));
        email.setEnabled(false);
        loader = (RelativeLayout) v.findViewById(R.id.loadLay);
        uploadImages = (Button) v.findViewById(R.id.upload_images);
        uploadImages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent i = new Intent(getActivity(), CustomPhotoGalleryActivity.class);
                // In edit mode a pick replaces the existing pictures, so the user confirms first;
                // both routes use request code 1, which onActivityResult checks.
                if (edit)//if editing the images are asked for permission to replace them
                    showDialog(i);
                else {
                    startActivityForResult(i, 1);
                }
            }
        });
        imageLoaders = new ArrayList<>();
        spinner = (Spinner) v.findViewById(R.id.price_spinner);
        ArrayAdapter adapter = ArrayAdapter.createFromResource(getContext(), R.array.price_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Keeps priceOptions in step with the spinner text; in edit mode that text is also what
        // adapter.getPosition matches below.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                Object item = parent.getItemAtPosition(pos);
                priceOptions = (String) item;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        title.setText(titleString);
        desc.setText(descString);
        price.setText(priceString);
        v.findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Caps the list at five numbers; the count includes numbers restored from the
                // arguments in edit mode.
                if(numbers.size()<5)
                showDialogPhone();
                else
                    Toast.makeText(getActivity(),"MAX 5 Numbers can be added.",Toast.LENGTH_SHORT).show();
            }
        });
        // In edit mode the saved price option, picture thumbnails and numbers are restored; the
        // spinner is set to the position whose text equals the saved option.
        if (edit) {
            spinner.setSelection(adapter.getPosition(priceOptions));
            if(!imageUrlList.isEmpty())
            imageLoad();
            if(!numbers.isEmpty())
                for(String num:numbers)
                    addNumber(num);
        } else {
            // New ads start with empty lists so showDialogPhone, addNumber and uploadFile can add
            // to them.
            imageUrlList = new ArrayList<>();
            numbers=new ArrayList<>();

        }
        return v;
    }

    /**
     * Forwards to the listener only when one is set; onDetach clears it.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 1, the gallery pick, is handled; the "data"
        // extra must be present because isEmpty is called on it directly.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                int mRows, mCols;
                // The map is replaced before the empty check, so even an empty result drops
                // earlier picks.
                imagesPathList = new HashMap<>();
                if (!data.getStringExtra("data").isEmpty()) {
                    // A non-empty pick in edit mode marks the images changed and drops the old
                    // URLs, so posting uploads these files and sends only their returned paths.
                    if(edit){
                        changed=true;
                        imageUrlList=new ArrayList<>();
                    }
                    // The extra is a list of paths joined by '|'; split takes a regex, hence the
                    // escaped pipe.
                    String[] imagesPath = data.getStringExtra("data").split("\\|");
                    // The thumbnails of the images that this pick replaces are cleared.
                    imagesLay.removeAllViews();
                    for (int i = 0; i < imagesPath.length; i++) {
                        imagesPathList.put(imagesPath[i], false);
                    }
                    // Thumbnails go into a grid of three columns and at most two rows. Example: 4
                    // paths give mRows 2; row one gets paths 0 to 2, row two gets path 3, then
                    // total equals 4 and the inner loop breaks. With more than six paths only six
                    // thumbnails appear, though every path stays in the map for upload.
                    mCols = 3;
                    if (imagesPath.length > 3)
                        mRows = 2;
                    else
                        mRows = 1;
                    int total = 0;
                    for (int i = 0; i < mRows; i++) {
                        TableRow tr = new TableRow(getActivity());
                        tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                        for (int j = 0; j < mCols; j++) {
                           if(total<imagesPath.length){
                            ImageView view = new ImageView(getActivity());
                            view.setImageBitmap(getbitmap(imagesPath[total]));
                            tr.addView(view);
                            total++;
                        }else if(total==imagesPath.length)
                               break;
                        }
                        imagesLay.addView(tr);
                    }
                }

            }
        }
    }

    /**
     * With pending paths, each gets its own upload thread and uploadFile submits the ad after the
     * last success. With none pending, the ad form is sent at once, created or updated by the edit
     * flag.
     */
    public void uploadAllImages() {
        if(!imagesPathList.isEmpty()) {
            Set<String> keys = imagesPathList.keySet();
            int i = 0;
            // Keys are copied to an array before the threads start, since those threads remove
            // keys from the map. The picture number is the index plus one, and HashMap key order
            // is unspecified, so numbers need not follow the picked order.
            final String[] paths = keys.toArray(new String[keys.size()]);
            for (i = 0; i < paths.length; i++) {
                final int finalI = i;
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // The loader is a view, so it is shown from the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loader.setVisibility(View.VISIBLE);
                            }
                        });
                        try {
                            uploadFile(paths[finalI],finalI+1);
                        } catch (IOException e) {
                            e.printStackTrace();
                            onError("Error in connection");
                            checkEnd();
                        }
                    }
                }).start();
            }
        }else{
            new Thread(new Runnable() {
                @Override
                public void run() {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loader.setVisibility(View.VISIBLE);
                        }
                    });
                    try {
                        if(!edit)//if new ad then insert
                        uploadAd();
                        else
                            editAd();
                    } catch (IOException e) {
                        e.printStackTrace();
                        onError("Error in connection");
                        checkEnd();
                    }
                }
            }).start();
        }
    }

    /**
     * Uploads one file as a multipart form with its 1-based picture number, then reads a JSON
     * object whose "response" field is either an error code from "1" to "4" or the stored picture
     * path.
     */
    public void uploadFile(String sourceFileUri,int picNum) throws IOException {

        MultipartUtility multipart = new MultipartUtility(upLoadServerUri, "UTF-8");
        multipart.addFormField("postPicNum", String.valueOf(picNum));
        multipart.addFilePart("post[postPic][]", new File(sourceFileUri));

        // finish() blocks this worker thread until the server replies; an IOException reaches the
        // handler of the thread that called this method.
        String response = multipart.finish();

        if (!response.isEmpty()) {
            try {
                JSONObject obj = new JSONObject(response);
                response = obj.getString("response");
                // A path that fails stays in the map, so the map never empties and the ad is not
                // submitted. Pressing post again retries only the remaining paths. The uploads run
                // on concurrent threads, so the map and the list change only under this lock.
                synchronized (this) {
                    imagesPathList.put(sourceFileUri, false);
                }
                // Each code from 1 to 4 shows its own message; the path stays in the map, so the
                // ad form is not sent.
                if (response.equals("1")) {
                    onError("Image Size exceeding 10MB.");
                    checkEnd();
                } else if (response.equals("2")) {
                    onError("Use valid format for Images.");
                    checkEnd();
                } else if (response.equals("3")) {
                    onError("Please select any Images.");
                    checkEnd();
                } else if (response.equals("4")) {
                    onError("Error in Image data.Please try another.");
                    checkEnd();
                } else {
                    // Any other value is taken as the picture path; backslashes still present
                    // after JSON decoding are removed before it is stored.
                    response=response.replace("\\","");
                    Log.e("response",response);
                    boolean last;
                    // Removal, append and the emptiness test share one lock, so only the thread
                    // whose removal empties the map sees last as true and the ad form goes out
                    // once. URLs are appended in completion order, not pick order.
                    synchronized (this) {
                        imagesPathList.remove(sourceFileUri);
                        imageUrlList.add(response);
                        last = imagesPathList.isEmpty();
                    }
                    if (last) {
                        // all images are uploaded, now submit the ad itself
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            Log.e("Uploaded",imageUrlList.get(0));
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loader.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    try {
                                        if(!edit)
                                            uploadAd();
                                        else
                                            editAd();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        onError("Error in connection");
                                        checkEnd();
                                    }
                                }
                            }).start();
                            }
                        });
                    }else{
                        // Other uploads are still pending; checkEnd decides about the loader.
                        checkEnd();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                onError("Error in connection");
                checkEnd();
            }
        } else {
            // An empty reply counts as a connection failure and leaves the path in the map for a
            // retry.
            onError("Error in connection");
            checkEnd();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("Error in Uploading","uploading");
                }
            });
        }

    }

    /**
     * Toasts must be shown on the UI thread, so worker threads can call this directly.
     */
    public void onError(final String msg) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Hides the loader only when no map value is true; every put in this fragment stores false, so
     * each call hides it.
     */
    public void checkEnd() {
        if (!imagesPathList.containsValue(true)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loader.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Copies the four text fields into the string fields that uploadAd and editAd send, so it must
     * run before them; returns false with a toast if any of them or the price option is empty.
     */
    public boolean check() {
        boolean result = false;
        titleString = title.getText().toString();
        descString = desc.getText().toString();
        priceString = price.getText().toString();
        emailString = email.getText().toString();
        if (!titleString.isEmpty() && !descString.isEmpty() && !priceString.isEmpty() && !emailString.isEmpty() && !priceOptions.isEmpty()) {
            result = true;
        } else {
            Toast.makeText(getActivity(), "Please fill the form completely.", Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    /**
     * Sends the form for a new ad; category, sell type and location come from the hosting
     * activity, so the host must be a MainActivity, and the id field is "new".
     */
    public void uploadAd() throws IOException {
        Log.e("uploading ad","start");
        MultipartUtility multipart = new MultipartUtility(uploadAdUrl, "UTF-8");
        multipart.addFormField(titleKey,titleString);
        multipart.addFormField(descKey,descString);
        multipart.addFormField(priceKey,priceString);
        multipart.addFormField(priceStatusKey,priceOptions);
        multipart.addFormField(catkey,((MainActivity) getActivity()).getCategoryID());
        multipart.addFormField(subCatKey,((MainActivity) getActivity()).getSubCategoryID());
        multipart.addFormField(sellTypeKey,((MainActivity) getActivity()).getSellType());
        // Location fields join id and name with "~", so district id 5 with name X becomes "5~X".
        multipart.addFormField(districtKey,((MainActivity) getActivity()).districtID + "~" + ((MainActivity) getActivity()).districtName);
        multipart.addFormField(cityKey,((MainActivity) getActivity()).cityID + "~" + ((MainActivity) getActivity()).cityName);
        multipart.addFormField(authKey,"AUTH_CODE_PLACEHOLDER");
        multipart.addFormField(idKey,"new");
        multipart.addFormField(emailKey,emailString);
        multipart.addFormField(typeKey,manager.getType());
        // Each number gets a trailing "~", so ["0711", "0722"] becomes "0711~0722~" and an empty
        // list becomes "".
        String mobile="";
        for(String mob:numbers){
            mobile+=mob+"~";
        }
        Log.e("mobile",mobile);
        multipart.addFormField(mobileKey,mobile);
        int i = 0;
        // Pictures go as indexed fields post[AddedPic][0], [1] and so on; with none, a single
        // empty post[AddedPic][] field is sent.
        if (!imageUrlList.isEmpty()) {
            for (String object : imageUrlList) {
                multipart.addFormField(picKey + "[" + i + "]", object);
                i++;

            }
        } else {
            multipart.addFormField(picKey + "[]", "");
        }

        String response=multipart.finish();

        // A reply that is not JSON leaves response as the raw text, which then fails the "1" test
        // and reports an error.
        if (!response.isEmpty()) {
            try {
                JSONObject obj = new JSONObject(response);
                response = obj.getString("response");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // "1" means saved: on the UI thread the host removes this fragment, a toast is shown
            // and the loader is hidden.
            if(response.equals("1")) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    ((MainActivity)getActivity()).remove(PostAdsPerma.this);
                    Toast.makeText(getActivity(), "Uploaded succesfully.", Toast.LENGTH_SHORT).show();
                    loader.setVisibility(View.GONE);
                    }
                });
            }else{
                onError("Error in connection");
                checkEnd();
            }

        }else{
            onError("Error in connection");
            checkEnd();
        }

    }


    /**
     * Decodes the file at full size, then scales it to 120 by 120 pixels without keeping the
     * aspect ratio. Every exception is swallowed, so the result is null when the file cannot be
     * opened or decoded, and the ImageView then shows nothing.
     */
    public Bitmap getbitmap(String imagePath)
    {

        Bitmap imgthumBitmap = null;

        try {

            final int THUMBNAIL_SIZE = 120;

            FileInputStream fis = new FileInputStream(imagePath);
            imgthumBitmap = BitmapFactory.decodeStream(fis);
            fis.close();

            imgthumBitmap = Bitmap.createScaledBitmap(imgthumBitmap,
                    THUMBNAIL_SIZE, THUMBNAIL_SIZE, false);


            ByteArrayOutputStream bytearroutstream = new ByteArrayOutputStream();
            imgthumBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                    bytearroutstream);

        }
        catch(Exception ex) {

        }

        return imgthumBitmap;


    }

    //update an existing ad
    public void editAd() throws IOException {
        // Builds the same form as uploadAd, but category, sell type and location are sent as
        // stored from the arguments and the ad's id replaces "new", so the server updates that
        // record.
        MultipartUtility multipart = new MultipartUtility(uploadAdUrl, "UTF-8");
        multipart.addFormField(titleKey,titleString);
        multipart.addFormField(descKey,descString);
        multipart.addFormField(priceKey,priceString);
        multipart.addFormField(priceStatusKey,priceOptions);
        multipart.addFormField(catkey,catId);
        multipart.addFormField(subCatKey,subcatId);
        multipart.addFormField(sellTypeKey,sellType);
        multipart.addFormField(districtKey,dist);
        multipart.addFormField(cityKey,city);
        multipart.addFormField(authKey,"AUTH_CODE_PLACEHOLDER");
        multipart.addFormField(idKey,String.valueOf(id));
        multipart.addFormField(typeKey,manager.getType());
        multipart.addFormField(emailKey,emailString);
        String mobile="";
        for(String mob:numbers){
            mobile+=mob+"~";
            Log.e("number0",mob);
        }
        Log.e("mobile",mobile);

        multipart.addFormField(mobileKey,mobile);
        int i = 0;
        // Empty URLs are skipped and the index counts only the kept ones, so ["a", "", "b"] gives
        // [0]=a and [1]=b; if every entry is empty, no picture field is sent at all.
        if (!imageUrlList.isEmpty()) {
            for (String object : imageUrlList) {
                if(!object.isEmpty()) {
                    multipart.addFormField(picKey + "[" + i + "]", object);
                    i++;
                }
            }
        } else {
            multipart.addFormField(picKey + "[]", "");
        }

        String response=multipart.finish();

        if (!response.isEmpty()) {
            try {
                JSONObject obj = new JSONObject(response);
                response = obj.getString("response");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // On "1" a toast is shown, the loader hidden and the hosting activity finished, unlike
            // uploadAd, which removes only the fragment.
            if (response.equals("1")) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "Uploaded succesfully.", Toast.LENGTH_SHORT).show();
                        loader.setVisibility(View.GONE);
                        getActivity().finish();
                    }
                });
            } else {
                onError("Error in connection");
                checkEnd();
            }
        } else {
            onError("Error in connection");
            checkEnd();
        }
    }

    /**
     * Confirms replacing the existing pictures; only OK launches the gallery with request code 1,
     * and the dialog cannot be dismissed any other way.
     */
    public void showDialog(final Intent i) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Previous Images will be replaced.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivityForResult(i, 1);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks for one number in a phone-keypad field; OK adds the text exactly as typed, empty text
     * included, to both the list and the layout.
     */
    public void showDialogPhone(){
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        final EditText edittext = new EditText(getActivity());
        alert.setMessage("Contact");
        alert.setTitle("Enter valid Number");
        edittext.setInputType(InputType.TYPE_CLASS_PHONE);
        alert.setView(edittext);

        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String num=edittext.getText().toString();
                numbers.add(num);
                addNumber(num);
                dialog.dismiss();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.show();
   }

    /**
     * Shows saved pictures in the same three-column, two-row grid as onActivityResult, loading
     * each relative path from the site root through Picasso at 120 by 120. The list must be
     * non-empty because get(0) is logged first; onCreateView checks this before calling.
     */
    public void imageLoad(){
        Log.e("url",imageUrlList.get(0));
        int mRows, mCols;

            mCols = 3;
            if(imageUrlList.size()>3)
                mRows = 2;
            else
                mRows=1;
            int total=0;
            for (int i = 0; i < mRows; i++) {
                TableRow tr = new TableRow(getActivity());
                tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                for (int j = 0; j < mCols; j++) {
                    if(total<imageUrlList.size()){
                        ImageView view = new ImageView(getActivity());
                        Log.e("url","https://www.adsite.example/"+imageUrlList.get(total));
                        Picasso.with(getActivity()).load("https://www.adsite.example/"+imageUrlList.get(total)).resize(120, 120).into(view);
                        tr.addView(view);
                        total++;
                    }else if(total==imageUrlList.size())
                        break;
                }
                imagesLay.addView(tr);
            }

    }

    /**
     * Adds a tappable label; a tap removes the first equal string from numbers and then the label.
     * With duplicate numbers one tap removes one entry and one label, so the list and the layout
     * stay matched.
     */
    public void addNumber(String num) {
            TextView valueTV = new TextView(getActivity());
            valueTV.setText(num);
            valueTV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            valueTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            numLay.addView(valueTV);
            valueTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    numbers.remove(((TextView)v).getText().toString());
                    Log.e("rmeove", String.valueOf(numbers.size()));
                    numLay.removeView(v);
                }
            });
    }

    /**
     * True only when at least one contact number is listed; otherwise a toast is shown and false
     * returned.
     */
    public boolean checkNumber(){
        boolean result=false;
        if(numbers==null || numbers.isEmpty())
            Toast.makeText(getActivity(),"Please Enter at least One Contact.",Toast.LENGTH_SHORT).show();
        else
            result=true;

        return result;
    }


    /**
     * Callback a host may implement; onButtonPressed invokes it only when a listener is set.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
