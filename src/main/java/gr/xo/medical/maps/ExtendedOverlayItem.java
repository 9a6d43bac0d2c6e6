package gr.xo.medical.maps;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import gr.xo.medical.model.MedicalInfo;

// Keep the MedicalInfo around so we may use its data on the BalloonLayout
// when we tap on a map item.

public class ExtendedOverlayItem extends OverlayItem {

	/**
	 * Stays null when the three-argument constructor is used.
	 */
	public MedicalInfo medicalInfo;

	public ExtendedOverlayItem(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
	
	public ExtendedOverlayItem(GeoPoint point, MedicalInfo medicalInfo) {
		// Title and snippet are left empty because the balloon reads its text from medicalInfo.
		this(point, "", "");
		this.medicalInfo = medicalInfo;
	}
}
