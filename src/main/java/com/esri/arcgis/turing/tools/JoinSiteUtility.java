/*
 * Command-line tool that adds the local notebook server instance to an existing site. main parses
 * the arguments against the shared OPTIONS and asks the local admin endpoint whether this machine
 * already belongs to a site. If it does not, main builds a JoinServerSiteRequest from either a
 * configuration store connection file (-f) or a site URL with credentials (-s, -u, -p). joinSite
 * then either joins directly through TuringSiteManager with the parsed connection, or posts the
 * remote admin URL and credentials to the local joinSite endpoint. Any exception that reaches
 * main's catch is logged and printed, and the process exits with status 1.
 */
package com.esri.arcgis.turing.tools;

import com.esri.arcgis.carbon.admin.store.ConfigStoreConnection;
import com.esri.arcgis.carbon.common.FileUtil;
import com.esri.arcgis.carbon.common.IPUtil;
import com.esri.arcgis.carbon.common.StringUtil;
import com.esri.arcgis.turing.admin.TuringSiteManager;
import com.esri.arcgis.turing.admin.util.TuringHTTPUtil;
import com.esri.arcgis.turing.tools.createsite.JoinServerSiteRequest;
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

public class JoinSiteUtility {
    private static final String TOOL_NAME = "joinsite";
    private static final String SITE_NAME = "ArcGIS Notebook Server";
    private static final String SERVER_ADMIN_URL = "/admin";
    /**
     * Appended to the local admin URL from getAdminUrl to form the endpoint that the URL-based
     * join first queries and then posts to.
     */
    private static final String SERVER_JOINSITE_URL = "/joinSite";

    /**
     * JSON keys read from responses: the first entry under messages is printed after a join post,
     * and isSiteConfigured checks error for code 499.
     */
    private static final String MESSAGES = "messages";
    private static final String ERROR = "error";

    /**
     * One option set is shared by both parsers and by every usage printout, so a change here
     * changes validation and help text together.
     */
    private static final Options OPTIONS = getOptions();
    /**
     * Built once at class load and passed unchanged to every Util.printUsage and Util.invalidParam
     * call.
     */
    private static String DESCRIPTION = getDescription();
    private static String COMMAND = getCommand();

    private static final Logger LOGGER = Logger.getLogger(JoinSiteUtility.class.getName());

    /**
     * Defines -u and -p as free options and puts -f, -s and -h in one required OptionGroup.
     * Commons CLI therefore accepts at most one of those three per invocation and rejects a
     * command line with none of them. Whether -u and -p are present is checked later, in
     * buildJoinSiteRequestFromCommandLine.
     */
    private static Options getOptions() {
        Options options = new Options();
        Option usernameOpt = Option.builder("u")
                .longOpt("username")
                .hasArg(true)
                .desc("Username for primary site administrator. Username cannot contain these characters: \\/:*?|<>\"")
                .argName("USERNAME")
                .build();
        Option passwordOpt = Option.builder("p")
                .longOpt("password")
                .hasArg(true)
                .desc("Password for primary site administrator. Password cannot contain these characters: \\/:*?|<>\"")
                .argName("PASSWORD")
                .build();
        options.addOption(usernameOpt);
        options.addOption(passwordOpt);

        Option fileOpt = Option.builder("f")
                .longOpt("file")
                .desc("The configuration store connection file for the joinsite.")
                .hasArg()
                .argName("FILE PATH")
                .build();
        Option siteUrlOpt = Option.builder("s")
                .longOpt("siteUrl")
                .hasArg(true)
                .desc("URL of existing notebook server site. Example: https://mynotebookserver.domain.com:11443")
                .argName("SITE URL")
                .build();
        Option helpOpt = Option.builder("h")
                .longOpt("help")
                .hasArg(false)
                .desc("Display this tool help message and exit.")
                .build();
        OptionGroup configStoreConnOrSiteUrlGroup = new OptionGroup();
        configStoreConnOrSiteUrlGroup.addOption(fileOpt);
        configStoreConnOrSiteUrlGroup.addOption(siteUrlOpt);
        configStoreConnOrSiteUrlGroup.addOption(helpOpt);
        // Because the group is required, a command line such as '-u admin -p secret' with no -s,
        // -f or -h makes the parser throw ParseException.
        configStoreConnOrSiteUrlGroup.setRequired(true);
        options.addOptionGroup(configStoreConnOrSiteUrlGroup);
        return options;
    }

