/*
 * Each constant holds one English MessageFormat pattern, and getMessage fills its numbered
 * placeholders with the arguments in order, so {0} takes the first argument and {1} the second.
 * Constants without placeholders print the same text whatever arguments are passed.
 */
package com.esri.arcgis.webgis;

import java.text.MessageFormat;

/**
 * The tool's messages; {0}, {1}... take the arguments of getMessage.
 */
public enum Messages {
    START_APPLICATION("WebGIS disaster recovery tool started."),
    STOP_APPLICATION("WebGIS disaster recovery tool stopped."),
    EXIT_APPLICATION("The WebGIS disaster recovery tool exits with an error."),
    FINISH_SUCCESS_APPLICATION("The operation finished successfully."),
    INVALID_PARAMETER("Invalid or missing parameters."),
    VARIABLE_NOT_SET("The environment variable {0} is not set."),
    CREATE_DR_REQUEST_FAIL("Could not create the disaster recovery request: no portal or server component."),
    URL_EMPTY("The URL of {0} is empty."),
    TOKEN_EMPTY("Could not get a token from {0}."),
    GENERATE_TOKEN_FAIL("Failed to generate a token: {0}"),
    COMPONENT_TOKEN_EMPTY("Could not get a token from the {0}."),
    /**
     * Takes the component name first and its URL second.
     */
    NOT_RUN("{0} at {1} is not running or cannot be reached."),
    NO_RESPONSE("No response from {0}."),
    REQUEST_RESPONSE("Response of {0}: {1}"),
    BACKUP_SUCCESS("Backup of {0} {1} succeeded: {2}"),
    BACKUP_SUCCESS_WITH_WARNING("Backup of {0} {1} succeeded with warnings: {2}"),
    BACKUP_FAIL("Backup of {0} {1} failed."),
    RESTORE_SUCCESS("Restore of {0} {1} from {2} succeeded."),
    RESTORE_FAIL("Restore of {0} {1} from {2} failed."),
    BACKUP_FILE_NOT_ACCESS("The backup of {0} at {1} cannot be accessed."),
    /**
     * MessageFormat formats a number argument by the default locale, so 1500 prints as "1,500"
     * under an English locale.
     */
    IMPORT_SITE_TOKEN_EXPIRED("The token expired during the restore, which took {0} minutes. Set TOKEN_EXPIRATION_MINUTES to a larger value."),
    PORTAL_BACKUP_S3_SETTING_EMPTY("The portal backup S3 setting {0} is empty."),
    PORTAL_BACKUP_AZURE_BLOB_SETTING_EMPTY("The portal backup Azure Blob setting {0} is empty."),
    EMPTY_PARAMETER("The parameter {0} is empty."),
    FOLDER_EMPTY("The folder path is empty."),
    FOLDER_NOT_EXISTS("The folder {0} does not exist."),
    NOT_FOLDER("{0} is not a folder."),
    FOLDER_HAS_NO_WRITE_ACCESS("No write access to the folder {0}."),
    FILESYSTEM_NO_WRITE_PERMISSION("No write permission on {0}."),
    FILE_EMPTY("The file path is empty."),
    FILE_NOT_EXISTS("The file {0} does not exist."),
    FILE_NOT_EXISTS_MSG("The file {0} does not exist: {1}"),
    NOT_FILE("{0} is not a file."),
    ZIP_BACKUP_FILE("Packaging the backup..."),
    UNZIP_BACKUP_FILE("Unpacking the backup {0}..."),
    /**
     * The two arguments are joined with no space between them, and the same holds for the
     * unpacking message.
     */
    ZIP_TIME_TAKEN("Packaging took {0}{1}."),
    UNZIP_TIME_TAKEN("Unpacking took {0}{1}."),
    BACKUP_FILE_CREATE_SUCCESS("Backup package created: {0}"),
    NO_BACKUP_RESTORE_MODE("No backup or restore mode is given for {0}."),
    INVALID_BACKUP_FILE("The backup {0} is not valid: {1}"),
    FULL_BACKUP_REQUIRED("A full backup of {0} is required before an incremental one."),
    FULL_RESTORE_REQUIRED("A full restore of {0} is required before an incremental one."),
    INVALID_BASE_TIMESTAMP("The base backup of {0} ({1}) does not match the live site ({2})."),
    SERVER_VALIDATION_FAIL("Validation failed: {0}"),
    VALIDATE_PARAM_FAIL("Validation of {0} failed: {1} {2}"),
    /**
     * Joins three arguments with nothing between them, so any spacing has to come from the
     * arguments.
     */
    WEBGIS_INFO_MESSAGE("{0}{1}{2}"),
    FAIL_GET_INFO("Could not get the {0} of the {1} configuration."),
    FAIL_GET_COMPONENT_INFO("Could not get the information of the {0}."),
    BACKUP_DATASTORE_NO_ANCESTORS("The {0} backup {1} has no ancestors."),
    DATASTORE_BACKUP_NOT_MATCH("The {0} {1} backup {2} does not match the live backup {3}."),
    NO_ALIVE_PRIAMRY_DATASTORE_URL("No primary data store machine of {0} is alive."),
    INVALID_URL("Invalid URL: {0}"),
    INVALID_URL_PORT("Invalid port in URL {0}: {1}"),
    OBJECT_STORE_CLIENT_LOG_PLACEHOLDER("Object store client: {0}");

    private final String pattern;

    Messages(String pattern) {
        this.pattern = pattern;
    }

    public String getMessage(Object... args) {
        // MessageFormat treats an apostrophe as a quote mark, so each one is doubled first to stay
        // literal; otherwise "can't {0}" would print "cant {0}" unfilled. A missing argument
        // leaves its "{n}" in the text, and extra arguments are ignored.
        return MessageFormat.format(pattern.replace("'", "''"), args);
    }
}
