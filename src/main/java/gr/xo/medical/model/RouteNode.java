/*
 * One step of a route, made of a coordinate, a description and an integer action code;
 * getImageResource maps the action code to a direction icon drawable.
 */
package gr.xo.medical.model;

import gr.xo.medical.R;

public class RouteNode {
	public double latitude;
	public double longitude;
	public String description;
	public int action;

	public RouteNode(double latitude, double longitude, String description, int action) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.description = description;
		this.action = action;
	}

	/**
	 * Maps action codes 0 through 14 to the drawable with the same number. Any other code, such as
	 * -1 or 15, returns 0, which Android never uses as a valid resource id.
	 */
	public int getImageResource() {
		int imageRes;
		
		switch (action) {
		case 0:
			imageRes = R.drawable.directions_action0;
			break;
		case 1:
			imageRes = R.drawable.directions_action1;
			break;
		case 2:
			imageRes = R.drawable.directions_action2;
			break;
		case 3:
			imageRes = R.drawable.directions_action3;
			break;
		case 4:
			imageRes = R.drawable.directions_action4;
			break;
		case 5:
			imageRes = R.drawable.directions_action5;
			break;
		case 6:
			imageRes = R.drawable.directions_action6;
			break;
		case 7:
			imageRes = R.drawable.directions_action7;
			break;
		case 8:
			imageRes = R.drawable.directions_action8;
			break;
		case 9:
			imageRes = R.drawable.directions_action9;
			break;
		case 10:
			imageRes = R.drawable.directions_action10;
			break;
		case 11:
			imageRes = R.drawable.directions_action11;
			break;
		case 12:
			imageRes = R.drawable.directions_action12;
			break;
		case 13:
			imageRes = R.drawable.directions_action13;
			break;
		case 14:
			imageRes = R.drawable.directions_action14;
			break;
		default:
			imageRes = 0;
			break;
		}
		
		return imageRes;
	}

}