    private static String getDescription() {
        return "The joinsite utility allows you a add a new notebook server instance to an existing ArcGIS Notebook Server site.\n" +
                "Connection to an existing site can be provided with a configuration store connection file by using the -f option \n" +
                "or by using the URL username and password of the existing site using the -s -u -p. \n";
    }
    private static String getCommand() {
        return String.format("joinsite [-s <arg>] [-u <arg>] [-p <arg>]\n" +
                "       joinsite [-f <FILE>]" + "\n\n");
    }
    /**
     * parse the join site command line options.
     *
     * @param options provides possible choices
     * @param args    arguments
     * @return CommandLine
     */
    public static CommandLine parseCommandLine(Options options, String[] args) {
        // Returns null instead of throwing when parsing fails, after printing the parse error;
        // main treats null as invalid parameters.
        CommandLine line = null;
        CommandLineParser parser = new DefaultParser();

        try {
            line = parser.parse(options, args);
        } catch (ParseException e) {
            System.out.println(Messages.PARSE_COMMAND_FAIL.getMessage(e.getLocalizedMessage()));
            System.out.println();
        }
        return line;
    }
    /**
     * build joinsite request.
     *
     * @param args users provided arguments
     * @return object that contain joinsite request
     */
    private static JoinServerSiteRequest buildJoinSiteRequestFromCommandLine(String[] args) throws Exception {
        // All four start null, and only the fields for the chosen path are filled before the
        // request object is built.
        String username = null;
        String password = null;
        String siteUrl = null;
        String configStoreConnFilePath = null;

        // The arguments are parsed again here through Util.parseCommandLine, independently of the
        // CommandLine that main already obtained.
        CommandLine line = Util.parseCommandLine(OPTIONS, args);
        if (line == null) {
            Util.invalidParam(TOOL_NAME, DESCRIPTION, COMMAND, "", OPTIONS, "");
        }
        if (line.hasOption("h") || args.length == 0) {
            LOGGER.finest(Messages.PARSE_COMMAND_FAIL.getMessage("The Command line is null."));
            Util.printUsage(DESCRIPTION, COMMAND, "", OPTIONS, "");
            return null;
        }
        // The file path must be the only option. An args length of 2 means exactly '-f' and its
        // path, e.g. ['-f', 'conn.json']; adding -u or -p makes the length larger, and that case
        // is logged and reported as invalid.
        if (line.hasOption("f")) {
            if (args.length == 2) {
                configStoreConnFilePath = line.getOptionValue("f");
                return new JoinServerSiteRequest(configStoreConnFilePath);
            }
            else {
                LOGGER.finest("Invalid argument size when specifying the argument f, the arguments size is not 2. The size is: " + args.length);
                Util.invalidParam(TOOL_NAME, DESCRIPTION, COMMAND, "", OPTIONS, "");
            }
        }
        // On the URL path -s, -u and -p are all needed; each missing one is logged, printed and
        // reported through Util.invalidParam.
        if (line.hasOption("s")) {
            siteUrl = line.getOptionValue("s");
        } else {
            LOGGER.severe(Messages.REQUIRED_OPTION_MISSING.getMessage("s"));
            System.out.println(Messages.REQUIRED_OPTION_MISSING.getMessage("s"));
            System.out.println();
            Util.invalidParam(TOOL_NAME, DESCRIPTION, COMMAND, "", OPTIONS, "");
        }

        if (line.hasOption("u")) {
            username = line.getOptionValue("u");
        } else {
            LOGGER.severe(Messages.REQUIRED_OPTION_MISSING.getMessage("u"));
            System.out.println(Messages.REQUIRED_OPTION_MISSING.getMessage("u"));
            System.out.println();
            Util.invalidParam(TOOL_NAME, DESCRIPTION, COMMAND, "", OPTIONS, "");
        }
        if (line.hasOption("p")) {
            password = line.getOptionValue("p");
        } else {
            LOGGER.severe(Messages.REQUIRED_OPTION_MISSING.getMessage("p"));
            System.out.println(Messages.REQUIRED_OPTION_MISSING.getMessage("p"));
            System.out.println();
            Util.invalidParam(TOOL_NAME, DESCRIPTION, COMMAND, "", OPTIONS, "");
        }

        return new JoinServerSiteRequest(siteUrl, username, password);
    }

