/*
 * Serializable record of one first-aid entry. The constructor takes title, image, details and
 * category in that order, which differs from the field order.
 */
package gr.xo.medical.model;

import java.io.Serializable;

public class FirstAid implements Serializable {

    private static final long serialVersionUID = -373045109023674815L;

    public String             image;
    public String             title;
    public String             category;
    public String             details;

    public FirstAid(String title, String image, String details, String category) {
        this.title = title;
        this.image = image;
        this.details = details;
        this.category = category;
    }

}
