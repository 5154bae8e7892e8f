package com.esri.arcgis.turing.tools;

import com.esri.arcgis.carbon.common.IPUtil;
import com.esri.arcgis.carbon.common.OSUtil;
import com.esri.arcgis.carbon.common.StringUtil;
import com.esri.arcgis.turing.admin.util.TuringHTTPUtil;
import com.esri.arcgis.turing.tools.createsite.CreateServerSiteRequest;
import com.esri.arcgis.turing.tools.util.Util;
import com.esri.arcgis.turing.tools.util.ValidationUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The entry point of the createsite utility, when finish, this utility invoke
 * ArcGIS Notebook Server createNewSite API to create site.
 **/
public class CreateSiteUtility {

	private static final Logger LOGGER = Logger.getLogger(CreateSiteUtility.class.getName());
	private static final String TOOL_NAME = "createsite";
	private static final String SITE_NAME = "ArcGIS Notebook Server";

	/** The username associated to server administrator */
	private static final String USERNAME = "username";

	/** The password associated to server administrator */
	private static final String PASSWORD = "password";

	private static final String CONFIRM_PASSWORD = "confirmPassword";

	private static final String CLIENT = "client";

	private static final String REFERER = "referer";

	/** The expiration time for the token */
	private static final String EXPIRATION = "expiration";

	private static final String REQUEST_IP = "requestip";

	/**
	 * Initiates the site creation process asynchronously.
	 */
	private static final String RUN_ASYNC = "runAsync";

	/**
	 * The physical path of the server directory for content, jobs, and workspaces.
	 */
	private static final String DIRECTORIES = "directories";

	/**
	 * The physical path of the server directory for content, jobs, and workspaces.
	 */
	private static final String PHYSICAL_PATH = "path";

	/**
	 * For workspace type, since the path for each workspace is different, the directory type is use
	 * to check whether if is workspace type.
	 */
	private static final String DIRECTORY_TYPE = "type";

	/**
	 * For workspace type, since the path for each workspace is different, the directory type is use
	 * to check whether if is workspace type.
	 */
	private static final String WORKSPACE_TYPE = "WORKSPACE";

	/**
	 * The path to the configuration store and the local repository.
	 */
	private static final String CONFIGSTORE_CONNECTION = "configStoreConnection";

	private static final String LOCAL_REPOSITORY_PATH = "localRepositoryPath";

	private static final String CONNECTION_STRING = "connectionString";

	/**
	 * The settings for the server run-time environment.
	 */
	private static final String SETTINGS = "settings";

	/**
	 * The physical path to the log directory.
	 */
	private static final String LOG_DIR = "logDir";

	/**
	 * The verbosity of the logging output.
	 */
	private static final String LOG_LEVEL = "logLevel";

	/**
	 * The maximum number of error report files that ArcGIS Notebook Server stores on the system.
	 */
	private static final String MAX_DUMP_COUNT = "maxErrorReportsCount";

	/**
	 * The maximum age before an existing log file is forced to roll over to a new file.
	 */
	private static final String MAX_FILE_AGE = "maxLogFileAge";

	/** JSON element with the status. */
	private static final String STATUS = "status";

	/**
	 * JSON element whose value indicates if a response was successful.
	 */
	private static final String SUCCESS = "success";

	/**
	 * JSON element with a jobid.
	 */
	private static final String JOB_ID = "jobid";

	/** Tag for the token. Used for parsing JSON. */
	private static final String TOKEN = "token";

	/** JSON element with messages. */
	private static final String MESSAGES = "messages";

	/** JSON element with an error. */
	private static final String ERROR = "error";

	/** JSON object when site has not created. */
	private static final String SITE_NOT_CREATED = "does not participate in any Site";

	/** The new site create progress step info */
	private static final String CURRENT_STEP = "currentstep";

	/** The new site create progress step info */
	private static final String STEP_INFO = "stepInfo";

	/** JSON element for Executing status. */
	private static final String STATUS_EXECUTING = "EXECUTING";

	/** JSON element for Completed status. */
	private static final String STATUS_COMPLETED = "COMPLETED";