    private static String getAdminUrl() {
        String hostname = StringUtil.normalize(IPUtil.getFQLocalHost(), StringUtil.LOWER);
        URIBuilder uri = new URIBuilder()
                .setScheme("https")
                .setHost(hostname)
                .setPort(Integer.parseInt(IPUtil.getProductHTTPSPort()))
                .setPath("/arcgis/admin");
        return uri.toString();
    }

    /**
     * @return true if site has been configured.
     */
    private static boolean isSiteConfigured() throws Exception {
        // Treats an error object whose code is 499 in the local admin response as meaning the site
        // already exists. Any other response, including one without an error key, returns false.
        String adminUrl = getAdminUrl();
        JSONObject response = Util.getJSONResponse(adminUrl);
        if(response.has(ERROR)
                && response.getJSONObject(ERROR).optInt("code") == 499){
            return true;
        }
        return false;
    }

    /**
     * Ignores its argument and always prints the local admin URL; callers pass either null or the
     * last response.
     */
    private static void printURLs(JSONObject response) throws Exception {
        System.out.println(Messages.ACCESS_SERVER_ADMIN.getMessage(getAdminUrl()));
        System.out.println();
    }

    private static void joinSite(String localAdminUrl, JoinServerSiteRequest joinSiteRequest) throws Exception {
        // A non-empty connection file path selects the direct join; otherwise the request is
        // expected to carry a site URL and credentials.
        if(joinSiteRequest.getConfigStoreConnectionFilePath()!=null &&
                !joinSiteRequest.getConfigStoreConnectionFilePath().isEmpty()) {
            // join the site on the target machine using the specified cs
            LOGGER.log(Level.INFO, Messages.JOINING_SITE_WITH_CONFIG_STORE.getMessage(joinSiteRequest.getConfigStoreConnectionFilePath()));
            // The file's contents are parsed as a JSON connection description and handed to
            // TuringSiteManager inside this process, so this branch makes no HTTP call to the
            // local admin API.
            String connStr = FileUtil.readFileAsString(joinSiteRequest.getConfigStoreConnectionFilePath());
            ConfigStoreConnection configStoreConnection = ConfigStoreConnection.fromJSONString(connStr);
            TuringSiteManager.getInstance().joinSite(configStoreConnection);
            LOGGER.log(Level.INFO, Messages.JOIN_SITE_SUCCESS.getMessage(localAdminUrl));

            printURLs(null);
            LOGGER.info(Messages.FINISH_SUCCESS_APPLICATION.getMessage(TOOL_NAME));
            System.out.println(Messages.FINISH_SUCCESS_APPLICATION.getMessage(TOOL_NAME));
            System.out.println();
        }
        else {
            String localMachineJoinSiteUrl = localAdminUrl + SERVER_JOINSITE_URL;         // the join site url for local machine

            // A GET on the local joinSite endpoint checks that it answers; a null response stops
            // the join before any credentials are posted.
            JSONObject json = Util.getJSONResponse(localMachineJoinSiteUrl);
            if (json == null) {
                throw new RuntimeException(Messages.NO_RESPONSE.getMessage(localMachineJoinSiteUrl));
            }
            Map<String, String> parameters = new HashMap<>();
            String adminURL = joinSiteRequest.getSiteUrl();
            if (!adminURL.endsWith("/arcgis/admin")) {
                adminURL += "/arcgis/admin";
            }
            LOGGER.log(Level.INFO, Messages.JOINING_SITE_WITH_URL.getMessage(adminURL));

            parameters.put("adminURL", adminURL);
            parameters.put("username", joinSiteRequest.getUsername());
            parameters.put("password", joinSiteRequest.getPassword());
            // f=json asks the endpoint for a JSON reply, which the code below reads as a
            // JSONObject.
            parameters.put("f", "json");

            JSONObject response = TuringHTTPUtil.postPropsToURL(localMachineJoinSiteUrl, parameters, null, 120000);

            if (response == null) {
                throw new RuntimeException(Messages.NO_RESPONSE.getMessage(localMachineJoinSiteUrl));
            }

            // Only the first entry of the messages array is shown to the user.
            if (response.has(MESSAGES)) {
                JSONArray messages = response.optJSONArray(MESSAGES);
                System.out.println(messages.getString(0));
                System.out.println();
            }

            // Success output appears only when ValidationUtil accepts the response for SITE_NAME;
            // otherwise nothing more is printed here.
            if (ValidationUtil.isJoinSiteSuccess(response, SITE_NAME)) {
                printURLs(response);
                LOGGER.info(Messages.FINISH_SUCCESS_APPLICATION.getMessage(TOOL_NAME));
                System.out.println(Messages.FINISH_SUCCESS_APPLICATION.getMessage(TOOL_NAME));
                System.out.println();
            }
        }
    }

