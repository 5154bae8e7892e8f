/*
 * Loads one properties resource when the class is first initialized and serves its values by key
 * through get. The static initializer opens the stream with FileUtil relative to this class, loads
 * it into a shared Properties table, and closes the stream whether or not loading succeeded. Any
 * failure is rethrown unchecked, including a resource that cannot be found, so the class cannot be
 * initialized without the file. The public constants are the key strings callers pass to get. get
 * rejects any key absent from the loaded file instead of returning null.
 */
package com.esri.arcgis.turing.admin;

import com.esri.arcgis.carbon.admin.AdminLogCode;
import com.esri.arcgis.carbon.common.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * <p>
 * Title: TuringAdminProperties
 * </p>
 * Description:
 * <p>
 * This class contains the key names used in Turing-Admin jar and corresponding values from a
 * property file turing.properties
 * </p>
 */

public class TuringAdminProperties {

  /**
   * Resource name handed to FileUtil together with this class; it also fills the not-found error
   * message.
   */
  public static final String ADMIN_PROP_FILE = "turing.properties";

  /**
   * The value of each key constant is identical to its Java name, so the property file must use
   * these exact strings as keys.
   */
  public static final String MAX_CONTAINERS_PER_NODE = "MAX_CONTAINERS_PER_NODE";
  public static final String CONTAINER_START_PORT = "CONTAINER_START_PORT";
  public static final String CONTAINER_STOP_PORT = "CONTAINER_STOP_PORT";
  public static final String NOTEBOOK_CONTEXT = "NOTEBOOK_CONTEXT";
  public static final String DEFAULT_DOCKER_IMAGE = "DEFAULT_DOCKER_IMAGE";
  public static final String DEFAULT_ADVANCED_DOCKER_IMAGE = "DEFAULT_ADVANCED_DOCKER_IMAGE";
  public static final String DEFAULT_DOCKER_RAM_MB = "DEFAULT_DOCKER_RAM_MB";
  public static final String DEFAULT_DOCKER_CPU_SHARES = "DEFAULT_DOCKER_CPU_SHARES";
  public static final String DEFAULT_WEBSOCKET_MAX_PACKET_SIZE_MB = "DEFAULT_WEBSOCKET_MAX_PACKET_SIZE_MB";
  public static final String DEFAULT_JUPYTER_NOTEBOOK_START_PORT = "DEFAULT_JUPYTER_NOTEBOOK_START_PORT";
  public static final String CONTAINER_COPY_LOCATION_ROOT = "CONTAINER_COPY_LOCATION_ROOT";
  public static final String CONTAINER_MOUNT_POINT = "CONTAINER_MOUNT_POINT";
  public static final String JUPYTER_NOTEBOOK_ENTRY_POINT = "JUPYTER_NOTEBOOK_ENTRY_POINT";
  public static final String JUPYTER_NOTEBOOK_BASE_URL_PARAMETER = "JUPYTER_NOTEBOOK_BASE_URL_PARAMETER";
  public static final String JUPYTER_NOTEBOOK_TOKEN_PARAMETER = "JUPYTER_NOTEBOOK_TOKEN_PARAMETER";
  public static final String JUPYTER_NOTEBOOK_START_DIR = "JUPYTER_NOTEBOOK_START_DIR";
  public static final String JUPYTER_NOTEBOOK_LOG_LEVEL = "JUPYTER_NOTEBOOK_LOG_LEVEL";
  public static final String JUPYTER_NOTEBOOK_CERTFILE = "JUPYTER_NOTEBOOK_CERTFILE";
  public static final String JUPYTER_NOTEBOOK_KEYFILE = "JUPYTER_NOTEBOOK_KEYFILE";
  public static final String JUPYTER_NOTEBOOK_ACTIVITY_TIMEOUT = "JUPYTER_NOTEBOOK_ACTIVITY_TIMEOUT";
  public static final String JUPYTER_KERNEL_ACTIVITY_TIMEOUT = "JUPYTER_KERNEL_ACTIVITY_TIMEOUT";
  public static final String DOCKER_CONNECTION_PORT = "DOCKER_CONNECTION_PORT";
  public static final String DOCKER_CONNECTION_HOST = "DOCKER_CONNECTION_HOST";
  public static final String DOCKER_DEFAULT_UNIX_ENDPOINT = "DOCKER_DEFAULT_UNIX_ENDPOINT";
  public static final String DEFAULT_JUPYTER_NEW_NOTEBOOK = "DEFAULT_JUPYTER_NEW_NOTEBOOK";
  public static final String NOTEBOOK_SESSION_IDLE_THRESHOLD = "NOTEBOOK_SESSION_IDLE_THRESHOLD";
  public static final String CONTAINER_IDLE_THRESHOLD = "CONTAINER_IDLE_THRESHOLD";
  public static final String USER_DATA_MOUNT_LOCATION = "USER_DATA_MOUNT_LOCATION";
  public static final String JUPYTER_TORNADO_SETTINGS = "JUPYTER_TORNADO_SETTINGS";
  public static final String JUPYTER_APP_CONFIG_FILE = "JUPYTER_APP_CONFIG_FILE";
  public static final String DEAFULT_JUPYTER_CONFIG_FILE = "DEAFULT_JUPYTER_CONFIG_FILE";
  public static final String UNTITLED_NOTEBOOK_NAME_BASE = "UNTITLED_NOTEBOOK_NAME_BASE";
  public static final String CONTAINER_SAMPLES_DATA_MOUNT_PATH = "CONTAINER_SAMPLES_DATA_MOUNT_PATH";
  public static final String WAIT_FOR_ATTEMPTS_FOR_TORNADO_STARTUP = "WAIT_FOR_ATTEMPTS_FOR_TORNADO_STARTUP";
  public static final String CURRENT_VERSION = "CURRENT_VERSION";
  public static final String CURRENT_MAJOR_LICENSE_VERSION = "CURRENT_MAJOR_LICENSE_VERSION";
  public static final String LICENSE_VERSION_NUMBER = "LICENSE_VERSION_NUMBER";
  public static final String PERFORM_LICENSE_CHECK = "PERFORM_LICENSE_CHECK";
  public static final String NOTEBOOK_STD_LIC = "NOTEBOOK_STD_LIC";
  public static final String NOTEBOOK_ADV_LIC = "NOTEBOOK_ADV_LIC";
  public static final String LICENSE_KEYCODE_FEATURE_NAME = "LICENSE_KEYCODE_FEATURE_NAME";
  public static final String LICENSE_KEYCODE_ADVFEATURE_NAME = "LICENSE_KEYCODE_ADVFEATURE_NAME";
  public static final String CONTAINER_USER_JUPYTER_CONFIG_DIR = "CONTAINER_USER_JUPYTER_CONFIG_DIR";
  public static final String LICENSE_KEYCODE_WINE_CONTAINER_LOCATION = "LICENSE_KEYCODE_WINE_CONTAINER_LOCATION";
  public static final String CONTAINER_SERVER_DIRS_MOUNT_PATH = "CONTAINER_SERVER_DIRS_MOUNT_PATH";
  public static final String CONTAINER_SSL_CACERT_FILE = "CONTAINER_SSL_CACERT_FILE";
  public static final String NB_AUTH_FILE = "NB_AUTH_FILE";
  public static final String NB_AUTH_FILE_TOKEN_EXPIRATION_MINS = "NB_AUTH_FILE_TOKEN_EXPIRATION_MINS";
  public static final String NOTEBOOK_107_STANDARD_RUNTIME_ID = "NOTEBOOK_107_STANDARD_RUNTIME_ID";
  public static final String NOTEBOOK_107_ADVANCED_RUNTIME_ID = "NOTEBOOK_107_ADVANCED_RUNTIME_ID";
  public static final String NOTEBOOK_1071_STANDARD_RUNTIME_ID = "NOTEBOOK_1071_STANDARD_RUNTIME_ID";
  public static final String NOTEBOOK_1071_ADVANCED_RUNTIME_ID = "NOTEBOOK_1071_ADVANCED_RUNTIME_ID";
  public static final String CURRENT_NOTEBOOK_RUNTIME_VERSION = "CURRENT_NOTEBOOK_RUNTIME_VERSION";
  public static final String DISKSPACE_THRESHOLD_GB = "DISKSPACE_THRESHOLD_GB";
  public static final String MAX_EXECUTENB_CONTAINERS_PER_NODE = "MAX_EXECUTENB_CONTAINERS_PER_NODE";
  public static final String JSAPI_CDN = "JSAPI_CDN";
  public static final String NOTEBOOK_EXECUTION_ENTRY_POINT = "NOTEBOOK_EXECUTION_ENTRY_POINT";
  public static final String NOTEBOOK_EXECUTION_USER_TASKS_FOLDER = "NOTEBOOK_EXECUTION_USER_TASKS_FOLDER";
  public static final String NOTEBOOK_EXECUTION_PAPERMILL_SCRIPT = "NOTEBOOK_EXECUTION_PAPERMILL_SCRIPT";
  public static final String MAX_EXECUTE_NOTEBOOOK_TIME_MINUTES = "MAX_EXECUTE_NOTEBOOOK_TIME_MINUTES";
  public static final String STATISTICS_INTERVAL_MINS = "STATISTICS_INTERVAL_MINS";

