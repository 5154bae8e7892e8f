package com.esri.arcgis.turing.tools;

import com.esri.arcgis.carbon.admin.util.ServerIPUtil;
import com.esri.arcgis.carbon.common.StringUtil;
import com.esri.arcgis.turing.admin.util.TuringHTTPUtil;
import com.esri.arcgis.turing.tools.util.Util;
import com.esri.arcgis.turing.tools.util.ValidationUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is the upgradesite tool which will upgrade the ArcGIS Notebook
 * Server site.
 */
public class UpgradeSiteUtility {

  private static final String TOOL_NAME = "upgradesite";
  private static final String SITE_NAME = "ArcGIS Notebook Server";
  private static final String SERVER_ADMIN_URL = "/admin";
  private static final String SERVER_UPGRADE_URL = "/upgrade";

  private static final String MESSAGES = "messages";
  private static final String ERROR = "error";

  // This Option instance represents command-line options.
  private static final Options OPTIONS = getOptions();
  // Below is the description of the upgradesite tool.
  private static String DESCRIPTION = getDescription();
  // Below is the command that specifies the upgradesite tool.
  private static String COMMAND = getCommand();

  private static final Logger LOGGER = Logger.getLogger(UpgradeSiteUtility.class.getName());

  /**
   * Builds the command-line options which support about the upgradesite
   * tool.
   */
  private static Options getOptions() {
    Options options = new Options();

    // The group makes exactly one of -s and -h required and the two mutually exclusive. Any other
    // argument list fails parsing, and parseCommandLine then returns null.
    Option silentOpt = Option.builder("s").
        longOpt("silent").
        hasArg(false).
        desc("Upgrade the ArcGIS Notebook Server silently.").
        build();

    Option helpOpt = Option.builder("h").
        longOpt("help").
        hasArg(false).
        desc("Display this tool help message and exit.").
        build();

    OptionGroup silentOrHelpGroup = new OptionGroup();
    silentOrHelpGroup.addOption(silentOpt);
    silentOrHelpGroup.addOption(helpOpt);
    silentOrHelpGroup.setRequired(true);
    options.addOptionGroup(silentOrHelpGroup);

    return options;
  }

  /**
   * Returns the description of the upgradesite tool.
   */
  private static String getDescription() {
    return "The upgradesite utility allows you upgrade an existing ArcGIS Notebook Server site after the software has been updated.\n";
  }

  /**
   * Returns the command used of the upgradesite tool.
   */
  private static String getCommand() {
    return String.format("upgradesite [-s]");
  }

  /**
   * Parses the given command line arguments, based on the
   * specified options and parser.
   *
   * @param options the specified Options
   * @param args the command line arguments
   * @return the parsed command line, or null if parsing failed.
   */
  public static CommandLine parseCommandLine(Options options, String[] args) {

    CommandLine line = null;

    CommandLineParser parser = new DefaultParser();

    try {
      // Parse the command line arguments.
      line = parser.parse(options, args);
    } catch (ParseException e) {
      // Error occurred in the parsing of the command line arguments.
      System.out.println(Messages.PARSE_COMMAND_FAIL.getMessage(e.getLocalizedMessage()));
      System.out.println();
    }
    return line;
  }

  /**
   * Gets the parameters from the given command line.
   *
   * @param args command line arguments
   * @return "ok" if the silent option is given, otherwise null.
   */
  private static String getParamFromCommandLine(String[] args) throws Exception {
    String okToProceed = null;

    CommandLine line = Util.parseCommandLine(OPTIONS, args);
    if (line == null) {
      Util.invalidParam(TOOL_NAME, DESCRIPTION, COMMAND, "", OPTIONS, "");
    }

    if (line.hasOption("h") || args.length == 0) {
      LOGGER.finest(Messages.PARSE_COMMAND_FAIL.getMessage("The Command line is null."));
      Util.printUsage(DESCRIPTION, COMMAND, "", OPTIONS, "");
      return null;
    }

    if (line.hasOption("s"))
      okToProceed = "ok";

    return okToProceed;
  }

  /**
   * Gets ArcGIS Server Site's admin url.
   *
   * @return ArcGIS Server Site's admin url.
   */
  private static String getAdminUrl() {
    String hostname = StringUtil.normalize(
        ServerIPUtil.getFQLocalHost(), StringUtil.LOWER);

    URIBuilder uri = new URIBuilder().setScheme("https").setHost(hostname).
        setPort(Integer.parseInt(
            ServerIPUtil.getProductHTTPSPort())).
        setPath("/arcgis/admin");
    return uri.toString();
  }

