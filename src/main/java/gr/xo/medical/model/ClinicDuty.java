package gr.xo.medical.model;

import java.io.Serializable;

/**
 * A clinic of a Hospital together with its duty hours.
 */
public class ClinicDuty implements Serializable {

    private static final long serialVersionUID = -1856016832387606252L;

    /**
     * Both values are used verbatim by the description builders in Hospital.
     */
    public String             name;
    public String             hours;

    public ClinicDuty(String name, String hours) {
        this.name = name;
        this.hours = hours;
    }
}
