/*
 * Builds a multiple-choice list of the image files lying directly in the public Pictures folder.
 * Each file's full path goes into paths and its name into the shown list at the same index.
 * Pressing Done collects the paths at the checked positions and ends the activity with them as its
 * result.
 */
package lk.myoffers.app.myofferslk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the image files of the device's Pictures folder to choose several, and returns their
 * paths joined by "|" in the extra "data".
 */
public class CustomPhotoGalleryActivity extends AppCompatActivity {

    private List<String> paths = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        List<String> names = new ArrayList<>();
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // listFiles returns null when the folder is missing or unreadable, which leaves the list
        // with no rows; subfolders are never searched.
        if (files != null) {
            for (File file : files) {
                // The lower-cased name must match as a whole, so "Photo.JPG" passes while
                // "photo.jpg.txt" does not.
                if (file.getName().toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|webp)")) {
                    paths.add(file.getAbsolutePath());
                    names.add(file.getName());
                }
            }
        }
        final ListView lstPhotos = (ListView) findViewById(R.id.lstPhotos);
        lstPhotos.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));

        findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> chosen = new ArrayList<>();
                SparseBooleanArray checked = lstPhotos.getCheckedItemPositions();
                // Looping over paths works because its indexes line up one to one with the list
                // rows.
                for (int i = 0; i < paths.size(); i++) {
                    if (checked.get(i)) {
                        chosen.add(paths.get(i));
                    }
                }
                // Checked paths keep list order, so two checked files give their two absolute
                // paths with one "|" between them.
                setResult(RESULT_OK, new Intent().putExtra("data", TextUtils.join("|", chosen)));
                finish();
            }
        });
    }
}
