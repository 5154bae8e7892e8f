package com.esri.arcgis.turing.tools.util;

import com.esri.arcgis.turing.admin.util.TuringHTTPUtil;
import com.esri.arcgis.turing.tools.Messages;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class Util {

	/**
	 * Filled with 50 '=' and 50 '-' characters by the static block below.
	 */
	public static String doubleLine = "";

	public static String singleLine = "";

	private final static Log logger = LogFactory.getLog(Util.class);

	static {
		for (int i = 0; i < 50; i++) {
			doubleLine += "=";
			singleLine += "-";
		}
	}

	// sys.out and sys.err can be disabled or enabled
	private static PrintStream actualSysOut;
	private static PrintStream actualSysErr;
	private static PrintStream emptyStream;
	static {
		// Captured once at class load. Enabling always restores these, not any streams set later.
		actualSysOut = System.out;
		actualSysErr = System.err;
		// Discards every byte written, so output while disabled is dropped.
		emptyStream = new PrintStream(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
			}
		});
	}

	public static void disableSysOutAndSysErr() {
		System.setOut(emptyStream);
		System.setErr(emptyStream);
	}

	public static void enableSysOutAndSysErr() {
		System.setOut(actualSysOut);
		System.setErr(actualSysErr);
	}
	
	/**
	 * Leaves output disabled afterwards, even if it was enabled before the call.
	 */
	public static void sysOut(String msg) {
		enableSysOutAndSysErr();
		System.out.println(msg);
		disableSysOutAndSysErr();
	}
	
	public static void sysOutAsJson(boolean success, List<String> messages) {
		JSONObject result = new JSONObject();

		result.put("status", success ? "success" : "failure");
		JSONArray messagesArray = new JSONArray();
		for(String message: messages) {
			messagesArray.put(message);
		}
		
		result.put("messages", messagesArray);
		// Indented two spaces per level, with status "success" or "failure" and the messages in
		// list order.
		sysOut(result.toString(2));
	}	

	private static HelpFormatter formatter = new HelpFormatter();

	public static void printHelp(String command, String header, Options options, String footer) {
		enableSysOutAndSysErr();
		System.out.println(doubleLine);
		System.out.println("Tool help");
		formatter.printHelp(command, header, options, footer);
		System.out.println(singleLine);
		disableSysOutAndSysErr();
	}

	public static void printStartApp(String applicationName) {
		// Writes straight to System.out, so nothing appears while output is disabled.
		System.out.println(doubleLine);
		System.out.println(Messages.START_APPLICATION.getMessage(applicationName));
		System.out.println(doubleLine);
		System.out.println();
	}

	public static void printUsage(String description, String command, String header, Options options, String footer) {
		enableSysOutAndSysErr();
		System.out.println(description);
		HelpFormatter formatter = new HelpFormatter();
		// A null comparator makes commons-cli list options in the order they were added.
		formatter.setOptionComparator(null);
		formatter.printHelp(command, "", options, "");
	}

	/**
	 * Always throws after printing the usage. The header and footer arguments are not used.
	 */
	public static void invalidParam(String toolName, String description, String command, String header, Options options,
			String footer) {
		System.out.println(Messages.INVALID_PARAMETER.getMessage(toolName));
		System.out.println();
		printUsage(description, command, "", options, "");
		throw new RuntimeException(Messages.INVALID_PARAMETER.getMessage(toolName));
	}

	/**
	 * Parses the command line args against the given options.
	 * 
	 * @param options
	 * @param args
	 * @return commandline, or null if parsing fails
	 */
	public static CommandLine parseCommandLine(Options options, String[] args) {
		CommandLine line = null;
		CommandLineParser parser = new DefaultParser();
		try {
			line = parser.parse(options, args);
		} catch (ParseException e) {
			logger.error(e);
			System.out.println(Messages.PARSE_COMMAND_FAIL.getMessage(e.getLocalizedMessage()));
			System.out.println();
		}
		return line;
	}

	/**
	 * Check whether command line args has opt and return true or false
	 * 
	 * @param opt
	 *            option to check for
	 * @param args
	 *            command line args to check for in position order
	 * @return true or false
	 */
	public static boolean hasOpt(String opt, String[] args) {
		// Matches whole arguments ignoring case, e.g. "-H" matches "-h".
		if (args == null || args.length == 0) {
			return false;
		}
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase(opt)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the option value for a given option.
	 *
	 * @param opt
	 *            must not be {@code null}.
	 * @param args
	 *            command line args
	 * @return the opt value associated with the specified option or {@code null} if
	 *         there is no option.
	 */
	public static String getOpt(String opt, String[] args) {
		if (args == null || args.length == 0) {
			return null;
		}
		for (int i = 0; i < args.length; i++) {
			// Returns the argument after the first match. An option given last has no value after
			// it and yields null.
			if (args[i].equalsIgnoreCase(opt) && i < args.length - 1) {
				return args[i + 1];
			}
		}
		return null;
	}

	/**
	 * Get json response from given url.
	 * 
	 * @param url
	 * @return return the response json
	 * @throws Exception
	 *             if any error get response
	 */
	public static JSONObject getJSONResponse(String url) throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		// Every request sends the URL itself as referer and asks for f=json.
		headers.put("referer", url);
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("f", "json");
		return TuringHTTPUtil.getFromURL(url, parameters, headers);
	}
}
