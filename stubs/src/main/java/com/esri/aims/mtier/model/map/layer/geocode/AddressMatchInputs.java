// Stand-in for the AIMS map server connector (address match inputs): a host the IDE plug-in (part 004) connects to.
// Its services are the sample site's map services (gishost.SampleSite), served as image services.
package com.esri.aims.mtier.model.map.layer.geocode;

public class AddressMatchInputs {
}
