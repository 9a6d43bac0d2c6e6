package gr.xo.medical.model;

/**
 * Class containing minimal info for Clinic.
 */
public class ClinicInfo {

    /**
     * Unlike the other model classes this one is not Serializable.
     */
    public int    id;
    public String name;

    public ClinicInfo(int id, String name) {
        this.id = id;
        this.name = name;
    }

}