	/**
	 * JSON element with response information from an operation.
	 */
	private static final String OPERATION_RESPONSE = "operationResponse";

	/**
	 * Indicates if the server is licensed or not.
	 */
	private static final String IS_SERVER_LICENSED = "isServerLicensed";

	/**
	 * The directories folder name for default root server.
	 */
	private static final String DIRECTORIES_FOLDER_NAME = "directories";

	/**
	 * The configuration store folder name for default root server.
	 */
	private static final String CONFIGSTORE_FOLDER_NAME = "config-store";

	/**
	 * The configuration store local repository folder name for default root server.
	 */
	private static final String LOCAL_FOLDER_NAME = "local";

	/**
	 * The logs folder name for default root server.
	 */
	private static final String LOGS_FOLDER_NAME = "logs";

	/**
	 * The  log level of WARNING
	 */
	private static final String LOG_WARNING = "WARNING";

	/**
	 * The suffix of the server admin URL. It is part of the path.
	 */
	private static final String SERVER_ADMIN_URL = "/admin";

	/**
	 * The suffix of the server generate token URL. It is part of the path.
	 */
	private static final String SERVER_GENERATE_TOKEN_URL = "/generateToken";

	/**
	 * The suffix of the server create new site URL. It is part of the path.
	 */
	private static final String SERVER_CREATESITE_URL = "/createNewSite";

	/**
	 * The suffix of the server health check URL. It is part of the path.
	 */
	private static final String SERVER_HEALTH_CHECK_URL = "/rest/info/healthcheck";

	/**
	 * The suffix of the server manager URL. It is part of the path.
	 */
	private static final String SERVER_MANAGER_URL = "/manager";

	/**
	 * Set 10 mins max to wait createsite asynchronously.
	 */
	private static final int ASYNC_SITE_CREATE_WAIT_TIME = 600000;

	/**
	 * Name of the advanced server license.
	 */
	private static final String ESRI_SERVER_LICENSE_ADVANCED = "esriServerLicenseAdvanced";

	/**
	 * Name of the standard server license.
	 */
	private static final String ESRI_SERVER_LICENSE_STANDARD = "esriServerLicenseStandard";

	private static final Options options = getOptions();

	// The usage section of the help
	private static String description = getDescription();

	// The command section of the help
	private static String command = getCommand();

	/**
	 * Defines the command options (such as -u or -p) that are passed when the createsite utility is
	 * executed.
	 *
	 * @return options
	 */
	private static Options getOptions() {
		// Command line option.
		Options options = new Options();

		options.addOption("u", USERNAME, true, "Username for primary site administrator. Username cannot contain these characters: \\/:*?|<>\"");
		options.addOption("p", PASSWORD, true, "Password for primary site administrator. Password cannot contain these characters: \\/:*?|<>\"");

		// The workspace option exists only on Windows, where it is also mandatory. Elsewhere the
		// parser rejects -w.
		if (OSUtil.isWindows()) {
			options.addOption("d", "directory", true, "Root server directory. By default, the server directories will be created locally, e.g."
					+ "C:\\arcgisnotebookserver\\directories, , or \\\\<Absolute path to>\\<Server directories>");
			options.addOption("c", "configstore", true, "Configuration store for the ArcGIS Notebook Server site. By default, the configuration store will be created locally, e.g."
					+ "C:\\arcgisnotebookserver\\config-store, or \\\\<Absolute path to>\\<Server config-store>.");
			options.addOption("w", "workspace", true, "Workspace directory.  "
					+ "The workspace directory must be created locally. By default, it will be created locally at at "
					+ "C:\\arcgisnotebookserver\\directories\\arcgisworkspace.");
		} else {
			options.addOption("d", "directory", true,
					"Root server directory. By default, the server directories will be created locally, e.g."
							+ "/<ArcGIS Notebook Server installation directory>/usr/directories.");
			options.addOption("c", "configstore", true,
					"Configuration store for the ArcGIS Notebook Server site. By default, the configuration store will be created locally, e.g."
							+ "/<ArcGIS Notebook Server installation directory>/usr/config-store.");
		}

		Option fileOption = Option.builder("f").longOpt("file")
				.desc("The properties file for the createsite utility. By default, the createsite.properties file can "
						+ "be found at /<ArcGIS Notebook Server installation directory>/tools/createsite.")
				.hasArg().argName("FILE").build();

		options.addOption(fileOption);
		options.addOption("h", "help", false, "Display this tool help message and exit.");
		return options;
	}

