/*
 * Enum of message keys whose text lives in the com.esri.arcgis.turing.tools.messages resource
 * bundle, looked up by constant name. The bundle is loaded once when the enum class initializes,
 * using the default locale. getMessage fills placeholders such as {0} through MessageFormat when
 * arguments are given.
 */
package com.esri.arcgis.turing.tools;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public enum Messages {
    // General messages
    PARSE_COMMAND_FAIL, START_APPLICATION,
    STOP_APPLICATION, FINISH_SUCCESS_APPLICATION,
    INVALID_PARAMETER, EXIT_APPLICATION,
    FILE_NOT_EXISTS, EMPTY_PARAMETER,
    PROPERTY_NOT_FOUND, GET_PROPERTY_FAIL,
    EMPTY_PROPERTY_VALUE, CONFIG_UNABLE_TO_ENCRYPT_PASSWD,
    CONFIG_UNABLE_TO_DECRYPT_PASSWD, FILE_EMPTY,
    NOT_FILE, NO_RESPONSE, NOT_RUN, CHECK_SITE_INITIALIZE,

    // Create site messages
    SITE_NOT_INITIALIZED, CREATE_SITE_FAILURE, CREATE_SITE_SUCCESS,

    // Config site messages
    CHECK_SITE_CONFIG, SITE_HAS_CONFIGED, SITE_NOT_CONFIGED,
    CONFIG_SITE, VALIDATE_SITE, VALIDATE_SITE_FAIL,
    REQUIRED_OPTION_MISSING, CONFIG_SITE_REQUIRED,

    // Upgrade site messages
    UPGRADE_SITE, UPGRADE_SITE_REQUIRED,
    UPGRADE_SITE_FAILURE, UPGRADE_SITE_SUCCESS, NO_ARGUMENT_REQUIRED,
    INVALID_EMAIL, INVALID_INDEX, NO_PORTAL_MANANGER_URL,

    // Validate parameters
    NOT_NUMBER, VALIDATE_PARAMS_FAIL, VALIDATE_PARAMS,

    // Create Site license messages
    LICENSE_FILE_EMPTY, USER_LICENSE_TYPE_ID_EMPTY,
    LICENSE_UNRECOGNIZED_USER_TYPE_ID, LICENSE_USER_TYPE_NO_LEVEL2,

    // get access to site argument messages
    LIST_ADMIN_USER_TYPES, NO_ADMIN_USER_TYPES, ACCESS_SERVER_ADMIN,
    GENERATE_TOKEN_ERROR, CONTAIN_INVALID_CHARACTERS, JOBID_NOT_FOUND,
    SERVER_NOT_LICENSED_WIN, SERVER_NOT_LICENSED_WIN_8,
    SERVER_NOT_LICENSED_LINUX, ADD_USR_TO_DOCKER_GRP, RUNNING_DIAGNOSTIC_TEST,
    DOCKER_VRSN_17_HIGHER, FAILED_TO_PULL_DOCKER_IMAGE,
    SUCCESSFULLY_PULLED_DOCKER_IMAGES, CHECK_DOCKER_INSTALLED_AND_RUNNING,
    SUCCESSFULLY_LOADED_DOCKER_IMAGE, FAILED_TO_LOAD_DOCKER_IMAGE,
    CHECK_DOCKER_INSTALLED, CHECKING_DOCKER_HEALTH,
    PULLING_DOCKER_IMAGE, SUCCESSFULLY_PULLED_DOCKER_IMAGE,
    STARTING_TO_PULL_DOCKER_IMAGE, ATTEMPTING_TO_PULL_DOCKER_IMAGE,
    FILE_DOESNT_EXIST, LOADING_DOCKER_IMAGE,

    SUCCESSFULLY_UPDATED_NOTEBOOK_RUNTIME,
    JOIN_SITE_FAILURE, JOIN_SITE_SUCCESS, JOINING_SITE_WITH_CONFIG_STORE, JOINING_SITE_WITH_URL,
    PATH_CANNOT_BE_UNC, STARTING_UPGRADE_SITE, UPGRADING_SITE_WITH_URL;

    /**
     * If the bundle cannot be found, class initialization fails with MissingResourceException, and
     * then no constant can be used.
     */
    private static ResourceBundle resourceBundle =
            ResourceBundle.getBundle("com.esri.arcgis.turing.tools.messages");

    /**
     * Returns the raw pattern with no formatting; a constant whose name is absent from the bundle
     * makes getString throw MissingResourceException.
     */
    public String message() {
        return resourceBundle.getString(this.toString());
    }

    public String getMessage(Object... args) {
        String pattern = resourceBundle.getString(this.toString());
        // With no arguments the pattern is returned untouched. With arguments MessageFormat
        // applies its own rules: 'Done {0}' with "x" gives 'Done x', and a single apostrophe opens
        // a quoted literal section.
        return args.length == 0 ? pattern : MessageFormat.format(pattern, args);
    }
}
