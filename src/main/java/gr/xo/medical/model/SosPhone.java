/*
 * A serializable SOS phone entry with a shown name, a number to dial and an image, all public and
 * mutable.
 */
package gr.xo.medical.model;

import java.io.Serializable;

public class SosPhone implements Serializable {

	private static final long serialVersionUID = 4417305916201783245L;

	public String name;
	public String phone;
	public String image;

	public SosPhone(String name, String phone, String image) {
		this.name = name;
		this.phone = phone;
		this.image = image;
	}

}
