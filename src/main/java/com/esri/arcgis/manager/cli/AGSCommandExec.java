/*
 * Reads one command line at a time and dispatches it to a shared AGSCommand connection. The first
 * word is compared, ignoring case, against a fixed set of command-name fields. Some commands act
 * on the connection directly (connect, get, set, select, invoke, list), while most send a named
 * operation with matching argument and type-name arrays through connection.invoke. The constructor
 * creates and initializes the connection, then loads per-command usage help from an XML resource
 * into helpTable, which processCommands uses whenever a command has too few arguments. Helper
 * methods read configuration XML from files or write it to files; the readers wrap the file's root
 * element in a credential element before sending it. Command names, operation names, type names
 * and messages are static strings built at class-load time by xorToChars and decodeString.
 */
package com.esri.arcgis.manager.cli;

import com.esri.arcgis.manager.admin.FolderInfo;
import com.esri.arcgis.manager.admin.ServiceInfo;
import com.esri.arcgis.manager.util.ClientProperties;
import com.esri.arcgis.manager.util.Util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class implements the command line interface for ArcGIS Server Manager. User input is read
 * from command line and the corresponding ArcGIS objects are invoked.
 */
public class AGSCommandExec extends CommandExec
{
String label;
    /**
     * Default Constructor
     */
    public AGSCommandExec() {
        // The one AGSCommand instance is kept both in this class's private connection field and in
        // agsCommand, which is not declared in this class, so both names share one connection
        // state.
        connection = new AGSCommand();
        connection.initialize();
        agsCommand = connection;
        // helpTable must exist before loadHelpDefinitions runs, because that method puts entries
        // into it. Its keys are the command attribute of each help entry and are looked up with
        // the command-name fields, so they must match those fields exactly; HashMap lookup is
        // case-sensitive even though command matching is not.
        helpTable = new HashMap();
        loadHelpDefinitions();
    }

