/*
 * Downloads one page of ads for AllAdsActivity. onPreExecute shows the progress bar, and
 * doInBackground reads the page from a URL built from AllAdsActivity.paramCatID and the page
 * number. onPostExecute passes the body to parseJson and hides the progress bar. On success it
 * advances the shared MainActivity.pageCount, so the next request asks for the following page.
 */
package lk.myoffers.app.myofferslk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AllAdsManager extends AsyncTask<Void, Void, String> {
    private Context context;
    private ListView lstView;
    private ArrayList<AdList> adLists = new ArrayList<>();
    public AllAdsActivity activity;
    private Exception exception;
    /**
     * Page number placed at the end of the request URL; set by the constructor.
     */
    private int page = 1;
    private List lst;

    ProgressBar progress;
    TextView txtWelcome;


    public AllAdsManager(Context context, ListView lstView, AllAdsActivity activity,int page) {
        this.context = context;
        this.lstView = lstView;
        this.activity = activity;
        this.page = page;
    }

    @Override
    protected void onPreExecute() {
        progress=(ProgressBar) activity.findViewById(R.id.ProgressBar);
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            String paramCategoryID = AllAdsActivity.paramCatID;

            URL url = new URL("http://api.adsboard.example/ad/index/"+paramCategoryID+"/all-categories/"+page);
            HttpURLConnection urlConnection = (HttpURLConnection) url
                    .openConnection();
            try {

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
                reader.close();
                // The counter advances only after the whole body is read. Any exception skips it,
                // so a retry asks for the same page.
                MainActivity.pageCount++;
                return stringBuilder.toString();
            } finally {
                urlConnection.disconnect();
            }
        } catch (Exception e) {
            // Any failure returns null, which parseJson reports as a load failure and shows the
            // Reconnect button.
            Log.e("ERROR", String.valueOf(e));
            return null;
        }
    }

    @Override
    protected void onPostExecute(String response) {
        // parseJson shows its own success or failure message; the toast below appears in both
        // cases.
        activity.parseJson(response);
        progress.setVisibility(View.GONE);
        Toast.makeText(context,"Result Loaded!",Toast.LENGTH_LONG).show();
    }
}
