/*
 * Central store of fixed strings for the program: environment and property key names, JSON field
 * names for output and config files, cloud storage connection field names, operation names and a
 * few file and folder names. It also holds one piece of shared mutable state, an array of
 * BaseComponent objects that one part of the program can store with setComponents and another can
 * read back with getComponents. Most members are static final String fields set to literals, so
 * they are compile-time constants that the compiler copies into every class that reads them; after
 * changing a value here, the classes that use it must be recompiled for the change to reach them.
 * The class itself can't be instantiated and holds no instance state.
 */
package com.esri.arcgis.webgis;

import com.esri.arcgis.webgis.component.BaseComponent;

import java.util.UUID;

/**
 * Not declared final, but the only constructor is private and throws, so no other class can
 * subclass or create an instance of it; everything is reached statically.
 */
public class WebGISConstants {
	
	//OS Environment variables
	public static final String WEBGISDR_HOME = "WEBGISDR_HOME";
	/**
	 * As a literal constant this is inlined into callers, so a class compiled against an older
	 * value keeps reporting that value until it is rebuilt.
	 */
	public static final String CURRENT_VERSION = "12.1.0";
	//Names and locations
	public static final String WEBGIS_BACKUP_EXTENSION = ".webgissite";
	public static final String WEBGIS_CONFIG_FILE = "webgis-config.json";
	public static final String CLOUD_REGIONS_FILE = "regionsforcloudstorage.dat";
	/**
	 * Joining CLOUD_BACKUP_FOLDER_NAME, this delimiter and a name gives a slash-separated key such
	 * as "webgisdr-backup/name"; FILE_NAME_DELIMITER plays the same joining role with "-" inside
	 * file names.
	 */
	public static final String CLOUD_DELIMITER = "/";
	public static final String FILE_NAME_DELIMITER = "-"; 
	public static final String PROVIDER = "provider";
	public static final String CONNECTION_STRING = "connectionString";
	public static final String CLOUD_BACKUP_FOLDER_NAME = "webgisdr-backup";
	/**
	 * DATA_STORE_STAGING further down holds the same text "staging" but is a separate constant, so
	 * editing one leaves the other unchanged.
	 */
	public static final String STAGING_FOLDER = "staging";
	public static final String SERVER_SERVICE_URL = "service URL";
	public static final String AMAZON_S3_BUCKET = "bucket";
	public static final String AMAZON_S3_REGION = "region";
	public static final String SEVEN_ZIP_DIR = "7zip";
	//Operations
	public static final String OPERATION_RESTORE = "restore";
	public static final String OPERATION_BACKUP = "backup";

