/*
 * All fields are set in the constructor, and only the bitmap can change afterward, through
 * setBitmap. That lets an ad be listed first and get its thumbnail later, while the other data
 * stays as it was parsed.
 */
package lk.myoffers.app.myofferslk;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * One ad of a listing page, as AllAdsActivity parses it and AdListAdapter shows it.
 */
public class AdList implements Serializable {

    private int adID;
    private String category;
    private String attribData;
    private String attribDetails;
    private String sellType;
    private String imgName;
    private String title;
    /**
     * Marked transient because Bitmap is not Serializable. Serialising an AdList skips the image,
     * so a deserialised copy comes back with a null bitmap.
     */
    private transient Bitmap bitmap;
    private String district;

    public AdList(int adID, String category, String attribData, String attribDetails, String sellType,
                  String imgName, String title, Bitmap bitmap, String district) {
        this.adID = adID;
        this.category = category;
        this.attribData = attribData;
        this.attribDetails = attribDetails;
        this.sellType = sellType;
        this.imgName = imgName;
        this.title = title;
        this.bitmap = bitmap;
        this.district = district;
    }

    public int getAdID() {
        return adID;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public String getDistrict() {
        return district;
    }

    public String getSellType() {
        return sellType;
    }

    public String getImgName() {
        return imgName;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
