package mitavo.analytics.monitor;

/// <summary>
/// Internal container for location info
/// </summary>
public class LocationCoordinates {

	// Current longitude
	private double longitude;
	
	// Current latitude
	private double latitude;
	
	// Creates a new instance of this class
	LocationCoordinates() {
	}

	// Creates a new instance of this class
	LocationCoordinates(double latitude, double longitude){
		this.latitude = latitude;
		this.longitude = longitude;
	}

	// Gets whether no location information is set in this class
	boolean isEmpty() {
		
		// Both coordinates zero count as "no location", so a real position at exactly 0,0 also
		// reads as empty.
		return (this.longitude == 0 && this.latitude == 0);
	}


	// Gets wether or not the data stored in this class makes sense
	boolean isValid() {
		// Bounds are inclusive. NaN fails every comparison, so it is invalid.
		return (this.latitude >= -90 && this.latitude <= 90 && this.longitude >= -180 && this.longitude <= 180);
	}

	LocationCoordinates copy() {
		return new LocationCoordinates(this.latitude, this.longitude);
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
	
	public void setLatitude(double latitude){
		this.latitude = latitude;
	}
	
	public void setLongitude(double longitude){
		this.longitude = longitude;
	}
	
	@Override
	public String toString(){
		// Two decimals with grouping in the default locale, for example 55.6761 becomes "55.68".
		return String.format("Lat: %1$,.2f, Long: %2$,.2f", latitude, longitude);
	}
}