	/**
	 * Defines the description of the help section for the createsite utility.
	 *
	 * @return description
	 */
	private static String getDescription() {
		String workspaceFlag = "";
		if (OSUtil.isWindows()) {
			workspaceFlag = "-w";
		}
		// Both %s take the same flag, so "-w" appears in the Windows help and nothing elsewhere.
		return String.format("Description:\n" + "\tThe createsite utility creates a new site for ArcGIS Notebook Server\n" + "\tand defines a user name and password as the primary site \n"
				+ "\tadministrator. The configuration store and root server \n" + "\tdirectories are also defined to hold information essential \n"
				+ "\tto your site.\n\n" + "\tYou can either specify -u -p -c -d %s as arguments to the \n" + "\tcreatesite utility: createsite -u -p -c -d %s \n"
				+ "\tOr optionally you can provide -f for a properties file\n" + "\tto create an ArcGIS Notebook Server site: createsite -f\n", workspaceFlag, workspaceFlag);
	}

	/**
	 * Defines the command section of the help section for the createsite utility.
	 *
	 * @return command
	 */
	private static String getCommand() {
		String workspaceFlag = "";
		if (OSUtil.isWindows()) {
			workspaceFlag = "[-w <arg>]";
		}
		// The workspace part is empty except on Windows.
		return String.format("createsite [-u <arg>] [-p <arg>] [-d <arg>] [-c <arg>] %s\n" + "       createsite [-f <FILE>]\n\n", workspaceFlag);
	}

	/**
	 * This method is to parse the command line input arguments.
	 *
	 * @param options
	 * @param args
	 *            The input arguments.
	 * @return commandLine
	 */
	public static CommandLine parseCommandLine(final Options options, final String[] args) {
		CommandLine line = null;
		CommandLineParser parser = new DefaultParser();
		try {
			// On a parse failure the message is printed and null is returned. The caller then
			// prints usage.
			line = parser.parse(options, args);
		} catch (ParseException e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			System.out.println(Messages.PARSE_COMMAND_FAIL.getMessage(e.getLocalizedMessage()));
			System.out.println();
		}
		return line;
	}

