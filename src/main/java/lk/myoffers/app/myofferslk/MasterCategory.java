/*
 * Holds one category's id, display name and icon class, fixed at construction; MainActivity sends
 * the id as catID when the category is opened.
 */
package lk.myoffers.app.myofferslk;

/**
 * A home screen category: its id, its name and its icon class such as "fa fa-car".
 */
public class MasterCategory {

    private String id;
    private String field_name;
    private String field_icon;

    public MasterCategory(String id, String field_name, String field_icon) {
        this.id = id;
        this.field_name = field_name;
        this.field_icon = field_icon;
    }

    public String getId() {
        return id;
    }

    public String getField_name() {
        return field_name;
    }

    public String getField_icon() {
        return field_icon;
    }
}
