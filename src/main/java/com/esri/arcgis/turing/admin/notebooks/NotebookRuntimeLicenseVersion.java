package com.esri.arcgis.turing.admin.notebooks;

/**
 * Maps Notebook Runtime versions to the license version and the release they shipped with.
 */
public enum NotebookRuntimeLicenseVersion {
  /**
   * Lookup uses only the first value. Several runtime versions can share a license version: 1.0
   * and 2.0 both map to 10.7.
   */
  v1("1.0", "10.7", "10.7"),
  v2("2.0", "10.7", "10.7.1"),
  v3("3.0", "10.8", "10.8"),
  v4("4.0", "10.8", "10.8.1"),
  ;

  private String nbRtVersion; // The major.minor version of the Notebook Runtime
  private String nbRtLicenseVersion; // The major.minor version encoded into the software product license
  private String nbRtReleasedVersion; // The full product name indicative of the release

  NotebookRuntimeLicenseVersion(String nbRtVersion, String nbRtLicenseVersion, String nbRtReleasedVersion) {
    this.nbRtVersion = nbRtVersion;
    this.nbRtLicenseVersion = nbRtLicenseVersion;
    this.nbRtReleasedVersion = nbRtReleasedVersion;
  }

  public String getVersion() {
    return nbRtVersion;
  }

  public String getLicenseVersion() {
    return nbRtLicenseVersion;
  }

  public String getReleasedVersion() {
    return nbRtReleasedVersion;
  }

  /**
   * Check for a runtime client matching the specified version
   * @param version A notebook runtime version string
   * @return A notebook runtime with the specified version or return null if not found
   */
  public static NotebookRuntimeLicenseVersion valueOfVersion(String version) {
    for (NotebookRuntimeLicenseVersion e : values()) {
      // Exact string match: "4" or "4.0.1" finds nothing and returns null. A null argument also
      // returns null, because equals is called on the entry's value.
      if (e.nbRtVersion.equals(version)) {
        return e;
      }
    }
    return null;
  }
}
