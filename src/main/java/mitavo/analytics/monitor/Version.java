package mitavo.analytics.monitor;

/**
 * Represents a version number
 */
public class Version {

	private int major;
	private int minor;
	/**
	 * -1 marks a build or revision that is absent. The numeric constructors clamp negatives to 0,
	 * so there -1 only comes from the default.
	 */
	private int build = -1;
	private int revision = -1;
		
	/**
	 * Creates a Version with the given major and minor version
	 * @param major the major version number
	 * @param minor the minor version number
	 */
	public Version(int major, int minor){
		this.major = Math.max(0,major);
		this.minor = Math.max(0,minor);
	}
	
	/**
	 * Creates a Version with the given major, minor and build version
	 * @param major the major version number
	 * @param minor the minor version number
	 * @param build the build version number
	 */
	public Version(int major, int minor, int build){
		this.major = Math.max(0,major);
		this.minor = Math.max(0,minor);
		this.build = Math.max(0,build);		
	}
	
	/**
	 * Creates a Version with the given major, minor, build and revision version
	 * @param major the major version number
	 * @param minor the minor version number
	 * @param build the build version number
	 * @param revision the revision version number
	 */
	public Version(int major, int minor, int build, int revision){
		this.major = Math.max(0,major);
		this.minor = Math.max(0,minor);
		this.build = Math.max(0,build);	
		this.revision = Math.max(0,revision);	
	}
	
	/**
	 * Creates a Version based on the given version string
	 * @param version string specifying a version according to major.minor[.build[.revision]]
	 * @throws NumberFormatException when the given parameter is not a valid version representation
	 */
	public Version(String version) throws NumberFormatException {
		try {
			if (version == null)
			    throw new NumberFormatException("Cannot construct version from null string");
			
			// String.split drops trailing empty parts, so "1.2." splits into two parts and parses
			// as 1.2.
			String[] parts = version.split("\\.");
			int length = parts.length;
			if (length < 2 || length > 4)
			    throw new NumberFormatException("The string '" + version + "' does not conform to the format major.minor[.build[.revision]]");
			
			//skip any leading non-digit characters of the major part
			String majorString = parts[0];
			// "v1.2.3" gives major 1, minor 2, build 3 and revision -1. If major has no digit it
			// is left as is, and parseInt throws.
			for (int ix = 0; ix < majorString.length(); ix++) {
				if (Character.isDigit(majorString.charAt(ix))) {
					if (ix != 0) {
						  majorString = majorString.substring(ix);
					}
					break;
				}
			}
			// No clamping here: parseInt accepts "-3" or "+3" in any part, so this constructor can
			// store negatives.
			major   = Integer.parseInt(majorString);
			minor   = Integer.parseInt(parts[1]);
			build   = length > 2 ? Integer.parseInt(parts[2]) : -1;
			revision= length > 3 ? Integer.parseInt(parts[3]) : -1;
		} 
		catch (NumberFormatException e) {
			throw e;
		}
		catch (Exception e) {
			throw new NumberFormatException("Cannot parse the string '" + version + "' to a version in the format major.minor[.build[.revision]]");
		}
	}
	
	/**
	 * Returns an indication whether the current instance precedes, follows, or occurs in the same position in the sort order as the value of the object passed
	 * @param version the object to compare to
	 * @return 1 if version does not exists or the current instance is a later version; 0 if the current version is equal to version; -1 if the current instance is an earlier version than version.
	 */
	public int CompareTo(Version version){
		// A null argument compares as 1. An absent part is -1 and sorts below 0, so 1.2 is earlier
		// than 1.2.0.
		int result = 1;
		if (version!=null){
			if (this.major != version.major){
				result = (this.major > version.major) ? 1 : -1;
			} else if (this.minor != version.minor){
				result = (this.minor > version.minor) ? 1 : -1;			
			} else if (this.build != version.build){
				result = (this.build > version.build) ? 1 : -1;			
			} else if (this.revision != version.revision){
				result = (this.revision > version.revision) ? 1 : -1;	
			} else {
				result = 0;
			}

		}
		return result;
	}

	/**
	 * Test for same version 
	 * @param v1
	 * @return true is versions are equal
	 */
	boolean equalsVersion(Version v1){
		return (CompareTo(v1) == 0);
	}

    @Override
	public boolean equals(Object o){
		return (o instanceof Version && CompareTo((Version)o) == 0);
	}

	/**
	 * get the build number
	 * @return the version build
	 */
	public int getBuild() {
		return build;
	}

	/**
	 * get the major number
	 * @return the version major
	 */
	public int getMajor() {
		return major;
	}

	/**
	 * get the minor number
	 * @return the version minor
	 */
	public int getMinor() {
		return minor;
	}

	/**
	 * get the revision number
	 * @return the version revision
	 */
	public int getRevision() {
		return revision;
	}
	
	@Override
	/**
	 * get a string representation of the version in the format major.minor[.build[.revision]] for the number of values available
	 * @return the string representation
	 */
	public String toString(){
		return build == -1 ? toString(2) : revision == -1 ? toString(3) : toString(4);
	}
	
	/**
	 * get a string representation of the version in the format major.minor[.build[.revision]] up to the given number of values
	 * @return the string representation
	 */
	public String toString(int nrValues){
		String result = "";
		switch (nrValues){
			case 0: result = "";break;
			case 1: result = Integer.toString(major);break;
			case 2: result = major+"."+minor;break;
			case 3: if (build == -1){
						result = major+"."+minor;
					} else {
						result = major+"."+minor+"."+build;
					}
					break;
			case 4:	if (revision == -1){
						result = major+"."+minor+"."+build;
					} else {
						result = major+"."+minor+"."+build+"."+revision;
					}
					break;
			// A negative count gives "". A count above 4 behaves like toString().
			default : if (nrValues < 0)
						result = "";
					else
						result = build == -1 ? toString(2) : revision == -1 ? toString(3) : toString(4);
		}
		return result;
		
	}

}