    /**
     * Order of checks: empty arguments print usage, a parse failure reports invalid parameters,
     * and -h prints usage. A local machine already in a site prints its admin URL and stops;
     * otherwise the join request is built and run.
     */
    public static void main(String[] args) throws Exception {
        try {
            if(args.length == 0) {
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
            // Checked before the request is built, so a machine that is already in a site exits
            // normally without -f or -s/-u/-p being validated.
            if (isSiteConfigured()) {
                String adminUrl = getAdminUrl();
                JSONObject response = Util.getJSONResponse(adminUrl);
                LOGGER.finest("The response for the request " + adminUrl + ": " + response.toString());

                System.out.println(Messages.SITE_HAS_CONFIGED.getMessage(SITE_NAME));
                System.out.println();

                printURLs(response);
                return;
            }

            // build joinsite request
            JoinServerSiteRequest joinServerSiteRequest = buildJoinSiteRequestFromCommandLine(args);
            if (joinServerSiteRequest == null) {
                // This case means the user only ask for help command.
                return;
            }

            if (joinServerSiteRequest == null) {
                System.out.println(Messages.EXIT_APPLICATION.getMessage(TOOL_NAME));
                System.exit(1);
            }

            LOGGER.info(Messages.START_APPLICATION.getMessage(TOOL_NAME));
            Util.printStartApp(TOOL_NAME);
            joinSite(getAdminUrl(), joinServerSiteRequest);
            // Printed whenever joinSite returns, whether or not ValidationUtil judged a URL-based
            // join successful.
            System.out.println(Messages.STOP_APPLICATION.getMessage(TOOL_NAME));
        } catch (Exception e) {
            // Any exception here, such as a null response, a bad port string or a failed join, is
            // logged with its stack trace and ends the process with status 1.
            LOGGER.log(Level.SEVERE, Messages.EXIT_APPLICATION.getMessage(TOOL_NAME), e);
            System.out.println(e.getLocalizedMessage());
            System.out.println();
            System.out.println(Messages.EXIT_APPLICATION.getMessage(TOOL_NAME));
            System.exit(1);
        }
    }

}
