/*
 * A title-less three-button dialog bound to one list position of AllAdsActivity; any button closes
 * it and hands that position to the activity's view, edit or delete method.
 */
package lk.myoffers.app.myofferslk;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Offers View, Edit and Delete for one of the user's own ads.
 */
public class CustomDialog extends Dialog implements View.OnClickListener {

    private AllAdsActivity activity;
    /**
     * Captured when the dialog is made and passed back unchanged, so it must still index the same
     * ad when a button is tapped.
     */
    private int position;

    public CustomDialog(AllAdsActivity activity, int position) {
        super(activity);
        this.activity = activity;
        this.position = position;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        findViewById(R.id.btn_view).setOnClickListener(this);
        findViewById(R.id.btn_edit).setOnClickListener(this);
        findViewById(R.id.btn_delete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.btn_view) {
            activity.view(position);
        } else if (v.getId() == R.id.btn_edit) {
            activity.edit(position);
        } else {
            activity.delete(position);
        }
    }
}
