package de.meltevo.free.model;

/**
 * Model: one artist. email is one of its albums, phone one of its
 * titles and address the stored cover path (may be null).
 */
public class Contact {

	private String name, email, phone, address;

	public Contact() {
	}

	public Contact(String name, String email, String phone, String address) {
		this.name = name;
		this.email = email;
		this.phone = phone;
		this.address = address;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
}