  /**
   * Checks whether the site has been configured.
   *
   * @return true is the site has been configured.
   */
  private static boolean isSiteConfigured() throws Exception {
    String adminUrl = getAdminUrl();
    JSONObject response = Util.getJSONResponse(adminUrl);
    if (response.has(ERROR)) {
      if (response.getJSONObject(ERROR).optInt("code") == 499) {
        return true;
      }
    }
    return false;
  }

  /**
   * Prints the admin url.
   */
  private static void printURLs(JSONObject response) throws Exception {

    System.out.println(Messages.ACCESS_SERVER_ADMIN.getMessage(getAdminUrl()));
    System.out.println();
  }

  /**
   * Upgrades the site with the given command information.
   *
   * @param localAdminUrl the admin url of the local site
   */
  private static void upgradeSite(String localAdminUrl) throws Exception {

    // Creates the URL which is used to upgrade a local machine site.
    String localMachineSiteUrl = localAdminUrl + SERVER_UPGRADE_URL;

    JSONObject json = Util.getJSONResponse(localMachineSiteUrl);
    if (json == null) {
      throw new RuntimeException(Messages.NO_RESPONSE.getMessage(localMachineSiteUrl));
    }

    Map<String, String> parameters = new HashMap<>();
    String adminURL = localAdminUrl;
    // getAdminUrl already ends with "/arcgis/admin", so this suffix is only appended for other
    // inputs.
    if (!adminURL.endsWith("/arcgis/admin"))
      adminURL += "/arcgis/admin";

    LOGGER.log(Level.INFO, Messages.UPGRADING_SITE_WITH_URL.getMessage(adminURL));
    // Upgrade request parameters
    parameters.put("adminURL", adminURL);
    parameters.put("f", "json");

    JSONObject response = TuringHTTPUtil.postPropsToURL(
            localMachineSiteUrl, parameters, null);
    if (response == null) {
      throw new RuntimeException(Messages.NO_RESPONSE.getMessage(localMachineSiteUrl));
    }
    if (response.has(MESSAGES)) {
      JSONArray messages = response.optJSONArray(MESSAGES);
      // Only the first message is printed.
      System.out.println(messages.getString(0));
      System.out.println();
    }

    // When validation fails, no success output is printed and an exception is thrown.
    if (ValidationUtil.isUpgradeSiteSuccess(response, SITE_NAME)) {
      printURLs(response);
      LOGGER.info(Messages.FINISH_SUCCESS_APPLICATION.getMessage(TOOL_NAME));
      System.out.println(Messages.FINISH_SUCCESS_APPLICATION.getMessage(TOOL_NAME));
      System.out.println();
    } else {
      throw new RuntimeException("The upgrade of " + SITE_NAME + " did not succeed.");
    }
  }

  /**
   * The launch method that starts the upgradesite tool from the command-line.
   */
  public static void main(String[] args) throws Exception {
    try {
      if (args.length == 0) {
        Util.printUsage(DESCRIPTION, COMMAND, "", OPTIONS, "");
        return;
      }

      CommandLine commandLine = parseCommandLine(OPTIONS, args);
      if (commandLine == null) {
        Util.invalidParam(TOOL_NAME, DESCRIPTION, COMMAND, "", OPTIONS, "");
        return;
      }

      if (commandLine.hasOption("h") || args.length == 0) {
        LOGGER.finest(Messages.PARSE_COMMAND_FAIL.getMessage("The Command line is null."));
        Util.printUsage(DESCRIPTION, COMMAND, "", OPTIONS, "");
        return;
      }

      String adminUrl = getAdminUrl();
      if (isSiteConfigured()) {
        JSONObject response = Util.getJSONResponse(adminUrl);
        LOGGER.finest("The response for the request " + adminUrl + ": " + response.toString());
        System.out.println(Messages.SITE_HAS_CONFIGED.getMessage(SITE_NAME));
        System.out.println();
        printURLs(response);
        return;
      }

      // Checks whether the silent option is given on the command line.
      String okToProceed = getParamFromCommandLine(args);

      // If the command line option is to print out the usage, exit the application.
      if (okToProceed == null) {
        return;
      }

      LOGGER.info(Messages.START_APPLICATION.getMessage(TOOL_NAME));
      Util.printStartApp(TOOL_NAME);

      upgradeSite(adminUrl);

      System.out.println(Messages.STOP_APPLICATION.getMessage(TOOL_NAME));

    } catch (Exception e) {
      LOGGER.log(Level.SEVERE, Messages.EXIT_APPLICATION.getMessage(TOOL_NAME), e);
      System.out.println(e.getLocalizedMessage());
      System.out.println();
      System.out.println(Messages.EXIT_APPLICATION.getMessage(TOOL_NAME));
      System.exit(1);
    }
  }
}