	/**
	 * Fetch command line arguments. Then build the site creation request from them and return it.
	 *
	 * @param args
	 *            the command line arguments
	 * @return {@link CreateServerSiteRequest}
	 * @throws Exception
	 */
	private static CreateServerSiteRequest buildCreateServerSiteRequestFromCommandLine(final String[] args) throws Exception {
		String username = null;
		String password = null;
		String serverDir = null;
		String configStore = null;
		String propertiesFile = null;
		String workspace = null;

		CommandLine line = Util.parseCommandLine(options, args);
		if (line == null) {
			Util.invalidParam(TOOL_NAME, description, command, "", options, "");
		}

		// Help or no arguments prints usage and returns null, which main treats as a normal exit.
		if (line.hasOption("h") || args.length == 0) {
			LOGGER.finest(Messages.PARSE_COMMAND_FAIL.getMessage("The Command line is null."));
			Util.printUsage(description, command, "", options, "");
			return null;
		} else {
			if (line.hasOption("f")) {
				if (args.length == 2) {
					propertiesFile = line.getOptionValue("f");
					return new CreateServerSiteRequest(propertiesFile);
				} else {
					LOGGER.finest("Invalid argument size when specifying the argument f, the arguments size is not 2. The size is: " + args.length);
					Util.invalidParam(TOOL_NAME, description, command, "", options, "");
				}
			}

			if (line.hasOption("u")) {
				username = line.getOptionValue("u");
			} else {
				LOGGER.severe(Messages.REQUIRED_OPTION_MISSING.getMessage("u"));
				System.out.println(Messages.REQUIRED_OPTION_MISSING.getMessage("u"));
				System.out.println();
				Util.invalidParam(TOOL_NAME, description, command, "", options, "");
			}

			if (line.hasOption("p")) {
				password = line.getOptionValue("p");
			} else {
				LOGGER.severe(Messages.REQUIRED_OPTION_MISSING.getMessage("p"));
				System.out.println(Messages.REQUIRED_OPTION_MISSING.getMessage("p"));
				System.out.println();
				Util.invalidParam(TOOL_NAME, description, command, "", options, "");
			}
			// Fewer than four tokens means -u and -p did not both come with a value.
			if (args.length < 4) {
				LOGGER.finest("Some argument missing. The argument size is: " + args.length);
				Util.invalidParam(TOOL_NAME, description, command, "", options, "");
			}

			if (line.hasOption("d")) {
				serverDir = line.getOptionValue("d");
			}
			if (line.hasOption("c")) {
				configStore = line.getOptionValue("c");
			}

			if (OSUtil.isWindows()) {
				if (line.hasOption("w")) {
					workspace = line.getOptionValue("w");
					// The workspace must be local, so a UNC path (leading double backslash) is
					// rejected.
					if (workspace.startsWith("\\\\")) {
						LOGGER.severe(Messages.PATH_CANNOT_BE_UNC.getMessage("-w"));
						System.out.println(Messages.PATH_CANNOT_BE_UNC.getMessage("-w"));
						System.out.println();
						Util.invalidParam(TOOL_NAME, description, command, "", options, "");
					}
				} else {
					LOGGER.severe(Messages.REQUIRED_OPTION_MISSING.getMessage("w"));
					System.out.println(Messages.REQUIRED_OPTION_MISSING.getMessage("w"));
					System.out.println();
					Util.invalidParam(TOOL_NAME, description, command, "", options, "");
				}
			} else {
				if (line.hasOption("w")) {
					workspace = line.getOptionValue("w");
				}
			}
			// serverDir and configStore may be null here. The server defaults are then kept for
			// them.
			return new CreateServerSiteRequest(username, password, serverDir, configStore, workspace);
		}
	}

