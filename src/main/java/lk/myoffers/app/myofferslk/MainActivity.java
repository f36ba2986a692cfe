/*
 * Runs two flows on one screen. Tapping a category opens its ad listing. The Post Ad button swaps
 * the category list for a first-step form whose spinners are filled from "~"-separated
 * string-array resources, with subcategories and cities narrowed to the chosen category and
 * district. Next stores the chosen district and city, hides the home view and adds the posting
 * fragment. The getters expose the other choices, and remove undoes the swap.
 */
package lk.myoffers.app.myofferslk;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: the ad categories, and the first step of posting an ad (category,
 * subcategory, sell type, district and city) before PostAdsPerma takes the rest.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Static, so the value survives between activities; onItemClick resets it to 1 before every
     * listing opens.
     */
    public static int pageCount = 1;

    /**
     * Blank until Next is pressed, then they hold the id and name of the chosen district and city.
     */
    public String districtID = "", districtName = "", cityID = "", cityName = "";

    private ArrayList<MasterCategory> categories = new ArrayList<>();
    /**
     * Each list holds the split rows behind the matching spinner in the same order, so a spinner
     * position indexes straight into it. subCategoryRows and cityRows stay null until a selection
     * event fills them.
     */
    private List<String[]> categoryRows, subCategoryRows, districtRows, cityRows;
    Spinner spinCategory, spinSubCategory, spinSellType, spinDistrict, spinCity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The extra All ads entry sits at index 0, so list position p matches row p-1 of
        // R.array.categories. Each resource entry needs three "~" parts, for example "a~B~c" gives
        // id a, name B and icon c.
        categories.add(new MasterCategory("all-ads-in-sri-lanka", getString(R.string.all_ads), "fa fa-th-list"));
        for (String item : getResources().getStringArray(R.array.categories)) {
            String[] row = item.split("~");
            categories.add(new MasterCategory(row[0], row[1], row[2]));
        }
        ListView lstCategories = (ListView) findViewById(R.id.lstCategories);
        lstCategories.setAdapter(new MasterCategoryAdapter(this, lstCategories, categories, this));
        lstCategories.setOnItemClickListener(this);

        spinCategory = (Spinner) findViewById(R.id.spinCategory);
        spinSubCategory = (Spinner) findViewById(R.id.spinSubCategory);
        spinSellType = (Spinner) findViewById(R.id.spinSellType);
        spinDistrict = (Spinner) findViewById(R.id.spinDistrict);
        spinCity = (Spinner) findViewById(R.id.spinCity);

        categoryRows = fill(spinCategory, R.array.categories, null);
        districtRows = fill(spinDistrict, R.array.districts, null);
        ArrayAdapter sellTypes = ArrayAdapter.createFromResource(this, R.array.sell_types, android.R.layout.simple_spinner_item);
        sellTypes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinSellType.setAdapter(sellTypes);
        // Only these two spinners get the listener; the subcategory and city spinners are filled
        // solely from onItemSelected.
        spinCategory.setOnItemSelectedListener(this);
        spinDistrict.setOnItemSelectedListener(this);

        findViewById(R.id.btnPostAd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.step1).setVisibility(View.VISIBLE);
                findViewById(R.id.lstCategories).setVisibility(View.GONE);
            }
        });
        findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the rows at the current spinner positions, so cityRows must already have
                // been filled by a district selection.
                String[] district = districtRows.get(spinDistrict.getSelectedItemPosition());
                String[] city = cityRows.get(spinCity.getSelectedItemPosition());
                districtID = district[0];
                districtName = district[1];
                cityID = city[0];
                cityName = city[1];
                findViewById(R.id.home).setVisibility(View.GONE);
                getSupportFragmentManager().beginTransaction().add(R.id.post_ad_lay, new PostAdsPerma()).commit();
            }
        });
    }

    /**
     * Fills a spinner with the names of the "id~name[~parent]" entries of an array whose parent
     * is the given id (all of them for null), and returns those entries.
     */
    private List<String[]> fill(Spinner spinner, int arrayId, String parentId) {
        List<String[]> rows = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String item : getResources().getStringArray(arrayId)) {
            String[] row = item.split("~");
            // Entries keep resource order. With a parent id each entry needs a third part, so
            // "5~Name~2" is kept only for parent "2".
            if (parentId == null || row[2].equals(parentId)) {
                rows.add(row);
                names.add(row[1]);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        return rows;
    }

    /**
     * A chosen category lists its subcategories, a chosen district its cities.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Any spinner other than spinCategory is taken as the district spinner. Refilling replaces
        // the child spinner's adapter and its row list together, which keeps their positions
        // aligned.
        if (parent == spinCategory) {
            subCategoryRows = fill(spinSubCategory, R.array.subcategories, categoryRows.get(pos)[0]);
        } else {
            cityRows = fill(spinCity, R.array.cities, districtRows.get(pos)[0]);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Indexes categories rather than categoryRows, because categories includes the leading All
        // ads entry.
        pageCount = 1;
        Intent intent = new Intent(this, AllAdsActivity.class);
        intent.putExtra("catID", categories.get(position).getId());
        startActivity(intent);
    }

    public String getCategoryID() {
        return categoryRows.get(spinCategory.getSelectedItemPosition())[0];
    }

    public String getSubCategoryID() {
        return subCategoryRows.get(spinSubCategory.getSelectedItemPosition())[0];
    }

    public String getSellType() {
        // Returns the shown text of the chosen sell type, not an id.
        return spinSellType.getSelectedItem().toString();
    }

    /**
     * Takes the posting form away and shows the home screen again.
     */
    public void remove(Fragment fragment) {
        // Also hides step1, so posting again starts from the Post Ad button.
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        findViewById(R.id.step1).setVisibility(View.GONE);
        findViewById(R.id.lstCategories).setVisibility(View.VISIBLE);
        findViewById(R.id.home).setVisibility(View.VISIBLE);
    }
}