    /**
     * Implements the different commands supported by the command line interface.
     * It parses the arguments before doing the corresponding function call to ArcGIS
     * @param commandLine String representing the command entered by the user
     *
     * @throws Exception
     */
    @Override
    public void processCommands(String commandLine) throws Exception {
        // Stays null unless a branch has to print usage. Every usage path checks both helpTable
        // and the lookup result for null, so a command with no help entry just prints nothing.
        AGSCommandHelp commandHelp = null;
                           
        // Each branch extracts the first word again with AGSCommandUtil.getCommand and compares it
        // ignoring case. The first branch that matches handles the line and returns, so the order
        // of these checks decides which branch wins.
        if (connectCommand.equalsIgnoreCase(AGSCommandUtil.getCommand(commandLine, argSeparator)))
        {
            List paramList = AGSCommandUtil.parseArguments(commandLine, argSeparator);
            // This is the only command whose missing arguments print two usage lines and then
            // throw. The exception reaches the caller of processCommands instead of being printed
            // here.
            if (paramList == null || paramList.isEmpty() || paramList.size() < 3) {
                System.out.println(encodedStrings[38] + connectCommand
                + encodedStrings[23]);
                    System.out.println(encodedStrings[38] + connectCommand
                    + encodedStrings[41]);
                throw new Exception(encodedStrings[33]);
            }

            // Four arguments select the four-argument connect overload and three select the
            // three-argument one. A longer list matches neither check, yet the prompt below is
            // still rebuilt from the connector.
            if (paramList.size() == 4) {
                this.connection.connect(paramList.get(0).toString(), paramList.get(1).toString(), paramList.get(2).toString(), paramList.get(3).toString());
            }
            
            if (paramList.size() == 3) {
               this.connection.connect(paramList.get(0).toString(), paramList.get(1).toString(), paramList.get(2).toString());
            }

            // After connecting, the prompt shows the host name that cliConnector reports.
            this.prompt = encodedStrings[36] + this.connection.cliConnector.getHostName() + "";
            
            paramList.clear();
            
            return;
        }
        if (disconnectCommand.equalsIgnoreCase(AGSCommandUtil.getCommand(commandLine, argSeparator)))
        {
            // Disconnect only resets the prompt string; this method makes no call on the
            // connection for it.
            this.prompt = encodedStrings[32];
            return;
        }

        if (listObjectsCommand.equalsIgnoreCase(AGSCommandUtil
                .getCommand(commandLine, argSeparator))) {
            // Takes no arguments and prints whatever listManagedObjects returns.
            System.out.println(this.connection.listManagedObjects());
            return;
        }

        if (getCommand.equalsIgnoreCase(AGSCommandUtil.getCommand(commandLine,
                argSeparator))) {
            List paramList = AGSCommandUtil
                    .parseArguments(commandLine, argSeparator);

            // Only the first argument is used, as the attribute name; extra words are ignored.
            // With no argument, this command's usage text is printed instead.
            if (paramList != null && paramList.size() >= 1) {
                System.out.println(this.connection.getAttribute(paramList.get(0).toString()));
                paramList.clear();
                return;
            }
            if (this.helpTable != null)
                commandHelp = (AGSCommandHelp) this.helpTable.get(getCommand);
            if (commandHelp != null)
                commandHelp.printUsageString();
            return;
        }

        if (setCommand.equalsIgnoreCase(AGSCommandUtil.getCommand(commandLine,
                argSeparator))) {
            List paramList = AGSCommandUtil
                    .parseArguments(commandLine, argSeparator);

            if (paramList != null && paramList.size() >= 2) {
                // The value is passed as the raw list element rather than through toString, so its
                // type is whatever parseArguments produced.
                this.connection.setAttribute(paramList.get(0).toString(), paramList.get(1));
                paramList.clear();
                return;
            }
            if (this.helpTable != null)
                commandHelp = (AGSCommandHelp) this.helpTable.get(setCommand);
            if (commandHelp != null)
                commandHelp.printUsageString();
            return;
        }

        if (selectObjectCommand.equalsIgnoreCase(AGSCommandUtil.getCommand(
                commandLine, argSeparator))) {
            List paramList = AGSCommandUtil
                    .parseArguments(commandLine, argSeparator);
            if (paramList != null && paramList.size() >= 1) {
                // The first argument names the managed object to select on the connection; extra
                // words are ignored.
                this.connection.setManagedObject(paramList.get(0).toString());
                paramList.clear();
                return;
            }

            if (this.helpTable != null)
                commandHelp = (AGSCommandHelp) this.helpTable
                        .get(selectObjectCommand);
            if (commandHelp != null)
                commandHelp.printUsageString();
            return;
        }

        if (listOperationsCommand.equalsIgnoreCase(AGSCommandUtil.getCommand(
                commandLine, argSeparator))) {
            // Takes no arguments and prints the result of listOperations.
            System.out.println(this.connection.listOperations());
            return;
        }

        // From here on, getCommand's result is the receiver of equalsIgnoreCase, so it must be
        // non-null for this branch and every later one written this way.
        if (AGSCommandUtil.getCommand(commandLine, argSeparator)
                .equalsIgnoreCase(invokeCommand)) {
            List paramList = AGSCommandUtil
                    .parseArguments(commandLine, argSeparator);

            // The object name is required: a null list or a null first element prints usage
            // instead of invoking anything.
            if (paramList == null || paramList.get(0) == null) {
                if (this.helpTable != null)
                    commandHelp = (AGSCommandHelp) this.helpTable
                            .get(invokeCommand);
                if (commandHelp != null)
                    commandHelp.printUsageString();
                return;
            }
            
            
            // Function and property names are both optional. Each is taken only if present and
            // non-null, and the property is read only once a function name was found. For example,
            // arguments [obj] give invoke(obj, null, null) and [obj, fn] give invoke(obj, fn,
            // null).
            String functionName = null;
            String propertyName = null;
            
            if (paramList.size() > 1 && paramList.get(1) != null)
            {
            	functionName = paramList.get(1).toString();
            	if (paramList.size() > 2 && paramList.get(2) != null)
            	{
            		propertyName = paramList.get(2).toString();
            	}
            }
            
            
            
            // Uses the three-string invoke form. The remote commands below use a different form
            // that takes an object name, an operation name, an argument array and a parallel
            // type-name array.
            System.out.println(this.connection.invoke(paramList.get(0)
                    .toString(), functionName, propertyName));
            paramList.clear();
            return;
        }

        if (AGSCommandUtil.getCommand(commandLine, argSeparator)
                .equalsIgnoreCase(importCommand)) {
            List paramList = AGSCommandUtil
                    .parseArguments(commandLine, argSeparator);
            // Needs a user name, a password and a file name, in that order. The casts assume
            // parseArguments yields String elements.
            if (paramList == null || paramList.isEmpty() || paramList.size() < 3) {
                if (this.helpTable != null)
                    commandHelp = (AGSCommandHelp) this.helpTable
                            .get(importCommand);
                if (commandHelp != null)
                    commandHelp.printUsageString();
                return;
            }
            printServicesFromXml((String)paramList.get(0), (String)paramList.get(1), (String)paramList.get(2));
            paramList.clear();
            return;  
        }

        // This command is matched against the whole line, not its first word, so it takes no
        // arguments. A line with trailing words goes on to the later checks.
        if (commandLine.equalsIgnoreCase(listFoldersCommand))
        {
            try
            {
                // Asks for the folder list with one String argument. The parallel String array
                // gives one type name per argument, and every remote call below follows this
                // pattern.
                List resultList = (List)this.connection.invoke(encodedStrings[3], encodedStrings[46], new Object[]{""}, new String[]{encodedStrings[10]});
                List resultList2 = new ArrayList(resultList.size());
                if (resultList != null){
                    // Holds the width of each of the two printed columns: the longest token seen
                    // in that position across all folder rows.
                    int[] maxStrLength = new int[2];
                    StringTokenizer st;
                    // Empty entries are skipped. Each remaining name is looked up again to get a
                    // FolderInfo, whose toString text becomes one stored table row.
                    for (Object result2 : resultList) {
                        String info = result2.toString();
                        if (info.equals(""))
                            continue;

                        FolderInfo folderInfo = (FolderInfo)this.connection.invoke(encodedStrings[3], encodedStrings[30], new Object[]{info}, new String[]{encodedStrings[10]});
                        String strResult = folderInfo.toString();
                        resultList2.add(strResult);
                        st = new StringTokenizer(strResult, "");
                        for (int i = 0; i < st.countTokens(); i++) {
                            String token = st.nextToken();
                            if (maxStrLength[i] < token.length()) {
                                maxStrLength[i] = token.length();
                            }
                        }
                    }

                    // Each header cell uses encodedStrings[42] followed by a width as its printf
                    // format. The width is the column's longest value plus 5, so a longest value
                    // of 12 characters gives a field of 17.
                    System.out.printf(encodedStrings[42] + (maxStrLength[0] + 5) + "", new Object[]{encodedStrings[35]});
                    System.out.printf(encodedStrings[42] + (maxStrLength[1] + 5) + "", new Object[]{encodedStrings[43]});
                    System.out.println();

                    // Rows are printed from the stored strings, so the folder lookups are not
                    // repeated. The token index l selects the width computed in the first pass.
                    for (Object result2 : resultList2) {
                        String folderInfo2 = result2.toString();
                        st = new StringTokenizer(folderInfo2, "");
                        for (int l = 0; st.hasMoreTokens(); l++) {
                            System.out.printf(encodedStrings[42] + (maxStrLength[l] + 5) + "", new Object[]{st.nextToken()});
                        }
                        System.out.println();
                    }
                }
            }
            catch (Exception ex)
            {
                // Any failure, whether from the server call or from casting a result, becomes one
                // printed message line, and the method returns normally.
                System.out.println(encodedStrings[1] + ex.getMessage());
            }
            return;
        }

        if (AGSCommandUtil.getCommand(commandLine, argSeparator)
                .equalsIgnoreCase(startServiceCommand)) {
            // This try covers argument parsing and the remote call, so errors from either are
            // printed rather than thrown.
            try
            {
                List paramList = AGSCommandUtil
                        .parseArguments(commandLine, argSeparator);

                if (paramList == null || paramList.isEmpty() || paramList.size() < 1) {
                    if (this.helpTable != null)
                        commandHelp = (AGSCommandHelp) this.helpTable
                                .get(startServiceCommand);
                    if (commandHelp != null)
                        commandHelp.printUsageString();
                    return;
                }

                // Only the first argument, the service name, is sent; any further words are
                // ignored.
                this.connection.invoke(encodedStrings[3], encodedStrings[24], new Object[]{(String)paramList.get(0)}, new String[]{encodedStrings[10]});
                return;
            }
            catch (Exception ex)
            {
                // The error is printed, not rethrown, so a caller that runs several lines in a row
                // moves on to the next one.
                System.out.println(encodedStrings[1] + ex.getMessage());
                return;
            }
        }

        if (AGSCommandUtil.getCommand(commandLine, argSeparator)
                .equalsIgnoreCase(stopServiceCommand)) {
            try
            {
                List paramList = AGSCommandUtil
                        .parseArguments(commandLine, argSeparator);

                if (paramList == null || paramList.isEmpty() || paramList.size() < 1) {
                    if (this.helpTable != null)
                        commandHelp = (AGSCommandHelp) this.helpTable
                                .get(stopServiceCommand);
                    if (commandHelp != null)
                        commandHelp.printUsageString();
                    return;
                }

                // Same shape as the start branch but with a different operation name; only the
                // first argument is sent.
                this.connection.invoke(encodedStrings[3], encodedStrings[47], new Object[]{(String)paramList.get(0)}, new String[]{encodedStrings[10]});
                return;
            }
            catch (Exception ex)
            {
                System.out.println(encodedStrings[1] + ex.getMessage());
                return;
            }
        }

        if (AGSCommandUtil.getCommand(commandLine, argSeparator)
                .equalsIgnoreCase(listServicesCommand)) {
            try
            {
                List paramList = AGSCommandUtil
                    .parseArguments(commandLine, argSeparator);

                if (paramList == null || paramList.isEmpty() || paramList.size() < 1) {
                    if (this.helpTable != null)
                        commandHelp = (AGSCommandHelp) this.helpTable
                                .get(listServicesCommand);
                    if (commandHelp != null)
                        commandHelp.printUsageString();
                    return;
                }
                String folderName = paramList.get(0).toString();
                // A first argument that is empty, or equal to the fixed string encodedStrings[34],
                // is replaced by an empty folder name before the call.
                if ((paramList.get(0).equals("")) || (paramList.get(0).equals(encodedStrings[34]))) {
                    folderName = "";
                }
                List serviceList = (List)this.connection.invoke(encodedStrings[3], encodedStrings[45], new Object[]{folderName}, new String[]{encodedStrings[10]});
                // The returned list is laid out by printTable as five padded columns.
                printTable(serviceList);
                return;
            }
            catch (Exception ex)
            {
                System.out.println(encodedStrings[1] + ex.getMessage());
                return;
            }

        }

        if (AGSCommandUtil.getCommand(commandLine, argSeparator)
            .equalsIgnoreCase(cycleCommand)) {
            try
            {
                List paramList = AGSCommandUtil
                    .parseArguments(commandLine, argSeparator);

                if (paramList == null || paramList.isEmpty() || paramList.size() < 1) {
                    if (this.helpTable != null)
                        commandHelp = (AGSCommandHelp) this.helpTable
                            .get(cycleCommand);
                    if (commandHelp != null)
                        commandHelp.printUsageString();
                    return;
                }

                // The timeout defaults to -1 and is parsed only when exactly three arguments are
                // given. A non-numeric third argument is turned into a fixed error message, which
                // the outer catch prints. For example, [svc, f, 30] gives (svc, f, 30) and [svc]
                // gives (svc, "", -1).
                Integer timeOut = Integer.valueOf(-1);
                try
                {
                    if (paramList.size() == 3)
                        timeOut = new Integer(paramList.get(2).toString());
                }
                catch (Exception ex) {
                    throw new Exception(encodedStrings[18]);
                }

                String folderName = "";
                // The folder is optional: it is the second argument when there is one, and an
                // empty string otherwise.
                if (paramList.size() >= 2) {
                    folderName = paramList.get(1).toString();
                }
                // The third type name differs from the two String entries, matching the Integer
                // timeout passed in the third argument position.
                this.connection.invoke(encodedStrings[3], encodedStrings[31], new Object[]{paramList.get(0), folderName, timeOut}, new String[]{encodedStrings[10], encodedStrings[10], encodedStrings[49]});
                return;
            }
            catch (Exception ex)
            {
                System.out.println(encodedStrings[1] + ex.getMessage());
                return;
            }

        }

        if (AGSCommandUtil.getCommand(commandLine, argSeparator)
                .equalsIgnoreCase(deleteServiceCommand)) {
            try
            {
                List paramList = AGSCommandUtil
                    .parseArguments(commandLine, argSeparator);

                if (paramList == null || paramList.isEmpty() || paramList.size() < 1) {
                    if (this.helpTable != null)
                        commandHelp = (AGSCommandHelp) this.helpTable
                                .get(deleteServiceCommand);
                    if (commandHelp != null)
                        commandHelp.printUsageString();
                    return;
                }
                // Sends only the first argument, as a single String parameter.
                this.connection.invoke(encodedStrings[3], encodedStrings[20], new Object[]{(String)paramList.get(0)}, new String[]{encodedStrings[10]});
                return;
            }
            catch (Exception ex)
            {
                System.out.println(encodedStrings[1] + ex.getMessage());
                return;
            }
        }

        if (AGSCommandUtil.getCommand(commandLine, argSeparator)
                .equalsIgnoreCase(listServersCommand)) {
            try
            {
                // Null argument and type arrays make this a call with no parameters.
                List serverList = (List)this.connection.invoke(encodedStrings[3], encodedStrings[17], null, null);
                if (serverList != null) {
                    // Each server entry's toString text is split on single spaces. Widths are
                    // tracked for three fields, but only the first and third are printed.
                    int[] maxStrLength = new int[3];
                    for (Object result : serverList) {
                        String[] objList = null;
                        String info = result.toString();
                        objList = info.split(" ");
                        for (int i = 0; i < objList.length; i++) {
                            if (maxStrLength[i] < objList[i].length()) {
                                maxStrLength[i] = objList[i].length();
                            }
                        }
                    }

                    // Server columns are padded by 10 characters beyond the longest value, not by
                    // 5 as in the other tables.
                    System.out.printf(encodedStrings[42] + (maxStrLength[0] + 10) + "", new Object[]{encodedStrings[4] });

                    System.out.printf(encodedStrings[42] + (maxStrLength[2] + 10) + "", new Object[]{encodedStrings[25]});

                    System.out.println();

                    for (Object result : serverList) {
                        String[] objList = null;
                        String info = result.toString();
                        objList = info.split(" ");
                        // Indexing objList[2] requires every entry to split into at least three
                        // space-separated fields.
                        System.out.printf(encodedStrings[42] + (maxStrLength[0] + 10) + "", new Object[]{objList[0]});
                        System.out.printf(encodedStrings[42] + (maxStrLength[2] + 10) + "", new Object[]{objList[2]});
                        System.out.println();
                    }
                }
            }
            catch (Exception ex)
            {
                System.out.println(encodedStrings[1] + ex.getMessage());
            }
            return;
        }

        if (AGSCommandUtil.getCommand(commandLine, argSeparator)
                .equalsIgnoreCase(exportCommand)) {
            List paramList = AGSCommandUtil
                    .parseArguments(commandLine, argSeparator);
            // The three arguments are a user name, a password and an output file, which are handed
            // to exportConfigToFile.
            if (paramList == null || paramList.isEmpty() || paramList.size() < 3) {
                if (this.helpTable != null)
                    commandHelp = (AGSCommandHelp) this.helpTable
                            .get(exportCommand);
                if (commandHelp != null)
                    commandHelp.printUsageString();
                return;
            }
            exportConfigToFile((String)paramList.get(0), (String)paramList.get(1), (String)paramList.get(2));
            paramList.clear();
            return;   
        }

        if (AGSCommandUtil.getCommand(commandLine, argSeparator)
                .equalsIgnoreCase(uploadCommand)) {
            List paramList = AGSCommandUtil
                    .parseArguments(commandLine, argSeparator);
            // importXmlDocument receives these three arguments and wraps the named file's XML with
            // the credentials before sending it.
            if (paramList == null || paramList.isEmpty() || paramList.size() < 3) {
                if (this.helpTable != null)
                    commandHelp = (AGSCommandHelp) this.helpTable
                            .get(uploadCommand);
                if (commandHelp != null)
                    commandHelp.printUsageString();
                return;
            }
            importXmlDocument((String)paramList.get(0), (String)paramList.get(1), (String)paramList.get(2));
            paramList.clear();
            return;   
        }


        if (AGSCommandUtil.getCommand(commandLine, argSeparator)
                .equalsIgnoreCase(enableServiceCommand)) {
            List paramList = AGSCommandUtil
                    .parseArguments(commandLine, argSeparator);
            // Two arguments are required, and both are sent unchanged as String parameters.
            if (paramList == null || paramList.isEmpty() || paramList.size() < 2) {
                if (this.helpTable != null)
                    commandHelp = (AGSCommandHelp) this.helpTable
                            .get(enableServiceCommand);
                if (commandHelp != null)
                    commandHelp.printUsageString();
                return;
            }
            this.connection.invoke(encodedStrings[3], encodedStrings[37], new Object[]{paramList.get(0), paramList.get(1)}, new String[]{encodedStrings[10], encodedStrings[10]});
            paramList.clear();
            return;   
        }

        if (AGSCommandUtil.getCommand(commandLine, argSeparator)
                .equalsIgnoreCase(disableServiceCommand)) {
            List paramList = AGSCommandUtil
                    .parseArguments(commandLine, argSeparator);
            // Mirrors the enable branch with a different operation name, sending both arguments as
            // Strings.
            if (paramList == null || paramList.isEmpty() || paramList.size() < 2) {
                if (this.helpTable != null)
                    commandHelp = (AGSCommandHelp) this.helpTable
                            .get(disableServiceCommand);
                if (commandHelp != null)
                    commandHelp.printUsageString();
                return;
            }
            this.connection.invoke(encodedStrings[3], encodedStrings[48], new Object[]{paramList.get(0), paramList.get(1)}, new String[]{encodedStrings[10], encodedStrings[10]});
            paramList.clear();
            return;   
        }


        if (AGSCommandUtil.getCommand(commandLine, argSeparator)
                .equalsIgnoreCase(renameCommand)) {
            List paramList = AGSCommandUtil
                    .parseArguments(commandLine, argSeparator);
            // The two arguments are passed in the order they were typed, as two String parameters.
            if (paramList == null || paramList.isEmpty() || paramList.size() < 2) {
                if (this.helpTable != null)
                    commandHelp = (AGSCommandHelp) this.helpTable
                            .get(renameCommand);
                if (commandHelp != null)
                    commandHelp.printUsageString();
                return;
            }
            this.connection.invoke(encodedStrings[3], encodedStrings[16], new Object[]{paramList.get(0), paramList.get(1)}, new String[]{encodedStrings[10], encodedStrings[10]});
            paramList.clear();
            return;   
        }


        if (AGSCommandUtil.getCommand(commandLine, argSeparator)
                .equalsIgnoreCase(moveCommand)) {
            List paramList = AGSCommandUtil
                    .parseArguments(commandLine, argSeparator);
            // Takes two String arguments, like rename, but sends them to a different operation.
            if (paramList == null || paramList.isEmpty() || paramList.size() < 2) {
                if (this.helpTable != null)
                    commandHelp = (AGSCommandHelp) this.helpTable
                            .get(moveCommand);
                if (commandHelp != null)
                    commandHelp.printUsageString();
                return;
            }
            this.connection.invoke(encodedStrings[3], encodedStrings[39], new Object[]{paramList.get(0), paramList.get(1)}, new String[]{encodedStrings[10], encodedStrings[10]});
            paramList.clear();
            return;   
        }

        if (AGSCommandUtil.getCommand(commandLine, argSeparator)
                .equalsIgnoreCase(exportConfigCommand)) {
            List paramList = AGSCommandUtil
                    .parseArguments(commandLine, argSeparator);
            // The single argument is the output file name passed to exportConfig.
            if (paramList == null || paramList.isEmpty() || paramList.size() < 1) {
                if (this.helpTable != null)
                    commandHelp = (AGSCommandHelp) this.helpTable
                            .get(exportConfigCommand);
                if (commandHelp != null)
                    commandHelp.printUsageString();
                return;
            }
            exportConfig((String)paramList.get(0));
            paramList.clear();
            return;   
        }


        if (AGSCommandUtil.getCommand(commandLine, argSeparator)
                .equalsIgnoreCase(printServicesCommand)) {
            List paramList = AGSCommandUtil
                    .parseArguments(commandLine, argSeparator);
            // The single argument is the name of a local file that printServicesFromFile reads and
            // sends to the server.
            if (paramList == null || paramList.isEmpty() || paramList.size() < 1) {
                if (this.helpTable != null)
                    commandHelp = (AGSCommandHelp) this.helpTable
                            .get(printServicesCommand);
                if (commandHelp != null)
                    commandHelp.printUsageString();
                return;
            }
            printServicesFromFile((String)paramList.get(0));
            paramList.clear();
            return;   
        }
        
        if (AGSCommandUtil.getCommand(commandLine, argSeparator)
                .equalsIgnoreCase(getAttributeCommand)) {
            List paramList = AGSCommandUtil
                    .parseArguments(commandLine, argSeparator);
            if (paramList == null || paramList.isEmpty() || paramList.size() < 2) {
                if (this.helpTable != null)
                    commandHelp = (AGSCommandHelp) this.helpTable
                            .get(getAttributeCommand);
                if (commandHelp != null)
                    commandHelp.printUsageString();
                return;
            }
            // The result is cast to String and printed after the first argument. This branch has
            // no catch, so any failure here propagates out of processCommands.
            String result = (String)this.connection.invoke(encodedStrings[3], encodedStrings[28], new Object[]{paramList.get(0), paramList.get(1)}, new String[]{encodedStrings[10], encodedStrings[10]});
            System.out.println(encodedStrings[40] + paramList.get(0) + encodedStrings[29] + result);
            paramList.clear();
            return;   
        }
        
        
        if (AGSCommandUtil.getCommand(commandLine, argSeparator)
                .equalsIgnoreCase(countCommand)) {
            List paramList = AGSCommandUtil
                    .parseArguments(commandLine, argSeparator);
            if (paramList == null || paramList.isEmpty() || paramList.size() < 2) {
                if (this.helpTable != null)
                    commandHelp = (AGSCommandHelp) this.helpTable
                            .get(countCommand);
                if (commandHelp != null)
                    commandHelp.printUsageString();
                return;
            }
            // Unlike the other remote calls, this one targets encodedStrings[26] rather than
            // encodedStrings[3], and its result is cast to Integer.
            Integer result = (Integer)this.connection.invoke(encodedStrings[26], encodedStrings[22], new Object[]{ paramList.get(0), paramList.get(1)}, new String[]{encodedStrings[10], encodedStrings[10]});
            System.out.println(encodedStrings[21] + paramList.get(0) + encodedStrings[29] + result);
            paramList.clear();
            return;   
        }
        
        // Like list folders, this command is matched against the whole line and takes no
        // arguments.
        if (commandLine.equalsIgnoreCase(listClustersCommand))
        {
            try
            {
                List clusterList = (List)this.connection.invoke(encodedStrings[3], encodedStrings[44], null, null);
                printTable(clusterList);
                return;
            }
            catch (Exception ex)
            {          
                System.out.println(encodedStrings[1] + ex.getMessage());
                return;
            }
        }

        
        // Help is matched against the trimmed line, so surrounding spaces are allowed but
        // arguments are not.
        if (helpCommand.equalsIgnoreCase(commandLine.trim()))
        {
            printHelp2();
            return;
        }

        if (AGSCommandUtil.getCommand(commandLine, argSeparator)
                .equalsIgnoreCase(storeUserConfigCommand)) {
            List paramList = AGSCommandUtil
                    .parseArguments(commandLine, argSeparator);
            if (paramList == null || paramList.size() < 2) {
                if (this.helpTable != null)
                    commandHelp = (AGSCommandHelp) this.helpTable
                            .get(storeUserConfigCommand);
                if (commandHelp != null)
                    commandHelp.printUsageString();
                return;
            }
            // The two arguments are passed to the connection's storeUserConfig in the order they
            // were typed.
            this.connection.storeUserConfig((String) paramList.get(0),
                    (String) paramList.get(1));
            return;
        }

        // Any line that starts with the script prefix, compared ignoring case, is handed whole to
        // processScriptFile. The length check keeps substring from throwing on a shorter line.
        // Because this test comes after all the others, a command whose name starts with the
        // prefix is still matched by its own branch first.
        if (commandLine.length() >= scriptCommandPrefix.length()
                && scriptCommandPrefix
                        .equalsIgnoreCase(commandLine.substring(0,
                                scriptCommandPrefix.length()))) {
            processScriptFile(commandLine);
            return;
        }

        // Reached only when no branch matched; prints an unknown-command message in two parts.
        System.out.print(encodedStrings[27]);
        System.out.println(encodedStrings[19]);
    }

    

