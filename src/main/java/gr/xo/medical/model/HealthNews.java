/*
 * Serializable record of one health news item. The constructor takes title, date, image and
 * details, and the date is kept as a plain string with no parsing.
 */
package gr.xo.medical.model;

import java.io.Serializable;

public class HealthNews implements Serializable {

    private static final long serialVersionUID = 2851800181709954106L;

    public String             image;
    public String             title;
    public String             date;
    public String             details;

    public HealthNews(String title, String date, String image, String details) {
        this.title = title;
        this.date = date;
        this.image = image;
        this.details = details;
    }

}
