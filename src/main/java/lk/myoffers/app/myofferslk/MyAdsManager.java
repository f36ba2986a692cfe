/*
 * Constructing the manager starts the work at once. A new thread shows the activity's ProgressBar,
 * then posts the email and session id from SessionManager as multipart form fields to the
 * dashboard endpoint. A non-empty reply is passed to the activity on the UI thread. A null or
 * empty reply and an IOException both go through onError, which shows a toast and hides the bar.
 * The progress field is set by a UI-thread post queued before the request, so the later UI posts
 * find it assigned.
 */
package lk.myoffers.app.myofferslk;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the signed-in user's ad dashboard on a background thread and hands the raw reply to
 * activity.parseJson.
 */
public class MyAdsManager {

    private Context context;
    private ListView lstView;
    SessionManager sessionManager;
    private ArrayList<AdList> adLists = new ArrayList<AdList>();
    ProgressBar progress;
    TextView txtWelcome;
    private int page =1;
    private Exception exception;
    private List lst;
    public AllAdsActivity activity;

    public MyAdsManager(Context context, ListView lstView, final AllAdsActivity activity, int page){
        this.context = context;
        this.lstView = lstView;
        this.activity  = activity;
        this.page  = page;
        sessionManager = new SessionManager(context);

        new Thread(new Runnable() {
            public void run() {
                // Views may only be touched on the UI thread, so the lookup and show are posted
                // there while the network call stays on this worker thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress =(ProgressBar)activity.findViewById(R.id.ProgressBar);
                        progress.setVisibility(View.VISIBLE);
                    }
                });
                try {
                    getAds();
                } catch (IOException e) {
                    e.printStackTrace();
                    onError("Error in connection");
                }
            }
        }).start();
    }

    public void getAds() throws IOException{
        String sessionId = sessionManager.getSessionId();
        String email = sessionManager.getEmailId();

        MultipartUtility multipart = new MultipartUtility("https://api.classifieds.example/ad/dashboard/", "UTF-8");

        multipart.addFormField("email", email);
        multipart.addFormField("session_id", sessionId);

        // finish returns the reply body and runs on the worker thread. An IOException thrown by it
        // propagates to the constructor's catch, which reports "Error in connection".
        final String response = multipart.finish();

        if(response !=null && !response.isEmpty()){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                    activity.parseJson(response);
                    progress.setVisibility(View.GONE);
                    Toast.makeText(context,"Result Loaded!", Toast.LENGTH_LONG).show();
                }
            });
        }else{
            onError("Error in connection");
        }
    }

    /**
     * This can be called from any thread, because both the toast and the visibility change are
     * posted to the UI thread.
     */
    public void onError(final String msg) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                progress.setVisibility(View.GONE);
            }
        });
    }

}
