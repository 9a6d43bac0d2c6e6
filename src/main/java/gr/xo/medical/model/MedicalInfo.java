/*
 * Serializable base record for a listed medical place, extended by Clinic, Hospital and Pharmacy.
 * The constructor stores the required identity, position, distance and paid flag. It also sets the
 * four optional text fields to empty strings, so they start as empty rather than null.
 */
package gr.xo.medical.model;

import java.io.Serializable;

public class MedicalInfo implements Serializable {
    private static final long serialVersionUID = 4771444865491672344L;

    public String             id;
    public String             name;
    public String             address;
    public double             latitude;
    public double             longitude;
    public String             phone;
    public String             infoTxt;
    /**
     * An int that PharmacyListAdapter passes to Utils.getProperDistance to produce the shown
     * distance text.
     */
    public int                distance;
    public String             url;
    public String             email;
    public boolean            paid;

    public MedicalInfo(String id, String name, String address, int distance,
            double latitude, double longitude, boolean paid) {
        // initialize required data
        this.id = id;
        this.name = name;
        this.address = address;
        this.distance = distance;
        this.latitude = latitude;
        this.longitude = longitude;
        this.paid = paid;

        // set default values for non required fields
        this.phone = "";
        this.infoTxt = "";
        this.url = "";
        this.email = "";
    }
}
