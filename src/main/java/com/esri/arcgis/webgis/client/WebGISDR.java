/*
 * Turns command-line arguments into a config path and one request type (import, export or config),
 * then builds a disaster recovery service and runs that request on it. Option names, help texts,
 * usage lines and an environment variable name all come from the texts array, which the static
 * initializer fills by decoding stored strings when the class loads. Parsing problems print usage
 * or an invalid-usage message and return early. Parse errors and any exception while running are
 * printed, logged and end the process with exit status -1.
 */
package com.esri.arcgis.webgis.client;

import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.WebGISException;
import com.esri.arcgis.webgis.WebGISLogger;
import com.esri.arcgis.webgis.WebGISRequestType;
import com.esri.arcgis.webgis.service.WebGISDRService;
import com.esri.arcgis.webgis.service.impl.WebGISDRManager;

import java.io.File;
import java.util.logging.Level;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;

/**
 * The WebGISDR class runs
 * as a command line utility of the ArcGIS Web GIS
 * Disaster Recovery Tool.
 *
 */
public class WebGISDR {
  private static final String lookupKey;
  private static WebGISLogger logger = WebGISLogger.LOGGER;
  /**
   * Set from the one option that takes a value, and required before any request runs.
   */
  private static String configPath;
  private static String configFilePath;
  public static boolean runFlag;
  /**
   * main and printUsage read entries by fixed position, so the order of the stored strings must
   * not change.
   */
  private static final String texts[];

  static {
    lookupKey = decode("");
    String encoded[] = {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", ""
    };
    String decoded[] = new String[encoded.length];
    // Decoding keeps each string at its own index, so the same index in texts still points to it.
    for (int index = 0; index < encoded.length; index++) {
      decoded[index] = decode(encoded[index]);
    }
    texts = decoded;
  }

  /**
   * Decodes a string stored XOR-encoded in the class.
   */
  private static String decode(String encoded) {
    // Each character is XORed with a key picked by its position mod 5; for example, index 7 gives
    // 7 % 5 = 2 and key 16. Running the same XOR again restores the input.
    char chars[] = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 73;
          break;
        case 1:
          key = 74;
          break;
        case 2:
          key = 16;
          break;
        case 3:
          key = 68;
          break;
        default:
          key = 96;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * The main method is the entry point of the application.
   */
  public static void main(String args[]) {
    boolean success = false;
    WebGISRequestType requestType = null;
    Options options = new Options();
    // Only the first option takes an argument (true); the other four are plain flags.
    options.addOption("", texts[11], true, texts[4]);
    options.addOption("", texts[1], false, texts[5]);
    options.addOption("", texts[8], false, texts[13]);
    options.addOption("", texts[2], false, texts[14]);
    options.addOption("", texts[0], false, texts[15]);
    try {
      CommandLineParser parser = new GnuParser();
      CommandLine parsedArguments = parser.parse(options, args);
      if (parsedArguments.hasOption("")) configPath = parsedArguments.getOptionValue("");
      if (parsedArguments.hasOption("")) requestType = WebGISRequestType.IMPORT;
      // A second request flag, once one request type is already set, is rejected as invalid usage
      // rather than overriding the first.
      if (parsedArguments.hasOption("")) {
        if (requestType != null) {
          printInvalidUsage();
          return;
        } else requestType = WebGISRequestType.EXPORT;
      }
      if (parsedArguments.hasOption("")) {
        if (requestType != null) {
          printInvalidUsage();
          return;
        } else requestType = WebGISRequestType.CONFIG;
      }
      // Help, or no arguments at all, prints plain usage only when no request type was chosen;
      // combined with a request it counts as invalid.
      if (parsedArguments.hasOption("") || args.length == 0) {
        if (requestType == null) printUsage();
        else printInvalidUsage();
        return;
      }
      // A run needs at least two arguments, a config path and exactly one request type, so
      // requestType is non-null past this point.
      if (args.length < 2 || configPath == null || requestType == null) {
        printInvalidUsage();
        return;
      }
    } catch (ParseException exp) {
      // After printing and logging the parser's message, the process exits with -1 instead of
      // going on to the run phase.
      System.out.println(texts[10] + exp.getMessage());
      logger.log(Level.SEVERE, texts[12] + exp.getMessage());
      printInvalidUsage();
      System.exit(-1);
    }

    try {
      System.out.println(Messages.START_APPLICATION.getMessage());
      logger.log(Level.INFO, Messages.START_APPLICATION.getMessage());
      String webGisInstallDir = System.getenv(texts[6]);
      // An unset or empty variable throws here, so the catch below reports it and exits with -1.
      if (StringUtils.isEmpty(webGisInstallDir)) throw new WebGISException(Messages.VARIABLE_NOT_SET.getMessage(texts[7]));

      // Adding the separator when it is missing keeps the concatenation a path inside that
      // directory, e.g. dir becomes dir plus separator plus the file name.
      if (!webGisInstallDir.endsWith(File.separator)) webGisInstallDir += File.separator;
      configFilePath = webGisInstallDir + texts[9];

      WebGISDRService disasterRecoveryService = WebGISDRManager.getInstanceFromConfigFile(configPath, configFilePath, null, null);
      switch (requestType) {
        case IMPORT: {
          disasterRecoveryService.importWebGIS();
          break;
        }
        case EXPORT: {
          disasterRecoveryService.exportWebGIS();
          break;
        }
        case CONFIG: {
          disasterRecoveryService.getWebGISConfig().print(texts[3]);
          break;
        }
        default: {
          break;
        }

      }
      System.out.println(Messages.STOP_APPLICATION.getMessage());
      logger.log(Level.INFO, Messages.STOP_APPLICATION.getMessage());
      if (success) {
        System.out.println(Messages.FINISH_SUCCESS_APPLICATION.getMessage());
        logger.log(Level.INFO, Messages.FINISH_SUCCESS_APPLICATION.getMessage());
      }
    } catch (Exception exp) {
      // Any failure from service creation or the request ends up here, so the stop message is
      // skipped and the exit code is -1.
      logger.log(Level.SEVERE, exp.getLocalizedMessage());
      System.out.println(exp.getLocalizedMessage());
      System.out.println();
      System.out.println(Messages.EXIT_APPLICATION.getMessage());
      logger.log(Level.SEVERE, Messages.EXIT_APPLICATION.getMessage());
      System.exit(-1);
    }
    return;
  }

  private static void printUsage() {
    System.out.println();
    // Usage lines print in a fixed order of texts indexes, with blank lines separating groups.
    System.out.println(texts[23]);
    System.out.println(texts[16]);
    System.out.println(texts[24]);
    System.out.println(texts[25]);
    System.out.println(texts[17]);
    System.out.println();

    System.out.println(texts[21]);
    System.out.println(texts[22]);
    System.out.println();

    System.out.println(texts[18]);
    System.out.println();

    System.out.println(texts[20]);
    System.out.println();

    System.out.println(texts[26]);
    System.out.println();

    System.out.println(texts[19]);
    System.out.println();
  }

  private static void printInvalidUsage() {
    System.out.println();
    // Shows the invalid-parameter message first, then the full usage text.
    System.out.println(Messages.INVALID_PARAMETER.getMessage());
    printUsage();
  }
}
