/*
 * Checks DiscoveryUrlUtil.isSameDomain on pairs of request host and token URL host. A dotless
 * short name matches a host whose first label is that name. A registered domain under a two-part
 * suffix such as co.uk must match as a whole. Two differing numeric addresses do not match.
 */
package com.esri.arcgis.rest.framework.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Whether a portal token URL's host is in the request host's DNS domain. */
class DiscoveryUrlUtilTest {

  @Test
  void sameDomainTakesTheShortNameOrTheRegisteredDomainOnly() {
    assertTrue(DiscoveryUrlUtil.isSameDomain("gisserver", "gisserver.example.com"));
    // mygisserver only contains the short name inside a longer label, which is not enough for a
    // match.
    assertFalse(DiscoveryUrlUtil.isSameDomain("gisserver", "portal.mygisserver.com"));
    // The shared part has to be example.co.uk, not just co.uk, so the other.co.uk host on the next
    // line fails.
    assertTrue(DiscoveryUrlUtil.isSameDomain("maps.example.co.uk", "portal.example.co.uk"));
    assertFalse(DiscoveryUrlUtil.isSameDomain("maps.example.co.uk", "portal.other.co.uk"));
    assertTrue(DiscoveryUrlUtil.isSameDomain("maps.example.com", "portal.example.com"));
    assertFalse(DiscoveryUrlUtil.isSameDomain("192.168.1.5", "10.0.1.5"));
  }
}
