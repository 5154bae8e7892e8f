package com.esri.arcgis.turing.tools;

import java.text.MessageFormat;

/**
 * Messages of the notebook server tools: only the keys PropertyUtil uses (the 008 helper's fuller
 * version replaces this one at merge).
 */
public enum Messages {
    FILE_NOT_EXISTS("The file {0} does not exist."),
    EMPTY_PARAMETER("The parameter {0} is empty."),
    PROPERTY_NOT_FOUND("The property {0} is not in {1}."),
    GET_PROPERTY_FAIL("Could not read the property {0} from {1}: "),
    EMPTY_PROPERTY_VALUE("The property {0} is empty."),
    CONFIG_UNABLE_TO_ENCRYPT_PASSWD("Could not encrypt {0} ({1}): "),
    CONFIG_UNABLE_TO_DECRYPT_PASSWD("Could not decrypt {0} ({1}): ");

    private final String pattern;

    Messages(String pattern) {
        this.pattern = pattern;
    }

    public String getMessage(Object... args) {
        return MessageFormat.format(pattern, args);
    }
}