	/**
	 * Constructs the URL for the server site creation content, and makes the POST call.
	 *
	 * @param adminUrl
	 *            the adminUrl
	 * @param createSiteRequest
	 *            {@link CreateServerSiteRequest}
	 * @throws Exception
	 */
	private static void createNewSite(final String adminUrl, final CreateServerSiteRequest createSiteRequest) throws Exception {
		String createSiteUrl = adminUrl + SERVER_CREATESITE_URL;
		// This JSON holds the server's default directories and config store connection, which
		// constructServerSiteCreationParams edits and sends back. The GET and the POST go to the
		// same URL.
		JSONObject json = Util.getJSONResponse(createSiteUrl);
		if (json == null) {
			throw new RuntimeException(Messages.NO_RESPONSE.getMessage(createSiteUrl));
		}

		CreateServerSiteRequest request = createSiteRequest;
		// The create site URL doubles as the Referer header for every POST made below.
		String referer = createSiteUrl;

		Map<String, String> headers = new HashMap<>();
		headers.put(REFERER, referer);
		Map<String, String> parameters = new HashMap<>();

		// With false, the server is asked to create the site synchronously, and the outcome is
		// read from this same response.
		boolean isrunAsync = false;
		parameters = constructServerSiteCreationParams(request.getUsername(), request.getPassword(), request.getServerDir(),
				request.getConfigStore(), request.getWorkspace(), isrunAsync, json);
		JSONObject response = TuringHTTPUtil.postPropsToURL(createSiteUrl, parameters, headers);
		// A null response is reported the same way as a missing GET response.
		if (response == null) {
			throw new RuntimeException(Messages.NO_RESPONSE.getMessage(createSiteUrl));
		}

		if (isrunAsync) {
			if (response.has(JOB_ID)) {
				String jobID = response.getString(JOB_ID);
				LOGGER.finest(response.toString());

				if (response.has(MESSAGES)) {
					JSONArray messages = response.optJSONArray(MESSAGES);
					// Only the first server message is shown.
					System.out.println(messages.getString(0));
					System.out.println();
				}

				String generateTokenUrl = adminUrl + SERVER_GENERATE_TOKEN_URL;

				// The admin URL is sent as the referer, matching the Referer header used for the
				// job status calls. The 60 is passed as the token expiration.
				String token = generateToken(generateTokenUrl, request.getUsername(), request.getPassword(), adminUrl, 60L);
				if (token == null) {
					throw new RuntimeException(Messages.GENERATE_TOKEN_ERROR.getMessage());
				}

				parameters.clear();
				parameters.put("f", "json");
				parameters.put(TOKEN, token);

				response = TuringHTTPUtil.postPropsToURL(adminUrl + "/system/jobs/" + jobID, parameters, headers);
				String jobStatus = response.optString(STATUS);

				// initialStep holds the highest step already printed, so each step message appears
				// once while polling.
				int initialStep = response.optInt(CURRENT_STEP);
				printCurrentStep(response);
				long startTime = System.currentTimeMillis();
				// Polls every 5 seconds until the status leaves EXECUTING or the time limit
				// passes. optString returns "" for a missing status, which also ends the loop.
				while (jobStatus != null && jobStatus.equals(STATUS_EXECUTING) && System.currentTimeMillis() - startTime < 6000000L) {
					response = TuringHTTPUtil.postPropsToURL(adminUrl + "/system/jobs/" + jobID, parameters, headers);
					jobStatus = response.optString(STATUS);

					initialStep = printCurrentStep(response, initialStep);
					Thread.sleep(5000);
				}

				// Any final status other than COMPLETED counts as failure, including an empty one.
				// The full response is printed before throwing.
				if (!jobStatus.equals(STATUS_COMPLETED)) {
					System.out.println(response.toString());
					throw new RuntimeException(Messages.CREATE_SITE_FAILURE.getMessage(SITE_NAME));
				}

				printCurrentStep(response, initialStep);

				JSONObject operationResponse = response.optJSONObject(OPERATION_RESPONSE);
				System.out.println(operationResponse);
				if (ValidationUtil.isCreateSiteSuccess(operationResponse, SITE_NAME)) {
					printURLs(response);
					LOGGER.info(Messages.FINISH_SUCCESS_APPLICATION.getMessage(TOOL_NAME));
					System.out.println(Messages.FINISH_SUCCESS_APPLICATION.getMessage(TOOL_NAME));
					System.out.println();
				}
			} else if (response.has(MESSAGES)) {
				JSONArray messages = response.optJSONArray(MESSAGES);
				throw new RuntimeException(messages.getString(0));
			} else {
				LOGGER.severe(response.toString());
				throw new RuntimeException(Messages.JOBID_NOT_FOUND.getMessage());
			}
		} else {
			if (response.has(MESSAGES)) {
				JSONArray messages = response.optJSONArray(MESSAGES);
				System.out.println(messages.getString(0));
				System.out.println();
			}

			// When the success check fails, nothing is thrown here. main still prints the stop
			// message and exits normally.
			if (ValidationUtil.isCreateSiteSuccess(response, SITE_NAME)) {
				printURLs(response);
				LOGGER.info(Messages.FINISH_SUCCESS_APPLICATION.getMessage(TOOL_NAME));
				System.out.println(Messages.FINISH_SUCCESS_APPLICATION.getMessage(TOOL_NAME));
				System.out.println();
			}
		}
	}

