/*
 * Parses a "code$KEY" string into a numeric log code and a resource-bundle key, and formats the
 * localized message for that key with the given parameters.
 */
package com.esri.discovery;

import com.esri.rf.util.RUtil;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Message code parsed from a "code$KEY" message string.
 */
public class DiscoveryMessageCode {
  
  private static ResourceBundle messageBundle = ResourceBundle.getBundle("resources.messages");
  
  private String messageKey;
  private int logCode;
  private String params[];
  private String message;

  /**
   * For example, "9014$ERROR_GETTING_FOLDERS" gives code 9014 and key ERROR_GETTING_FOLDERS. A
   * missing or leading $, or a non-numeric code, falls back to 9000 and INTERNAL_SERVER_ERROR.
   */
  public DiscoveryMessageCode(String message, String params[]) {
    
    // Define defaults
    boolean isLogSet = false;
    this.params = params;
    
    // Message Key
    if (!RUtil.isEmptyString(message)) {
      int dollarIndex = message.indexOf("$");
      if (dollarIndex > 0) {
        try {
          logCode = Integer.parseInt(message.substring(0, dollarIndex));
          messageKey = message.substring(dollarIndex + 1);
          isLogSet = true;
        } catch (Exception ex) {
          // continue
        }
      }
    }
    
    // Set defaults
    if (!isLogSet) {
      logCode = 9000;
      messageKey = "INTERNAL_SERVER_ERROR";
    }
  }
  
  public int value() {
    return logCode;
  }
  
  public String toString() {
    return messageKey;
  }

  public String message() {
    // Formats once and caches the text; a key absent from the bundle throws
    // MissingResourceException.
    if (message == null) {
      String pattern = messageBundle.getString(messageKey);
      message = MessageFormat.format(pattern, (Object[]) params);
    }
    return message;
  } 
}