	// Server APIs etc.
	public static final String X_ESRI_REQUEST_ID = "X-Esri-Request-Id";
	/**
	 * Unlike its neighbours this is not a compile-time constant: the UUID is generated once when
	 * the class is initialized, so every reader in the same run sees the same id, and each new run
	 * of the program gets a different one.
	 */
	public static final String RANDOM_REQUEST_ID = UUID.randomUUID().toString();
	public static final String VIDEO_SERVER = "VideoServer";
	public static final String X_ESRI_AUTHORIZATION_REQUEST_HEADER = "X-Esri-Authorization";
	public static final String NOTEBOOK_SERVER = "NotebookServer";
	public static final String DATA_PIPELINES_SERVER = "DataPipelinesServer";
	public static final String MISSION_SERVER = "MissionServer";
	public static final String VELOCITY_SERVER = "Velocity";
	//Temp pg file name
	public static final String PG_TEMP_FILE_NAME = "tempFile";
	//JSON keys
	//Output Json Keys
	public static final String WEBGIS_OPERATION = "operation";
	public static final String WEBGIS_BACKUP_LOCATION = "backupLocation";
	public static final String WEBGIS_MESSAGES = "messages";
	public static final String WEBGIS_ELAPSED_TIME = "elapsedTime";
	public static final String WEBGIS_OUTPUT_ID = "id";
	public static final String WEBGIS_URL = "URL";
	public static final String WEBGIS_COMPONENT_NAME = "name";
	public static final String WEBGIS_BACKUP_LOCATION_TYPE = "backupLocationType";
	public static final String WEBGIS_UNZIP_TIME = "unzipTime";
	public static final String WEBGIS_ZIP_TIME = "zipTime";
	public static final String WEBGIS_DOWNLOAD_TIME = "downloadTime";
	public static final String WEBGIS_UPLOAD_TIME = "uploadTime";
	public static final String WEBGIS_PORTAL_JSON_NAME = "portals";
	public static final String WEBGIS_SERVER_JSON_NAME = "servers";
	public static final String WEBGIS_DATASTORE_JSON_NAME = "dataStores";
	public static final String WEBGIS_LOCATION = "location";
	public static final String WEBGIS_TIMESTAMP = "baseBackupTimeStamp";
	public static final String WEBGIS_BACKUP_RESTORE_MODE = "mode";
	public static final String WEBGIS_STATUS = "status";
	public static final String WEBGIS_RESULTS = "results";
	public static final String WEBGIS_OUTPUT = "output";
	/**
	 * Same text "adminURL" as PORTAL_ADMIN_URL_NAME, SERVER_ADMIN_URL_NAME and
	 * DATASTORE_ADMIN_URL_NAME; CLOUD_STORE_ADMIN_URL differs in case ("adminUrl").
	 */
	public static final String WEBGIS_ADMINURL = "adminURL";
	public static final String WEBGIS_TOTAL_TIME = "totalTime";
	public static final String WEBGIS_VERSION = "version";
	public static final String WEBGIS_DETAILS = "details";
	public static final String WEBGIS_COMPONENT_TYPE = "type";
	//Environment properties
	public static final String SHARED_FOLDER = "SHARED_LOCATION";
	public static final String BACKUP_STORE = "BACKUP_STORE";
	public static final String PORTAL_ADMIN_URL = "PORTAL_ADMIN_URL";
	public static final String PORTAL_ADMIN_USERNAME = "PORTAL_ADMIN_USERNAME";
	public static final String PORTAL_ADMIN_PASSWORD = "PORTAL_ADMIN_PASSWORD";
	/**
	 * Pairs by name with PORTAL_ADMIN_PASSWORD; the same NAME and NAME_ENCRYPTED pairing repeats
	 * for the client certificate password, blob account keys, service principal client secrets and
	 * SAS tokens in every group below.
	 */
	public static final String PORTAL_ADMIN_PASSWORD_ENCRYPTED = "PORTAL_ADMIN_PASSWORD_ENCRYPTED";
	public static final String TOKEN_EXPIRATION_MINUTES = "TOKEN_EXPIRATION_MINUTES";
	public static final String IS_PORTAL_PKI_AUTHENTICATED = "IS_PORTAL_PKI_AUTHENTICATED";
	public static final String PORTAL_CLIENT_CERTIFICATE_FILE_PATH = "PORTAL_CLIENT_CERTIFICATE_FILE_PATH";
	public static final String PORTAL_CLIENT_CERTIFICATE_PASSWORD = "PORTAL_CLIENT_CERTIFICATE_PASSWORD";
	public static final String PORTAL_CLIENT_CERTIFICATE_PASSWORD_ENCRYPTED = "PORTAL_CLIENT_CERTIFICATE_PASSWORD_ENCRYPTED";
	/**
	 * The key this constant holds is "INCLUDE_SCENE_TILE_CACHES", so a lookup through
	 * INCLUDE_NOSQL_DATA reads that property and not one named INCLUDE_NOSQL_DATA.
	 */
	public static final String INCLUDE_NOSQL_DATA = "INCLUDE_SCENE_TILE_CACHES";
	public static final String INCLUDE_OBJECT_STORE_CACHES = "INCLUDE_OBJECT_STORE_CACHES";
	public static final String INCLUDE_SPATIOTEMPORAL_DATA = "INCLUDE_SPATIOTEMPORAL_DATA";
	public static final String INCLUDE_GRAPH_STORE_DATA = "INCLUDE_GRAPH_STORE_DATA";
	public static final String BACKUP_RESTORE_MODE = "BACKUP_RESTORE_MODE";
	public static final String BACKUP_STORE_PROVIDER = "BACKUP_STORE_PROVIDER";
	public static final String BACKUP_LOCATION = "BACKUP_LOCATION";
	/**
	 * From here to BACKUP_BLOB_SAS_TOKEN_ENCRYPTED each value equals its constant name; the S3
	 * pair and the blob keys cover bucket and region, or account, container, endpoint and the
	 * several credential forms.
	 */
	public static final String BACKUP_S3_BUCKET = "BACKUP_S3_BUCKET";
	public static final String BACKUP_S3_REGION = "BACKUP_S3_REGION";
	public static final String BACKUP_BLOB_ACCOUNT_NAME = "BACKUP_BLOB_ACCOUNT_NAME";
	public static final String BACKUP_BLOB_ACCOUNT_KEY = "BACKUP_BLOB_ACCOUNT_KEY";
	public static final String BACKUP_BLOB_ACCOUNT_KEY_ENCRYPTED = "BACKUP_BLOB_ACCOUNT_KEY_ENCRYPTED";
	public static final String BACKUP_BLOB_ACCOUNT_ENDPOINT_SUFFIX = "BACKUP_BLOB_ACCOUNT_ENDPOINT_SUFFIX";
	public static final String BACKUP_BLOB_CONTAINER_NAME = "BACKUP_BLOB_CONTAINER_NAME";
	public static final String BACKUP_BLOB_ENDPOINT_URL = "BACKUP_BLOB_ENDPOINT_URL";
	public static final String BACKUP_BLOB_CREDENTIALTYPE = "BACKUP_BLOB_CREDENTIALTYPE";
	public static final String BACKUP_BLOB_SP_TENANT_ID = "BACKUP_BLOB_SP_TENANT_ID";
	public static final String BACKUP_BLOB_SP_CLIENT_ID = "BACKUP_BLOB_SP_CLIENT_ID";
	public static final String BACKUP_BLOB_SP_CLIENT_SECRET_KEY = "BACKUP_BLOB_SP_CLIENT_SECRET_KEY";
	public static final String BACKUP_BLOB_SP_CLIENT_SECRET_KEY_ENCRYPTED = "BACKUP_BLOB_SP_CLIENT_SECRET_KEY_ENCRYPTED";
	public static final String BACKUP_BLOB_SP_AUTHORITY_HOST = "BACKUP_BLOB_SP_AUTHORITY_HOST";
	public static final String BACKUP_BLOB_USER_MI_CLIENT_ID = "BACKUP_BLOB_USER_MI_CLIENT_ID";
	public static final String BACKUP_BLOB_SAS_TOKEN = "BACKUP_BLOB_SAS_TOKEN";
	public static final String BACKUP_BLOB_SAS_TOKEN_ENCRYPTED = "BACKUP_BLOB_SAS_TOKEN_ENCRYPTED";
	
