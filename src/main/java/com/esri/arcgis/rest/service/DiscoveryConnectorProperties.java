/*
 * Immutable pair of version values made through the nested Builder. Callers set currentVersion and
 * currentFullVersion, then build() copies both into a new instance that exposes them only through
 * getters.
 */
package com.esri.arcgis.rest.service;

/**
 * Version properties the connector reports (currentVersion, fullVersion).
 */
public final class DiscoveryConnectorProperties {

  private final double currentVersion;
  private final String currentFullVersion;

  private DiscoveryConnectorProperties(Builder builder) {
    this.currentVersion = builder.currentVersion;
    this.currentFullVersion = builder.currentFullVersion;
  }

  public double getCurrentVersion() {
    return currentVersion;
  }

  public String getCurrentFullVersion() {
    return currentFullVersion;
  }

  public static class Builder {
    /**
     * Fields never set stay at 0.0 and null, because build() checks nothing.
     */
    private double currentVersion;
    private String currentFullVersion;

    public Builder currentVersion(double currentVersion) {
      this.currentVersion = currentVersion;
      return this;
    }

    public Builder currentFullVersion(String currentFullVersion) {
      this.currentFullVersion = currentFullVersion;
      return this;
    }

    /**
     * Each call returns a fresh instance, so later setter calls leave already built objects
     * unchanged.
     */
    public DiscoveryConnectorProperties build() {
      return new DiscoveryConnectorProperties(this);
    }
  }
}