	/**
	 * Requests a token from the generate token URL with a POST call.
	 *
	 * @param url
	 *            the URL for the POST call
	 * @param username
	 *            the username
	 * @param password
	 *            the password
	 * @param referer
	 *            the referer
	 * @param expiration
	 *            the expiration
	 * @return token if success
	 */
	private static String generateToken(final String url, final String username, final String password, final String referer, final long expiration) {
		Map<String, String> parameters = new HashMap<>();
		parameters.put(USERNAME, username);
		parameters.put(PASSWORD, password);
		parameters.put(CLIENT, REQUEST_IP);
		parameters.put(REFERER, referer);
		parameters.put(EXPIRATION, String.valueOf(expiration));
		parameters.put("f", "json");

		// This is an absolute deadline in epoch milliseconds, 2 minutes from now, not a duration.
		long maxWaitTime = System.currentTimeMillis() + 120000L;
		if (!TuringHTTPUtil.isURLAvailable(url, maxWaitTime)) {
			return null;
		}

		// Any exception from the POST or the success check turns into null. The caller then
		// reports a token error rather than the cause, which is logged only at FINEST.
		try {
			JSONObject json = TuringHTTPUtil.postPropsToURL(url, parameters, null);
			if (json == null) {
				return null;
			}

			TuringHTTPUtil.assertResponseSuccess(json, url);
			return json.optString(TOKEN);
		} catch (Exception e) {
			LOGGER.log(Level.FINEST, e.getLocalizedMessage(), e);
			return null;
		}
	}

	/**
	 * Returns the admin URL
	 *
	 * @return adminUrl
	 */
	private static String getAdminUrl() {
		String hostname = StringUtil.normalize(IPUtil.getFQLocalHost(), StringUtil.LOWER);
		// Builds the admin URL from the lowercased fully qualified local host name and the product
		// HTTPS port. A non-numeric port throws NumberFormatException.
		URIBuilder uri = new URIBuilder().setScheme("https").setHost(hostname).setPort(Integer.parseInt(IPUtil.getProductHTTPSPort())).setPath("/arcgis/admin");
		return uri.toString();
	}

	/**
	 * Prints the URL for the admin site.
	 *
	 * @param response
	 *            the JSON response for the createnewsite call
	 * @throws Exception
	 */
	private static void printURLs(final JSONObject response) throws Exception {
		// The URL is rebuilt locally from host and port, not read from the response.
		System.out.println(Messages.ACCESS_SERVER_ADMIN.getMessage(getAdminUrl()));
		System.out.println();
	}

	/**
	 * Prints current step base on the current step and print it if current step order large than the
	 * initial step.
	 *
	 * @param response
	 *            JSON response for the job status API call.
	 */
	private static int printCurrentStep(final JSONObject response, int initialStep) {
		if (response != null) {
			int currentStep = response.optInt(CURRENT_STEP);
			// Prints only when the job has moved past the last printed step. The returned value is
			// the new high-water mark.
			if (currentStep > initialStep) {
				printCurrentStep(response);
				initialStep = currentStep;
			}
		}
		return initialStep;
	}

	/**
	 * Print two lines with current step info and space in between
	 *
	 * @param response
	 *            JSON response for the job status API call.
	 */
	private static void printCurrentStep(final JSONObject response) {
		if (response != null) {
			JSONArray stepInfoArray = response.optJSONArray(STEP_INFO);
			ArrayList<String> stepInfo = new ArrayList<>();

			if (stepInfoArray != null && stepInfoArray.length() > 0) {
				for (int i = 0; i < stepInfoArray.length(); i++) {
					// Removes duplicate step texts while keeping first-seen order, so step numbers
					// index the deduplicated list. Entries must be strings or the cast throws
					// ClassCastException.
					if (!stepInfo.contains(stepInfoArray.get(i))) {
						stepInfo.add((String) stepInfoArray.get(i));
					}
				}

				int currentStep = response.optInt(CURRENT_STEP);
				// Steps are 1-based: step n prints entry n-1. A missing or zero step prints
				// nothing, and step n needs at least n+1 unique entries to print.
				if (currentStep > 0 && stepInfo.size() > currentStep) {
					System.out.println(stepInfo.get(currentStep - 1));
					System.out.println();
				}
			}
		}
	}

