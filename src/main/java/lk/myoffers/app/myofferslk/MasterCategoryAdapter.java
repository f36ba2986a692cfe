/*
 * Feeds a list of MasterCategory items into list rows, each showing the category name, its id and
 * a Font Awesome glyph. Rows are inflated once and then recycled through a ViewHolder stored in
 * the view's tag. The glyph text comes from a string resource that is looked up by a name derived
 * from the category's icon class.
 */
package lk.myoffers.app.myofferslk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MasterCategoryAdapter extends BaseAdapter {
    /**
     * Caches the three row TextViews so that recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder {
        TextView txtID;
        TextView txtName;
        TextView txtIcon;
    }

    Context context;

    private TextView txtIcon;
    private TextView txtName;
    private TextView txtID;
    private ArrayList<MasterCategory> arrlistData;
    Activity activity;
    private View lstView;

    public MasterCategoryAdapter(Context context, View lst, ArrayList<MasterCategory> listCategories, Activity activity) {
        super();
        this.context = context;
        lstView = lst;
        arrlistData = listCategories;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return arrlistData.size();
    }

    @Override
    public Object getItem(int position) {
        return arrlistData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes whenever items before it are
        // added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;
        if(convertView==null){
            convertView = inflater.inflate(R.layout.all_category_list,parent,false);
            holder = new ViewHolder();


            // These lookups also land in the adapter's own fields, which keep only the most
            // recently inflated row's views. After this step only the holder is read.
            txtIcon =  (TextView) convertView.findViewById(R.id.item_txtCategoryIcon);
            txtID   =  (TextView) convertView.findViewById(R.id.item_txtID);
            txtName   =  (TextView) convertView.findViewById(R.id.item_txtTitle);

            holder.txtName = txtName;
            holder.txtID = txtID;
            holder.txtIcon = txtIcon;

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        MasterCategory currentCategory  = arrlistData.get(position);

        // Turn an icon class such as "fa fa-car" into the string resource name "fa_car"; an icon
        // value without "fa " is taken whole.
        String[] iparts = currentCategory.getField_icon().split("fa ", -1);
        // For "fa fa-car" the split gives ["", "fa-car"], so index 1 is picked. For "car" there is
        // a single part, so index 0 is picked. Any text after a second "fa " is dropped.
        String iname = iparts[iparts.length > 1 ? 1 : 0];

        // Resource names cannot contain '-'.
        iname=iname.replace('-', '_');

        // This returns 0 when no string resource has that name; the icon is then left blank.
        int id = activity.getResources().getIdentifier(iname, "string", activity.getApplicationInfo().packageName);

        Log.d("FAFFFFFFFFFFFFFFF",iname+id);

        // The font is loaded from assets again on each getView call, once for every row bound.
        Typeface face=Typeface.createFromAsset(activity.getAssets(), "fonts/fontawesome-webfont.ttf");

        holder.txtIcon.setTypeface(face);



        // Html.fromHtml decodes entities and strips tags, so "Cars &amp; Vans" shows as "Cars &
        // Vans".
        holder.txtName.setText(Html.fromHtml(currentCategory.getField_name()).toString());
        holder.txtID.setText(currentCategory.getId());

        holder.txtIcon.setText(id != 0 ? activity.getString(id) : "");

        return convertView;
    }
}