    /**
     * Fetches the whole configuration as one string, with no parameters, and writes it to fileName
     * using the charset named by encodedStrings[0]. A null result writes no file. I/O errors are
     * printed, and unchecked exceptions from invoke propagate to processCommands.
     */
    private boolean exportConfig(String fileName) 
    {
        try
        {
            String strConfig = (String)this.connection.invoke(encodedStrings[3], encodedStrings[2], null, null);
            if (strConfig != null)
            {
                FileOutputStream fs = new FileOutputStream(fileName);
                fs.write(strConfig.getBytes(encodedStrings[0]));
                fs.close();
            }
        }
        catch (IOException ex)
        {
            System.out.println(encodedStrings[1] + ex.getMessage());
        }
        return false;
    }
    
    /**
     * Reads the whole file into memory and builds a String with the platform default charset,
     * unlike the writers, which use an explicit charset. The text is sent as the one String
     * argument of the same operation printServicesFromXml uses, and one line with name and status
     * is printed per returned ServiceInfo.
     */
    private boolean printServicesFromFile(String fileName) 
    {
        try
        {
            File file = new File(fileName);
            // The array is sized from File.length, and readFully then requires exactly that many
            // bytes, throwing EOFException if fewer can be read.
            byte[] configByte = new byte[(int)file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            in.readFully(configByte);
            String strConfig = new String(configByte);
            List servicesInfoList = (List)this.connection.invoke(encodedStrings[3], encodedStrings[14], new Object[]{ strConfig }, new String[]{encodedStrings[10]});
            
            for (int i=0; i<servicesInfoList.size(); i++) {
                ServiceInfo serviceInfo = (ServiceInfo)servicesInfoList.get(i);
                System.out.println(encodedStrings[15] + serviceInfo.getName() + " " + serviceInfo.getStatus());
            }
        }
        catch (IOException ex)
        {
            System.out.println(encodedStrings[1] + ex.getMessage());
        }
        return false;
    }
    
    /**
     * Builds a new document whose root holds a user element with the user name and password as
     * attributes. The input file's root element is copied under that user element, the result is
     * serialized with Util.transform, and the text is sent to the service-listing operation. Null
     * credentials return false before any file is opened, and any other failure is printed.
     */
    private boolean printServicesFromXml(String userName, String passWord, String fileName) 
    {
        try
        {
            if (userName == null || passWord == null) {
                return false;
            }
            
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder db = factory.newDocumentBuilder();
            factory.setValidating(false);
            // external entities and DTDs referenced by the input file are not fetched
            db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

            Document doc = db.newDocument();
            // The wrapper root and the user element are created from doc, so they can be appended
            // to each other and to doc.
            Element configNode = doc.createElement(encodedStrings[6]);

            Element userNode = doc.createElement(encodedStrings[8]);

            userNode.setAttribute(encodedStrings[4], userName);
            userNode.setAttribute(encodedStrings[5], passWord);

            configNode.appendChild(userNode);

            FileInputStream fins = new FileInputStream(fileName);
            Document tempDoc = db.parse(fins);

            Node node = tempDoc.getDocumentElement();
            // importNode with deep set to true copies the parsed root and all its descendants into
            // doc. This step is needed because a DOM node belongs to the document that created it
            // and cannot be appended to another document directly.
            Node config = doc.importNode(node, true);
            userNode.appendChild(config);

            // The wrapper root is attached once its subtree is complete; attaching it earlier
            // would not change the serialized output.
            doc.appendChild(configNode);

            // Util.transform turns the assembled DOM into the XML text that becomes the single
            // String argument of the call below.
            String strXml = Util.transform(doc);
            
            List servicesInfoList = (List)this.connection.invoke(encodedStrings[3], encodedStrings[14], new Object[]{ strXml }, new String[]{encodedStrings[10]});
            
            for (int i=0; i<servicesInfoList.size(); i++) {
                ServiceInfo serviceInfo = (ServiceInfo)servicesInfoList.get(i);
                System.out.println(encodedStrings[15] + serviceInfo.getName() + " " + serviceInfo.getStatus());
            }
            return true;
        }
        catch (Exception ex)
        {
            System.out.println(encodedStrings[1] + ex.getMessage());
        }
        return true;
    }
    
 
    /**
     * Calls the same export operation as exportConfig, but with the user name and password as two
     * String parameters. The returned text is written to fileName in the encodedStrings[0]
     * charset. Null credentials return false; otherwise nested catches print I/O and other errors,
     * and the method returns true.
     */
    private boolean exportConfigToFile(String userName, String passWord, String fileName) 
    {
        try
        {
            if (userName == null || passWord == null) {
                return false;
            }
            
            try
            {
                String strConfig = (String)this.connection.invoke(encodedStrings[3], encodedStrings[2], new Object[]{ userName, passWord }, new String[]{encodedStrings[10], encodedStrings[10]});
                if (strConfig != null) {
                    FileOutputStream fs = new FileOutputStream(fileName);
                    fs.write(strConfig.getBytes(encodedStrings[0]));
                    fs.close();
                }
            }
            catch (IOException ex)
            {
                System.out.println(encodedStrings[1] + ex.getMessage());
            }
        }
        catch (Exception ex)
        {
            System.out.println(encodedStrings[1] + ex.getMessage());
        }
        return true;
    }
    
    
    /**
     * Builds the same credential-wrapped document as printServicesFromXml but sends it to a
     * different operation, encodedStrings[7]. A non-null result prints a confirmation line, and
     * any failure, including XML parsing or file errors, is printed.
     */
    private boolean importXmlDocument(String userName, String passWord, String fileName) 
    {
        try
        {
            if (userName == null || passWord == null) {
                return false;
            }
            
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder db = factory.newDocumentBuilder();
            factory.setValidating(false);
            // external entities and DTDs referenced by the input file are not fetched
            db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

            Document doc = db.newDocument();
            Element configNode = doc.createElement(encodedStrings[6]);

            Element userNode = doc.createElement(encodedStrings[8]);

            userNode.setAttribute(encodedStrings[4], userName);
            userNode.setAttribute(encodedStrings[5], passWord);

            configNode.appendChild(userNode);

            FileInputStream fins = new FileInputStream(fileName);
            Document tempDoc = db.parse(fins);

            Node node = tempDoc.getDocumentElement();
            Node config = doc.importNode(node, true);
            userNode.appendChild(config);

            doc.appendChild(configNode);

            String strXml = Util.transform(doc);
            Object o = this.connection.invoke(encodedStrings[3], encodedStrings[7], new Object[]{ strXml }, new String[]{encodedStrings[10]});
            
            if (o != null) {
                System.out.println(userName + " " + passWord + encodedStrings[9]);
            }
        } catch (Exception ex) {
            System.out.println(encodedStrings[1] + ex.getMessage());
        }
        return true;
    }


    /**
     * Makes two passes over the list. The first records, for each of five token positions, the
     * longest token found in any row. The second prints five fixed header titles and then every
     * row, with each token padded to its column's width plus 5. A null list prints nothing.
     */
    private void printTable(List list) {
        if (list != null) {

            // Five widths, one per printed column, so each row's text must split into at most five
            // tokens.
            int[] maxStrLength = new int[5];
            for (Object obj : list) {
                String info = obj.toString();
                StringTokenizer st = new StringTokenizer(
                        info, "");
                for (int i = 0; i < st.countTokens(); i++) {
                    String token = st.nextToken();
                    if (maxStrLength[i] < token.length()) {
                        maxStrLength[i] = token.length();
                    }
                }
            }

            StringBuilder sb = new StringBuilder();
            new Formatter(sb);

            System.out.printf(encodedStrings[42] + (maxStrLength[0] + 5) + "", new Object[] { encodedStrings[4] });

            System.out.printf(encodedStrings[42] + (maxStrLength[1] + 5) + "", new Object[] { encodedStrings[5] });

            System.out.printf(encodedStrings[42] + (maxStrLength[2] + 5) + "", new Object[] { encodedStrings[57] });

            // The fourth column gets 10 extra characters, and the changed value is reused for the
            // rows. A longest value of 8 therefore gives a field of 8 + 10 + 5 = 23 in both the
            // header and the rows.
            maxStrLength[3] = maxStrLength[3] + 10;

            System.out.printf(encodedStrings[42] + (maxStrLength[3] + 5) + "", new Object[] { encodedStrings[58] });

            System.out.printf(encodedStrings[42] + (maxStrLength[4] + 5) + "", new Object[] { encodedStrings[56] });

            System.out.println();

            for (Object obj : list) {
                String info = obj.toString();

                StringTokenizer st = new StringTokenizer(
                        info, "");
                // The column index advances once per token, so the n-th token of a row uses the
                // n-th width from the first pass.
                for (int i = 0; st.hasMoreTokens();) {
                    System.out.printf(encodedStrings[42] + (maxStrLength[i++] + 5) + "", new Object[] { st
                            .nextToken() });
                }
                System.out.println();
            }
        }
    }

    public void printInfos(List infoList, String[] fieldList) {
    }

    /**
     * Prints a header line, then each loaded command's help through its own printHelpString, then
     * a footer line. Output goes to a PrintStream over System.out in the charset named by client
     * property encodedStrings[11], with encodedStrings[0] as the default. Commands appear in
     * HashMap iteration order, not in the order of the help resource.
     */
    private void printHelp2() {
        if (this.helpTable != null) {
            Iterator iter = null;
            AGSCommandHelp commandHelp = null;
            PrintStream out = null;

            String charset = null;
            charset = ClientProperties.getProperty(encodedStrings[11], encodedStrings[0]);
            try {
                // Autoflush is on so each line reaches the console at once. An unsupported charset
                // name falls back to the platform default in the catch below.
                out = new PrintStream(System.out, true, charset);
            } catch (UnsupportedEncodingException e) {
                out = new PrintStream(System.out, true);
            }

            iter = this.helpTable.values().iterator();
            out.println(encodedStrings[13]);
            while (iter.hasNext()) {
                commandHelp = (AGSCommandHelp) iter.next();
                commandHelp.printHelpString(out);
            }
            out.println(encodedStrings[12]);
        }
    }

    /**
     * Finds the help resource first through the thread context class loader and then through a
     * named class, and parses it with the encoding from encodedStrings[0]. For every command
     * element it stores the name, the help text and the names of its argument elements as one
     * AGSCommandHelp keyed by command name. A repeated command name replaces the earlier entry.
     * Failures only print a stack trace, leaving helpTable partly or fully empty, so usage
     * printing then does nothing.
     */
    private void loadHelpDefinitions() {
        try {
            InputStream is = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream(encodedStrings[53]);
            // Class.getResourceAsStream treats a name without a leading slash as relative to that
            // class's package, while the class-loader lookup above treats names as absolute, so
            // the two lookups can find different resources.
            if (is == null) {
                is = Class.forName(encodedStrings[54])
                        .getResourceAsStream(encodedStrings[53]);
            }

            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            final DocumentBuilder db = factory.newDocumentBuilder();
            factory.setValidating(false);
            final InputSource IS = new org.xml.sax.InputSource();
            IS.setByteStream(is);
            IS.setEncoding(encodedStrings[0]);
            final Document doc = db.parse(IS);
            final NodeList commandNodes = doc.getDocumentElement()
                    .getElementsByTagName(encodedStrings[55]);
            if (commandNodes != null) {
                for (int i = 0; i < commandNodes.getLength(); i++) {
                    final Element commandElement = (Element) commandNodes
                            .item(i);
                    if (commandElement != null) {
                        final String command = commandElement
                                .getAttribute(encodedStrings[50]);
                        final String helpText = commandElement
                                .getAttribute(encodedStrings[52]);

                        final List parameters = new ArrayList();
                        // This search also covers all descendants of the command element, so
                        // argument elements nested at any depth are counted for this command.
                        final NodeList arguments = commandElement
                                .getElementsByTagName(encodedStrings[51]);
                        if (arguments != null) {
                            for (int j = 0; j < arguments.getLength(); j++) {
                                final Element argumentElement = (Element) arguments
                                        .item(j);
                                // DOM getAttribute returns an empty string, never null, when the
                                // attribute is missing, so an unnamed argument is stored as an
                                // empty name.
                                String parameterName = argumentElement
                                        .getAttribute(encodedStrings[50]);
                                parameters.add(parameterName);
                            }
                        }
                        AGSCommandHelp commandHelp = new AGSCommandHelp(
                                command, helpText, parameters);
                        this.helpTable.put(command, commandHelp);
                    }
                }
            }
        } catch (SAXException err) {
            err.printStackTrace();
        } catch (IOException err) {
            err.printStackTrace();
        } catch (ParserConfigurationException err) {
            err.printStackTrace();
        } catch (ClassNotFoundException err) {
            err.printStackTrace();
        } catch (FactoryConfigurationError err) {
            err.printStackTrace();
        }
    }
    
    /**
     * Builds a command processor and runs three fixed command lines in sequence. The first
     * exception ends the run without output.
     */
    public static void main(String[] args)
    {
    	try
    	{
    		AGSCommandExec exec = new AGSCommandExec();
    		exec.processCommands(encodedStrings[61]);
    		exec.processCommands(encodedStrings[59]);
    		exec.processCommands(encodedStrings[60]);
    	}
    	catch (Exception e)
    	{
    		
    	}
    	
    }
	/**
	 * Returns the characters of value. An array of two or more characters is returned unchanged,
	 * and a single character has its value changed by XOR before it is returned.
	 */
	private static char[] xorToChars(String value)
	{
		char[] result = value.toCharArray();
		int length;
		// an empty array never leaves this loop
		do
		{
			length = result.length;
			if (length >= 2)
				return result;
		}
		while (length == 0);
		result[0] = (char)(result[0] ^ 30);
		return result;
	}
	
    /**
     * Changes the array in place, XORing each character with one of five fixed values chosen by
     * its index modulo 5, where positions 2 and 4 use the same value. It then returns the interned
     * String, so equal results share one instance.
     */
    private static String decodeString(char[] arr)
    {
        char[] data = arr;
        // the first element is always touched, so an empty array fails here
        int i = 0;
        do
        {
            switch(i % 5)
            {
                case 0:
                    data[i] = (char)(data[i] ^ 113);
                    break;

                case 1:
                    data[i] = (char)(data[i] ^ 37);
                    break;

                case 2:
                    data[i] = (char)(data[i] ^ 30);
                    break;

                case 3:
                    data[i] = (char)(data[i] ^ 39);
                    break;

                default:
                    data[i] = (char)(data[i] ^ 30);
                    break;
            }
            i++;
        }
        while (i < data.length);

        // Interning makes equal results one object, but the command checks still compare with
        // equalsIgnoreCase, not by identity.
        return new String(data).intern();
    }



    /**
     * Set once in the constructor and read by every command branch. Its cliConnector supplies the
     * host name used in the prompt.
     */
    private AGSCommand connection = null;

    /**
     * Raw map from command name to AGSCommandHelp, filled by loadHelpDefinitions and read by usage
     * printing and printHelp2.
     */
    private HashMap helpTable = null;

    /**
     * A single space, passed to every getCommand and parseArguments call to split a command line
     * into words.
     */
    private static String argSeparator = " ";
    
    /**
     * Compared with the whole trimmed line, not with the first word.
     */
    private static String helpCommand = decodeString(xorToChars(""));
    
    /**
     * Matched as a prefix of the line, and tested only after every other command has failed to
     * match.
     */
    private static String scriptCommandPrefix = decodeString(xorToChars(""));
    
    private static String importCommand = decodeString(xorToChars(""));
    
    /**
     * Compared with the entire untrimmed line, so this command cannot take arguments.
     */
    private static String listFoldersCommand = decodeString(xorToChars(""));
    
    private static String startServiceCommand = decodeString(xorToChars(""));
    
    private static String stopServiceCommand = decodeString(xorToChars(""));
    
    private static String listServicesCommand = decodeString(xorToChars(""));
    
    /**
     * Names the command that takes a service name, an optional folder and an optional numeric
     * timeout.
     */
    private static String cycleCommand = decodeString(xorToChars(""));
    
    private static String listServersCommand = decodeString(xorToChars(""));
    
    private static String deleteServiceCommand = decodeString(xorToChars(""));
    
    private static String uploadCommand = decodeString(xorToChars(""));
    
    private static String exportCommand = decodeString(xorToChars(""));

    private static String enableServiceCommand = decodeString(xorToChars(""));
    
    private static String disableServiceCommand = decodeString(xorToChars(""));
    
    private static String moveCommand = decodeString(xorToChars(""));
    
    private static String renameCommand = decodeString(xorToChars(""));
    
    private static String getAttributeCommand = decodeString(xorToChars(""));
    
    private static String countCommand = decodeString(xorToChars(""));


    /**
     * Its branch is the only one that throws when given too few arguments.
     */
    private static String connectCommand = decodeString(xorToChars(""));
    
    private static String disconnectCommand = decodeString(xorToChars(""));
    
    /**
     * Like the list-folders name, this one is compared with the entire line.
     */
    private static String listClustersCommand = decodeString(xorToChars(""));

    private static String listObjectsCommand = decodeString(xorToChars(""));
    
    private static String listOperationsCommand = decodeString(xorToChars(""));

    private static String selectObjectCommand = decodeString(xorToChars(""));
    
    private static String invokeCommand = decodeString(xorToChars(""));
    
    private static String unusedCommand = decodeString(xorToChars(""));
    
    private static String getCommand = decodeString(xorToChars(""));
    
    private static String setCommand = decodeString(xorToChars(""));
    
    private static String printServicesCommand= decodeString(xorToChars(""));
    
    private static String exportConfigCommand = decodeString(xorToChars(""));
    
    private static String storeUserConfigCommand = decodeString(xorToChars(""));
    
    public static String MAPSERVER = decodeString(xorToChars(""));
    public static String GEOCODESERVER = decodeString(xorToChars(""));
    public static String GLOBESERVER = decodeString(xorToChars(""));
    public static String GEODATASERVER= decodeString(xorToChars(""));

    /**
     * Static initializers run in textual order, so this array is built after the named fields
     * above, none of which read it. Instances are created, and main runs, only after class
     * initialization ends, so methods always see it filled. Code throughout refers to entries by
     * fixed index, so entries must not be reordered or removed.
     */
    private final static String[] encodedStrings = {
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars("")),
        decodeString(xorToChars(""))
    };

}