	/**
	 * One to one copy of the seventeen BACKUP_S3_ and BACKUP_BLOB_ keys above with a PORTAL_
	 * prefix on both name and value; adding a key to one group without the matching key in the
	 * other breaks that symmetry.
	 */
	public static final String PORTAL_BACKUP_S3_BUCKET = "PORTAL_BACKUP_S3_BUCKET";
	public static final String PORTAL_BACKUP_S3_REGION = "PORTAL_BACKUP_S3_REGION";
	public static final String PORTAL_BACKUP_BLOB_ACCOUNT_NAME = "PORTAL_BACKUP_BLOB_ACCOUNT_NAME";
	public static final String PORTAL_BACKUP_BLOB_ACCOUNT_KEY = "PORTAL_BACKUP_BLOB_ACCOUNT_KEY";
	public static final String PORTAL_BACKUP_BLOB_ACCOUNT_KEY_ENCRYPTED = "PORTAL_BACKUP_BLOB_ACCOUNT_KEY_ENCRYPTED";
	public static final String PORTAL_BACKUP_BLOB_ACCOUNT_ENDPOINT_SUFFIX = "PORTAL_BACKUP_BLOB_ACCOUNT_ENDPOINT_SUFFIX";
	public static final String PORTAL_BACKUP_BLOB_CONTAINER_NAME = "PORTAL_BACKUP_BLOB_CONTAINER_NAME";
	public static final String PORTAL_BACKUP_BLOB_ENDPOINT_URL = "PORTAL_BACKUP_BLOB_ENDPOINT_URL";
	public static final String PORTAL_BACKUP_BLOB_CREDENTIALTYPE = "PORTAL_BACKUP_BLOB_CREDENTIALTYPE";
	public static final String PORTAL_BACKUP_BLOB_SP_TENANT_ID = "PORTAL_BACKUP_BLOB_SP_TENANT_ID";
	public static final String PORTAL_BACKUP_BLOB_SP_CLIENT_ID = "PORTAL_BACKUP_BLOB_SP_CLIENT_ID";
	public static final String PORTAL_BACKUP_BLOB_SP_CLIENT_SECRET_KEY = "PORTAL_BACKUP_BLOB_SP_CLIENT_SECRET_KEY";
	public static final String PORTAL_BACKUP_BLOB_SP_CLIENT_SECRET_KEY_ENCRYPTED = "PORTAL_BACKUP_BLOB_SP_CLIENT_SECRET_KEY_ENCRYPTED";
	public static final String PORTAL_BACKUP_BLOB_SP_AUTHORITY_HOST = "PORTAL_BACKUP_BLOB_SP_AUTHORITY_HOST";
	public static final String PORTAL_BACKUP_BLOB_USER_MI_CLIENT_ID = "PORTAL_BACKUP_BLOB_USER_MI_CLIENT_ID";
	public static final String PORTAL_BACKUP_BLOB_SAS_TOKEN = "PORTAL_BACKUP_BLOB_SAS_TOKEN";
	public static final String PORTAL_BACKUP_BLOB_SAS_TOKEN_ENCRYPTED = "PORTAL_BACKUP_BLOB_SAS_TOKEN_ENCRYPTED";
	
