/*
 * Binds a list of AdList items to rows inflated from all_ads_list, reusing recycled rows through a
 * ViewHolder stored as each row's tag. For every row, getView copies the ad's title, category,
 * district and sell type into text views, derives a thumbnail address from the ad's image name and
 * shows it as text, and shows the bitmap the AdList already holds.
 */
package lk.myoffers.app.myofferslk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AdListAdapter extends BaseAdapter {

    Context context;
    Activity activity;

    private ArrayList<AdList> listData;
    private LayoutInflater inflater;
    /**
     * Scratch references, filled only while a new row is inflated and then copied into its
     * ViewHolder; later binding reads the holder, never these fields.
     */
    private TextView txtTitle, txtSellType, txtCategory, txtDistrict, txtImgUrl;
    private ImageView imgHolder;
    private View lstView;

    public AdListAdapter(Context context,View view, ArrayList<AdList> listData,Activity activity) {
        this.listData = listData;
        this.lstView=view;
        this.context=context;
        this.activity=activity;
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id is not tied to an ad once the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater=(LayoutInflater)activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder viewHolder = null;

        // A null convertView means no recycled row is available, so one is inflated and its child
        // views are looked up once. A recycled row returns its ViewHolder through the tag,
        // skipping findViewById.
        if (convertView == null) {

            convertView=inflater.inflate(R.layout.all_ads_list,parent,false);

            viewHolder = new ViewHolder();
            txtTitle = (TextView) convertView.findViewById(R.id.item_txtTitle);
            txtCategory = (TextView) convertView.findViewById(R.id.item_txtCategory);
            txtSellType = (TextView) convertView.findViewById(R.id.item_txtSellType);
            imgHolder = (ImageView) convertView.findViewById(R.id.item_icon);
            txtDistrict = (TextView) convertView.findViewById(R.id.item_txtDistrict);
            txtImgUrl = (TextView) convertView.findViewById(R.id.item_txtImgurl);

            viewHolder.item_txtTitle = txtTitle;
            viewHolder.item_txtCategory = txtCategory;
            viewHolder.item_txtSellType = txtSellType;
            viewHolder.item_txtDistrict = txtDistrict;
            viewHolder.item_txtImgurl = txtImgUrl;
            viewHolder.imageView = imgHolder;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        AdList currentAd = listData.get(position);

        String tt = currentAd.getTitle();
        Log.d("ADAPTER READ TITLE",tt);
        viewHolder.item_txtTitle.setText(tt);
        viewHolder.item_txtCategory.setText(currentAd.getCategory());
        viewHolder.item_txtDistrict.setText(currentAd.getDistrict());
        viewHolder.item_txtSellType.setText(currentAd.getSellType());

        // For an image name of ["uploads/a.jpg"], splitting on quotes gives uploads/a.jpg and
        // splitting on slashes gives uploads and a.jpg, so the address becomes uploads/thumb/a.jpg
        // after the base URL. A name with no quotes, or with no slash, gets the placeholder path.
        // Only the first two segments are used.
        if (viewHolder.imageView != null) {
            String url="";
            String[] imgName,imgPartArr;
            imgName = listData.get(position).getImgName().split("\""); // the path is the first quoted part
            imgPartArr = (imgName.length > 1 ? imgName[1] : "default.png").split("/"); //extract the path, or the placeholder when there is none
            System.out.print(imgPartArr[0]);
            if (imgPartArr[0].replace('"', ' ').trim().equals("default.png")) {
                url = "images/placement-here.png";
            } else {
                if (imgPartArr.length == 1){
                    url = "images/placement-here.png";
                }
                else if(imgPartArr.length>1) {
                    url = imgPartArr[0] + '/' + "thumb" + '/' + imgPartArr[1]; // thumbnail image path
                }
            }
            url="http://www.shop-listings.example/"+url;
            viewHolder.item_txtImgurl.setText(url);

            viewHolder.imageView.setImageBitmap(currentAd.getBitmap());
        }
        return convertView;
    }

    /**
     * One instance is attached to each inflated row, so binding a recycled row needs no lookups.
     */
    public static class ViewHolder {

        TextView item_txtTitle, item_txtCategory, item_txtSellType, item_txtDistrict, item_txtImgurl;
        ImageView imageView;
    }

}
