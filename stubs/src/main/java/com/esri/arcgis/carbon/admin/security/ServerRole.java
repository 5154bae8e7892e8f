// Stand-in for the platform's server roles (not in this repo).
package com.esri.arcgis.carbon.admin.security;

public enum ServerRole { STANDALONE, FEDERATED_SERVER, FEDERATED_SERVER_WITH_RESTRICTED_PUBLISHING }