	public static final String COMPRESSION_METHOD = "COMPRESSION_METHOD";
	/**
	 * S3_ENCRYPTED is declared further down, apart from this group, although its value follows the
	 * same upper-case pattern.
	 */
	public static final String S3_ACCESSKEY = "S3_ACCESSKEY";
	public static final String S3_SECRETKEY = "S3_SECRETKEY";
	public static final String S3_BUCKET = "S3_BUCKET";
	public static final String S3_CREDENTIALTYPE = "S3_CREDENTIALTYPE";
	public static final String S3_REGION = "S3_REGION";
	public static final String S3_BACKUP_NAME = "S3_BACKUP_NAME";

	/**
	 * Carries the same fifteen blob fields as the BACKUP_BLOB_ group under an AZURE_BLOB_ prefix,
	 * plus AZURE_BLOB_BACKUP_NAME, which parallels S3_BACKUP_NAME.
	 */
	public static final String AZURE_BLOB_CREDENTIALTYPE = "AZURE_BLOB_CREDENTIALTYPE";
	public static final String AZURE_BLOB_ACCOUNT_NAME = "AZURE_BLOB_ACCOUNT_NAME";
	public static final String AZURE_BLOB_ACCOUNT_KEY = "AZURE_BLOB_ACCOUNT_KEY";
	public static final String AZURE_BLOB_ACCOUNT_KEY_ENCRYPTED = "AZURE_BLOB_ACCOUNT_KEY_ENCRYPTED";
	public static final String AZURE_BLOB_SP_TENANT_ID = "AZURE_BLOB_SP_TENANT_ID";
	public static final String AZURE_BLOB_SP_CLIENT_ID = "AZURE_BLOB_SP_CLIENT_ID";
	public static final String AZURE_BLOB_SP_CLIENT_SECRET_KEY = "AZURE_BLOB_SP_CLIENT_SECRET_KEY";
	public static final String AZURE_BLOB_SP_CLIENT_SECRET_KEY_ENCRYPTED = "AZURE_BLOB_SP_CLIENT_SECRET_KEY_ENCRYPTED";
	public static final String AZURE_BLOB_SP_AUTHORITY_HOST = "AZURE_BLOB_SP_AUTHORITY_HOST";
	public static final String AZURE_BLOB_USER_MI_CLIENT_ID = "AZURE_BLOB_USER_MI_CLIENT_ID";
	public static final String AZURE_BLOB_SAS_TOKEN = "AZURE_BLOB_SAS_TOKEN";
	public static final String AZURE_BLOB_SAS_TOKEN_ENCRYPTED = "AZURE_BLOB_SAS_TOKEN_ENCRYPTED";
	public static final String AZURE_BLOB_ACCOUNT_ENDPOINT_SUFFIX = "AZURE_BLOB_ACCOUNT_ENDPOINT_SUFFIX";
	public static final String AZURE_BLOB_CONTAINER_NAME = "AZURE_BLOB_CONTAINER_NAME";
	public static final String AZURE_BLOB_ENDPOINT_URL = "AZURE_BLOB_ENDPOINT_URL";
	public static final String AZURE_BLOB_BACKUP_NAME = "AZURE_BLOB_BACKUP_NAME";
	//Subobject fields
	public static final String CLOUD_REGIONS = "regions";
	public static final String CLOUD_ID = "id";
	public static final String CLOUD_NAME = "name";
	public static final String CLOUD_ENDPOINT = "s3endpoint";
	//Fields used in config file		
	public static final String FULL_BACKUP_TIMESTAMP = "fullBackupTimeStamp";
	public static final String  FULL_RESTORE_TIMESTAMP = "fullRestoreTimeStamp";	
	public static final String BACKUP_TIMESTAMP = "backupTimeStamp";
	public static final String BACKUP_NAME = "backupName";
	
