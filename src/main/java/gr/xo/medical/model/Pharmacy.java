/*
 * Pharmacy record that adds duty status, opening hours, extra info and photos to the MedicalInfo
 * fields. The constructor passes the required fields to the parent, stores the duty data, and
 * resets the optional text fields to empty strings and photos to an empty list, so a new instance
 * has no null fields. attachDetails replaces all optional fields in one call. PharmacyListAdapter
 * reads name, address, distance, paid and the duty fields to draw each row.
 */
package gr.xo.medical.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Pharmacy extends MedicalInfo implements Serializable {
    private static final long serialVersionUID = 8137780553303615131L;

    public boolean            onDuty;
    public boolean            closingSoon;
    public String             onDutyTxt;
    public String             openHours;
    public String             extraInfo;
    public ArrayList<Photo>   photos;

    // constructor with only required fields
    public Pharmacy(String id, String name, String address, String onDutyTxt,
            int distance, double latitude, double longitude, boolean onDuty,
            boolean closingSoon, boolean paid) {
        super(id, name, address, distance, latitude, longitude, paid);
        this.id = id;
        this.name = name;
        this.address = address;
        this.onDutyTxt = onDutyTxt;
        this.distance = distance;
        this.latitude = latitude;
        this.longitude = longitude;
        this.onDuty = onDuty;
        this.closingSoon = closingSoon;
        this.paid = paid;

        // set default values for non required fields
        this.phone = "";
        this.extraInfo = "";
        this.openHours = "";
        this.infoTxt = "";
        this.url = "";
        this.email = "";
        this.photos = new ArrayList<Photo>();
    }

    /**
     * Attach other, non-required fields, if later becomes available.
     */
    public void attachDetails(String email, String link, String details,
            String openHours, String extraInfo, String phone, ArrayList<Photo> photos) {
        this.email = email;
        this.url = link;
        this.infoTxt = details;
        this.openHours = openHours;
        this.extraInfo = extraInfo;
        this.phone = phone;
        // The list reference is stored as given, so this instance and the caller share the same
        // list object.
        this.photos = photos;
    }
}
