/*
 * A plain holder of geocoded address parts and a coordinate, filled through setters. Only
 * addressLine can be read back through this class. Latitude and longitude stay 0.0 until they are
 * set.
 */
package com.wiyun.game;

public class GeoAddress {
	private String addressLine;
	private String adminArea;
	private String subAdminArea;
	private String locality;
	private String subLocality;
	private String premises;
	private String countryCode;
	private String countryName;
	private String streetNumber;
	private String route;
	private double latitude;
	private double longitude;
	private String postalCode;

	public String getAddressLine() {
		return addressLine;
	}

	public void setAddressLine(String addressLine) {
		this.addressLine = addressLine;
	}

	public void setAdminArea(String adminArea) {
		this.adminArea = adminArea;
	}

	public void setSubAdminArea(String subAdminArea) {
		this.subAdminArea = subAdminArea;
	}

	public void setLocality(String locality) {
		this.locality = locality;
	}

	public void setSubLocality(String subLocality) {
		this.subLocality = subLocality;
	}

	public void setPremises(String premises) {
		this.premises = premises;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setStreetNumber(String streetNumber) {
		this.streetNumber = streetNumber;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	/**
	 * The value is stored in postalCode; the parameter name does not name a separate field.
	 */
	public void setPostalCode(String zipCode) {
		this.postalCode = zipCode;
	}
}