	public static final String PUBLIC_PORTAL_URL_NAME = "publicPortalURL";
	public static final String PRIVATE_PORTAL_URL_NAME = "privatePortalURL";
	public static final String PRIMARY_MACHINE_URL_NAME = "primaryMachineURL";
	public static final String PORTAL_ADMIN_URL_NAME = "adminURL";
	/**
	 * PORTAL_USENAME and SERVER_USENAME both hold "username", and PORTAL_PASSWORD and
	 * SERVER_PASSWORD both hold "password"; the names are used as spelled.
	 */
	public static final String PORTAL_USENAME = "username";
	public static final String PORTAL_PASSWORD = "password";
	public static final String PORTAL_PROVIDER_TYPE = "providerType";
	/**
	 * Same text "backupBucket" as CLOUD_STORE_BACKUP_BUCKET further down.
	 */
	public static final String PORTAL_BACKUP_BUCKET_NAME = "backupBucket"; 
	public static final String PORTAL_BACKUP_REGION_NAME = "backupRegion";
	public static final String PORTAL_BACKUP_BLOB_CONNECTION = "blobConnnection";
	public static final String PORTAL_BACKUP_BLOB_URL = "blobUrl";
	public static final String PORTAL_TOKEN_EXPIRATION = "expiration";
	