	/**
	 * Constructs the parameters to create a site.
	 *
	 * @return parameters for creating a site
	 * @throws Exception
	 */
	private static Map<String, String> constructServerSiteCreationParams(final String username, final String password, String serverDirectory,
			String configStoreDirectory, String workspaceDirectory, final boolean isrunAsync, final JSONObject json) throws Exception {
		Map<String, String> parameters = new HashMap<>();
		if (json != null) {
			parameters.put(USERNAME, username);
			parameters.put(PASSWORD, password);
			parameters.put(CONFIRM_PASSWORD, password);

			// Get the json array of the directories from the response.
			JSONArray directoriesArray = json.optJSONArray(DIRECTORIES);
			// Without a server directory, the directories parameter is left out and the server
			// keeps its defaults. In that case a workspace given alone is ignored too.
			if (directoriesArray != null && !StringUtils.isEmpty(serverDirectory)) {
				// Make each directory paths point to the serverRootDir

				for (int i = 0; i < directoriesArray.length(); i++) {
					JSONObject directoryJSON = directoriesArray.optJSONObject(i);

					if (directoryJSON != null && directoryJSON.has(PHYSICAL_PATH)) {
						String physicalPath = directoryJSON.optString(PHYSICAL_PATH);
						String type = directoryJSON.optString(DIRECTORY_TYPE);

						if (!StringUtils.isEmpty(physicalPath)) {

							if (!StringUtils.isEmpty(type) && type.equalsIgnoreCase(WORKSPACE_TYPE) && !StringUtils.isEmpty(workspaceDirectory)) {
								// Every WORKSPACE entry is replaced by the same workspace path as
								// a whole, not re-rooted like the other directories. A trailing
								// "directories" folder on the given workspace is stripped first.
								workspaceDirectory = normalizeFilePath(workspaceDirectory, File.separator + DIRECTORIES_FOLDER_NAME);
								physicalPath = workspaceDirectory;
							} else {
								// Strips a trailing "directories" from the root so the re-rooted
								// path does not repeat it, e.g. "/data/root/directories/" becomes
								// "/data/root".
								serverDirectory = normalizeFilePath(serverDirectory, File.separator + DIRECTORIES_FOLDER_NAME);
								// Keeps the tail of the server's default path from the first
								// "directories" onward and re-roots it under the given server
								// directory, e.g. default "/opt/x/usr/directories/arcgisjobs" with
								// root "/data/root" gives "/data/root/directories/arcgisjobs".
								// Every non-workspace default path must contain "directories", or
								// substring(-1) throws StringIndexOutOfBoundsException.
								physicalPath = serverDirectory + File.separator + physicalPath.substring(physicalPath.indexOf(DIRECTORIES_FOLDER_NAME));
							}

							directoryJSON.put(PHYSICAL_PATH, physicalPath);
						}
					}
				}

				parameters.put(DIRECTORIES, directoriesArray.toString());
			}

			// Unlike the directories, the config store entry is required. getJSONObject throws
			// JSONException if the defaults lack it, which aborts site creation.
			JSONObject configStoreJson = json.getJSONObject(CONFIGSTORE_CONNECTION);
			if (!StringUtils.isEmpty(configStoreDirectory)) {
				// Both values are siblings under one base, e.g. "/data/cs/config-store/" gives
				// base "/data/cs", connection string "/data/cs/config-store" and local repository
				// "/data/cs/local". Passing the folder itself does not double the "config-store"
				// name.
				configStoreDirectory = normalizeFilePath(configStoreDirectory, File.separator + CONFIGSTORE_FOLDER_NAME);
				configStoreJson.put(CONNECTION_STRING, configStoreDirectory + File.separator + CONFIGSTORE_FOLDER_NAME);

				configStoreJson.put(LOCAL_REPOSITORY_PATH, configStoreDirectory + File.separator + LOCAL_FOLDER_NAME);
			}
			parameters.put(CONFIGSTORE_CONNECTION, configStoreJson.toString());

			parameters.put(RUN_ASYNC, String.valueOf(isrunAsync));
			parameters.put("f", "json");
		}
		return parameters;
	}

