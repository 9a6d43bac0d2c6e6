/*
 * Serializable pair of caption and photo strings; the no-argument constructor sets both to empty
 * strings rather than null.
 */
package gr.xo.medical.model;

import java.io.Serializable;

public class Photo implements Serializable {

	private static final long serialVersionUID = -8241676029084566712L;
	
	public String caption;
	public String photo;
	
	public Photo() {
		this.caption = "";
		this.photo = "";
	}
	
	public Photo(String caption, String photo) {
		this.caption = caption;
		this.photo = photo;
	}

}