	/**
	 * Each of these camelCase values, except PORTAL_BLOB_IS_ACCOUNT_KEY_ENCRYPTED ("isEncrypted"),
	 * equals the value of a matching AZURE_ constant in the camelCase group below, e.g.
	 * "accountKey", "clientId", "sasToken".
	 */
	public static final String PORTAL_BLOB_ACCOUNT_KEY = "accountKey";
	public static final String PORTAL_BLOB_ACCOUNT_NAME = "accountName";
	public static final String PORTAL_BLOB_CREDENTIALTYPE = "credentialType";
	public static final String PORTAL_BLOB_ACCOUNT_ENDPOINT = "accountEndpoint";
	public static final String PORTAL_BLOB_IS_ACCOUNT_KEY_ENCRYPTED = "isEncrypted";
	public static final String PORTAL_BLOB_ACCOUNT_CLIENT_ID = "clientId";
	public static final String PORTAL_BLOB_ACCOUNT_TENANT_ID = "tenantId";
	public static final String PORTAL_BLOB_ACCOUNT_MANAGED_IDENTITY_CLIENT_ID = "managedIdentityClientId";
	public static final String PORTAL_BLOB_ACCOUNT_CLIENT_SECRET = "clientSecret";
	public static final String PORTAL_BLOB_ACCOUNT_AUTHORITY_HOST = "authorityHost";
	public static final String PORTAL_BLOB_ACCOUNT_SAS_TOKEN = "sasToken";

	/**
	 * Same text "serverURL" as DATASTORE_REGISTERED_SERVER_URL_NAME; SERVER_ADMIN_URL_NAME is
	 * again "adminURL".
	 */
	public static final String PUBLIC_SERVER_URL_NAME = "serverURL";
	public static final String SERVER_ADMIN_URL_NAME = "adminURL";
	public static final String IS_HOSTED_SERVER = "isHosted";
	public static final String SERVER_USENAME = "username";
	public static final String SERVER_PASSWORD = "password";
	public static final String SERVER_ID = "id";
	public static final String SERVER_VERSION = "version";
	public static final String SERVER_FUNCTION = "serverFunction";
	public static final String VALIDATED_SERVER_URL_NAME = "validatedServerUrl";
	public static final String SERVER_CLOUD_STORE_NAME = "cloudStore";
	
	public static final String DATASTORE_REGISTERED_SERVER_URL_NAME = "serverURL";
	public static final String DATASTORE_ADMIN_URL_NAME = "adminURL";
	public static final String DATASTORE_ROLE_NAME = "role";
	/**
	 * DATASTORE_BACKUP_FILE_NAME holds "backupName", the same text as BACKUP_NAME in the
	 * config-file fields.
	 */
	public static final String DATASTORE_BACKUP_FOLDER_NAME = "backupLoc";
	public static final String DATASTORE_BACKUP_FILE_NAME = "backupName";
	public static final String DATASTORE_INCLUDE_NOSQLDATA_NAME = "includeNoSQLData";
	public static final String DATASTORE_SPATIOTEMPORAL_DATA_NAME = "includeSpatioTempData";
	public static final String DATASTORE_JSON_KEY_NAME = "dataStore";
	public static final String DATASTORE_STAGING_FOLDER_NAME= "stagingDir";
	public static final String DATASTORE_ID = "id";
	public static final String DATASTORE_STORE_TYPES = "storeTypes";
	public static final String DATASTORE_ANCESTORS = "ancestors";
	public static final String DATASTORE_MODE = "mode";
	public static final String DATASTORE_RELATIONAL = "relational";
	public static final String DATASTORE_TILECACHE = "tileCache";
	public static final String DATASTORE_SPATIOTEMPORAL = "spatioTemporal";
	public static final String DATASTORE_OBJECTSTORE = "objectStore";
	public static final String DATASTORE_GRAPHSTORE = "graphStore";
	public static final String DATASTORE_DS_FEATURE = "dsFeature";
	public static final String DATASTORE_STORE_TYPE = "storeType";
	public static final String DATASTORE_MACHINES = "machines";
	public static final String DATASTORE_SNAPSHOT_NAME = "name";
	public static final String DATASTORE_SNAPSHOT_TYPE_NAME = "type";
	/**
	 * These two hold PascalCase words and the role constants below hold upper-case words, unlike
	 * the camelCase key names around them; string comparisons in Java are case-sensitive, so the
	 * exact case shown is what must match.
	 */
	public static final String DATASTORE_FULL_SNAPSHOT = "FullSnapshot";
	public static final String DATASTORE_INCREMENTAL_SNAPSHOT = "IncrementalSnapshot";
	public static final String DATASTORE_ROLE_PRIMARY = "PRIMARY";
	public static final String DATASTORE_ROLE_CLUSTER_MEMBER = "CLUSTER_MEMBER";
	public static final String COMPRESSION_MODE = "compressionMode";
	/**
	 * The two S3 credential type values; CREDENTIAL_TYPE_KEY, AZURE_CREDENTIALTYPE,
	 * CLOUD_STORE_CREDENTIAL_TYPE and PORTAL_BLOB_CREDENTIALTYPE all hold the same text
	 * "credentialType".
	 */
	public static final String S3_CREDENTIAL_TYPE_IAMROLE = "IAMRole";
	public static final String S3_CREDENTIAL_TYPE_ACCESSKEY = "accessKey";
	public static final String S3_ENCRYPTED = "S3_ENCRYPTED";
	public static final String CREDENTIAL_TYPE_KEY = "credentialType";
	public static final String AWS_ACCESS_KEY_ID = "accessKeyId";
	public static final String AWS_SECRET_KEY = "secretAccessKey";
	public static final String AWS_REGION = "region";
	public static final String AWS_ENDPOINT = "endpoint";
	public static final String BUCKET_NAME = "bucketName";
	public static final String REGIONS_FILE = "regionsFile";
	