	/**
	 * Normalizes the path, makes it absolute and removes a trailing separator and the given suffix.
	 *
	 * @param filePath
	 *            The filePath need to be normalized.
	 * @param suffix
	 *            The suffix to remove from the end of the path.
	 * @return The normalized file path.
	 */
	private static String normalizeFilePath(final String filePath, final String suffix) {
		Path path = Paths.get(filePath).normalize();
		String fullFilePath = path.toAbsolutePath().toString();
		fullFilePath = fullFilePath.endsWith(File.separator) ? fullFilePath.substring(0, fullFilePath.length() - 1) : fullFilePath;
		// Example on Windows: "C:\data\directories\" first loses its separator, then the
		// "\directories" suffix, leaving "C:\data". Relative input is resolved against the working
		// directory. Only one occurrence of the suffix is removed.
		fullFilePath = fullFilePath.endsWith(suffix) ? fullFilePath.substring(0, fullFilePath.length() - suffix.length()) : fullFilePath;

		return fullFilePath;
	}

	/**
	 * Returns true when the admin URL answers with error code 499, which is taken to mean a site
	 * already exists.
	 */
	private static boolean isSiteConfigured() throws Exception {
		boolean isSiteConfigured = false;
		String adminUrl = getAdminUrl();

		JSONObject response = Util.getJSONResponse(adminUrl);
		if (response == null) {
			throw new RuntimeException(Messages.NO_RESPONSE.getMessage(adminUrl));
		}

		// An error code of 499 from the admin URL means a site already exists
		if (response.has(ERROR) && response.getJSONObject(ERROR).optInt("code") == 499) {
			isSiteConfigured = true;
		}

		return isSiteConfigured;
	}

	/**
	 * Entry point of the createsite utility.
	 *
	 * @param args
	 *            Command line arguments.
	 * @throws Exception
	 */
	public static void main(final String[] args) throws Exception {
		try {
			// The arguments are parsed here only to handle parse errors and help. They are parsed
			// again when the request is built.
			CommandLine commandLine = parseCommandLine(options, args);
			if (commandLine == null) {
				Util.invalidParam(TOOL_NAME, description, command, "", options, "");
				return;
			} else if (commandLine.hasOption("h") || args.length == 0) {
				LOGGER.finest(Messages.PARSE_COMMAND_FAIL.getMessage("The Command line is null."));
				Util.printUsage(description, command, "", options, "");
				return;
			}

			// After get the command line, first check if the server has been configured. If configured, print message and the URLs and return.
			if (isSiteConfigured()) {

				String adminUrl = getAdminUrl();

				JSONObject response = Util.getJSONResponse(adminUrl);
				LOGGER.finest("The response for the request " + adminUrl + ": " + response.toString());

				System.out.println(Messages.SITE_HAS_CONFIGED.getMessage(SITE_NAME));
				System.out.println();
				printURLs(response);
				return;
			}

			// Build CreateServerSiteRequest from command line after parsing, check the site has not
			// configured before calling this.
			CreateServerSiteRequest createServerSiteRequest = buildCreateServerSiteRequestFromCommandLine(args);
			// A null request means usage was already printed.
			if (createServerSiteRequest == null) {
				return;
			}

			if (createServerSiteRequest == null) {
				System.out.println(Messages.EXIT_APPLICATION.getMessage(TOOL_NAME));
				System.exit(1);
			}

			LOGGER.info(Messages.START_APPLICATION.getMessage(TOOL_NAME));
			Util.printStartApp(TOOL_NAME);
			createNewSite(getAdminUrl(), createServerSiteRequest);
			System.out.println(Messages.STOP_APPLICATION.getMessage(TOOL_NAME));
		} catch (Exception e) {
			// Any failure is logged, its message printed, and the process exits with status 1.
			LOGGER.log(Level.SEVERE, Messages.EXIT_APPLICATION.getMessage(TOOL_NAME), e);
			System.out.println(e.getLocalizedMessage());
			System.out.println();
			System.out.println(Messages.EXIT_APPLICATION.getMessage(TOOL_NAME));
			System.exit(1);
		}
	}
}
