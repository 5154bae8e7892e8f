// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): the cache manager contract.
package com.esri.gw;

public interface GWCacheManager {
}