	/**
	 * PascalCase segment names of an Azure Storage connection string, which joins name=value pairs
	 * with semicolons, e.g.
	 * "DefaultEndpointsProtocol=https;AccountName=acct;AccountKey=...;EndpointSuffix=core.windows.net",
	 * where core.windows.net is AZURE_DEFAULT_DNS.
	 */
	public static final String AZURE_ACCOUNT_KEY_NAME = "AccountKey";
	public static final String AZURE_ACCOUNT_NAME_NAME = "AccountName";
	public static final String AZURE_DEFAULT_DNS = "core.windows.net";
	public static final String AZURE_ENDPOINT_SUFFIX_NAME = "EndpointSuffix";
	public static final String AZURE_BLOB_ENDPOINT_NAME = "BlobEndpoint";
	public static final String AZURE_DEFAULT_ENDPOINTS_PROTOCOL_NAME = "DefaultEndpointsProtocol";
	
	/**
	 * The camelCase forms of the same account fields, distinct from the PascalCase
	 * connection-string names above; the two sets differ only in the case of the first letter, so
	 * they are not interchangeable in case-sensitive lookups.
	 */
	public static final String AZURE_ACCOUNT_KEY = "accountKey";
	public static final String AZURE_ACCOUNT_NAME = "accountName";
	public static final String AZURE_ACCOUNT_ENDPOINT = "accountEndpoint";
	public static final String AZURE_CONTAINER_NAME = "container";
	public static final String AZURE_BLOB_ENDPOINT = "blobEndpoint";
	
	public static final String AZURE_CLIENT_ID = "clientId";
	public static final String AZURE_TENANT_ID = "tenantId";
	public static final String AZURE_MANAGED_IDENTITY_CLIENT_ID = "managedIdentityClientId";
	public static final String AZURE_CLIENT_SECRET = "clientSecret";
	public static final String AZURE_CREDENTIALTYPE = "credentialType";
	public static final String AZURE_SAS_TOKEN = "sasToken";
	public static final String AZURE_AUTHORITY_HOST = "authorityHost";
	
