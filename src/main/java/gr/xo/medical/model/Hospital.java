/*
 * Place record that adds a list of ClinicDuty entries to the MedicalInfo fields and builds two
 * display strings from that list. Each string is built on the first request and cached in a
 * private field, so later changes to the clinics list are not reflected. attachDetails fills the
 * contact fields after construction.
 */
package gr.xo.medical.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Hospital extends MedicalInfo implements Serializable {
	
    private static final long serialVersionUID = 6372603688450554860L;

	private String clinicsDescription = null;
	private String clinicsDutyDescription = null;
	
	public ArrayList<ClinicDuty> clinics;
	
	// constructor with only required fields
	public Hospital(String id, String name, String address, int distance, double latitude, double longitude,
			boolean paid, ArrayList<ClinicDuty> clinics) {
		super(id, name, address, distance, latitude, longitude, paid);
		this.clinics = clinics;
	}
	
	/**
	 * Attach other, non-required fields, if later becomes available.
	 */
	public void attachDetails(String email, String link, String details, String phone) {
		this.email = email;
		this.url = link;
		this.infoTxt = details;
		this.phone = phone;
	}

	/**
	 * Joins clinic names with " - ". For example, names A and B first give "A - B - ", and then
	 * three deleteCharAt calls strip the trailing separator to leave "A - B". An empty list gives
	 * an empty string, and a null list throws when iterated.
	 */
	public String getClinicsDescription() {
		String description;
		
		if (clinicsDescription != null) {
			description = clinicsDescription;
		} else {
			StringBuffer sb = new StringBuffer();
			for (ClinicDuty clinic : clinics) {
				sb.append(clinic.name);
				sb.append(" - ");
			}
			
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
				sb.deleteCharAt(sb.length() - 1);
				sb.deleteCharAt(sb.length() - 1);
			}
			
			clinicsDescription = sb.toString();
			description = clinicsDescription;
		}
		
		return description;
	}
	
	public String getClinicsDutyDescription() {
		String description;
		
		if (clinicsDutyDescription != null) {
			description = clinicsDutyDescription;
		} else {
			StringBuffer sb = new StringBuffer();
			for (ClinicDuty clinic : clinics) {
				sb.append(clinic.name);
				sb.append("\n\t");
				sb.append(clinic.hours);	
				sb.append("\n");
			}
			
			// Removes only the last newline. For example, clinic A with hours 9-5 yields
			// "A\n\t9-5".
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
			
			clinicsDutyDescription = sb.toString();
			description = clinicsDutyDescription;
		}
		
		return description;
	}

}
