/*
 * Place record that adds duty status to the shared MedicalInfo fields. The constructor fills the
 * required data and the duty flags. attachDetails later overwrites the contact fields, which
 * otherwise keep the empty-string defaults set by the parent constructor.
 */
package gr.xo.medical.model;

import java.io.Serializable;

public class Clinic extends MedicalInfo implements Serializable {
    private static final long serialVersionUID = 877605316395535928L;

    public boolean onDuty;
    public boolean closingSoon;
    public String  onDutyTxt;

    // constructor with only required fields
    public Clinic(String uid, String name, String address, int distance,
            double latitude, double longitude, boolean paid, String onDutyTxt,
            boolean onDuty, boolean closingSoon) {
        super(uid, name, address, distance, latitude, longitude, paid);
        this.onDutyTxt = onDutyTxt;
        this.onDuty = onDuty;
        this.closingSoon = closingSoon;
    }

    /**
     * Attach other, non-required fields, if later becomes available.
     */
    public void attachDetails(String email, String link, String details,
            String phone) {
        // Every contact field is replaced as given, so passing null here overwrites the
        // empty-string default with null.
        this.email = email;
        this.url = link;
        this.infoTxt = details;
        this.phone = phone;
    }

}