	/**
	 * These constants break the upper-case naming used elsewhere; each value equals its name
	 * exactly.
	 */
	public static final String WebAuthSchemeType = "WebAuthSchemeType";
	public static final String WebAuthUsername = "WebAuthUsername";
	public static final String WebAuthPassword = "WebAuthPassword";
	public static final String WebAuthDomain = "WebAuthDomain";
	public static final String WebAuthCertificateFilePath = "WebAuthCertificateFilePath";
	public static final String WebAuthCertPassword = "WebAuthCertPassword";
	/**
	 * "adminUrl" here ends in lower-case "rl", unlike the "adminURL" used by the other admin-URL
	 * keys, so a JSON lookup with one spelling does not find a field written with the other.
	 */
	public static final String CLOUD_STORE_ADMIN_URL = "adminUrl";
	public static final String CLOUD_STORE_BACKUP_BUCKET = "backupBucket";
	public static final String CLOUD_STORE_BACKUP_S3_REGION = "backupS3Region";
	public static final String CLOUD_STORE_BACKUP_BLOB_CONNECTION = "backupBlobConnectionJSON";
	public static final String CLOUD_STORE_BACKUP_BLOB_URL = "backupBlobUrl";
	public static final String CLOUD_STORE_BACKUP_BLOB_CONTAINER = "backupBlobContainer";
	public static final String CLOUD_STORE_BACKUP_ACCESS_KEY_ID = "backupAccessKeyId";
	public static final String CLOUD_STORE_BACKUP_SECRET_ACCESS_KEY = "backupSecretAccessKey";
	public static final String CLOUD_STORE_INCLUDE_OBJECT_STORE_DATA = "includeObjectStoreData";
	public static final String CLOUD_STORE_PROVIDER = "provider";
	public static final String CLOUD_STORE_CREDENTIAL_TYPE = "credentialType";
	public static final String CLOUD_STORE_FOR_SERVICE_DIRECTORY = "forServiceDirectory";
	
	/**
	 * LOCATION_CONFIG_CLOUD_STORE holds "cloudStore", the same text as SERVER_CLOUD_STORE_NAME,
	 * and LOCATION_CONFIG_OBJECT_STORE matches DATASTORE_OBJECTSTORE.
	 */
	public static final String LOCATION_CONFIG_TYPE = "type";
	public static final String LOCATION_CONFIG_PROVIDER = "provider";
	public static final String LOCATION_CONFIG_FILE_STORE = "fileStore";
	public static final String LOCATION_CONFIG_CLOUD_STORE = "cloudStore";
	public static final String LOCATION_CONFIG_FILE_STORE_DEFAULT = "isDefault";
	public static final String LOCATION_CONFIG_OBJECT_STORE = "objectStore";
	
	public static final String DATA_STORE_STAGING = "staging";
	public static final String DATA_STORE_LOCATION = "location";
	public static final String DATA_STORE_LOCATION_CONFIG = "locationConfig";
	
	/**
	 * A primitive compile-time constant, so like the strings its value is copied into each class
	 * that reads it at compile time.
	 */
	public static final int NUM_THREADS = 8;	
	
	/**
	 * Starts as a length-5 array whose entries are all null; until setComponents runs,
	 * getComponents returns that array with every entry null.
	 */
	private static BaseComponent[] components = new BaseComponent[5];
	
	/**
	 * Stores the caller's array reference itself, replacing the previous one; later changes the
	 * caller makes to its array are seen through getComponents, and passing null makes
	 * getComponents return null. Nothing here synchronizes the field.
	 */
	public static void setComponents(BaseComponent[] components) {
		WebGISConstants.components = components;
	}
	
	/**
	 * Returns the stored array itself, so writing to an element of the result changes what every
	 * other caller of this method sees.
	 */
	public static BaseComponent[] getComponents() {
		return components;
	}
	
	/**
	 * Private so no other class can call it, and throwing AssertionError also stops creation by
	 * reflection, where the error arrives wrapped in an InvocationTargetException.
	 */
	private WebGISConstants() {
		throw new AssertionError();		
	}	
	
}
