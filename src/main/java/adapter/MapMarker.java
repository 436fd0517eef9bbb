/*
 * Holds one map marker's label, icon, coordinates and id as mutable fields, set by the constructor
 * and changed through plain getters and setters, with no checks on any value.
 */
package adapter;

public class MapMarker {

	private String mLabel;
	/**
	 * Boxed Double, so a marker can carry no coordinate. Unboxing a null value into a double
	 * throws NullPointerException.
	 */
	private Double mLatitude;
	private Double mLongitude;
	private String mIcon;
	private String mpid;
	
	public MapMarker(String label, String icon, Double latitude, Double longitude, String poid) {
		this.mLabel = label;
		this.mLatitude = latitude;
		this.mLongitude = longitude;
		this.mIcon = icon;
		this.mpid = poid;
	}

	public String getmLabel() {
		return this.mLabel;
	}

	public void setmLabel(String label) {
		this.mLabel = label;
	}
	
	public String getmpid() {
	    return this.mpid;
	}

	public void setmpid(String poid){
	    this.mpid = poid;
	}

	public String getmIcon() {
	    return this.mIcon;
	}

	public void setmIcon(String icon){
	    this.mIcon = icon;
	}	
	
	public Double getmLatitude() {
	    return this.mLatitude;
	}

	public void setmLatitude(Double mLatitude){
	    this.mLatitude = mLatitude;
	}

	public Double getmLongitude() {
	    return this.mLongitude;
	}

	public void setmLongitude(Double mLongitude){
	    this.mLongitude = mLongitude;
	}	
	
}
