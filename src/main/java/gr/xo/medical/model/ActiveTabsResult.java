/*
 * Serializable set of five public on/off flags; only the internet flag starts true, and the other
 * four start false.
 */
package gr.xo.medical.model;

import java.io.Serializable;

public class ActiveTabsResult implements Serializable {

	private static final long serialVersionUID = -6696786720228036416L;

	public boolean isInternetActive = true;
	public boolean isDealsActive = false;
	public boolean isNewsActive = false;
	public boolean isFirstAidActive = false;
	public boolean isBannerActive = false;
	
}