  /**
   * Written once by the static initializer below and only read afterwards. It stays null if
   * loading fails, but then the class fails to initialize and get can never be reached.
   */
  private static Properties props = null;

  static {
    InputStream inStream = null;
    try {
      inStream = FileUtil.getFileResourceAsStream(TuringAdminProperties.class, ADMIN_PROP_FILE);
      // A null stream means the resource was not found. It is turned into an exception carrying
      // the ADMIN_PROP_FILE_NOT_FOUND message with the file name, so it takes the same path as
      // load errors.
      if (inStream == null) {
        throw new Exception(AdminLogCode.ADMIN_PROP_FILE_NOT_FOUND.params(ADMIN_PROP_FILE)
            .message());
      }
      props = new Properties();
      // load reads the whole stream. An IOException or a malformed escape sequence raised here is
      // also caught below.
      props.load(inStream);
    } catch (Exception ex) {
      // Rethrowing unchecked from a static initializer makes the JVM report
      // ExceptionInInitializerError on first use and NoClassDefFoundError on every later use of
      // the class.
      throw new RuntimeException(ex);
    } finally {
      // Runs on success and failure alike; the null check skips closing when the resource was
      // never opened.
      if (inStream != null) {
        try {
          inStream.close();
        } catch (IOException ignored) {
          // Nothing more can be done if closing fails.
        }
      }
    }

  }

  /**
   * Checks containsKey before getProperty so that a missing key throws with the
   * ADMIN_MISSING_KEY_PROP message naming the key instead of returning null. A key present with an
   * empty value, such as a line reading CONTAINER_START_PORT=, passes the check and returns an
   * empty string. A null propName makes containsKey throw NullPointerException.
   */
  public static String get(String propName) throws RuntimeException {
    if (!props.containsKey(propName)) {
      throw new RuntimeException(AdminLogCode.ADMIN_MISSING_KEY_PROP.params(propName).message());
    }
    return props.getProperty(propName);
  }

}
