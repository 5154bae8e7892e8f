/*
 * Runs an interactive command console on standard input: main prints a prompt, reads a line, takes
 * its first space-separated token and matches it case-insensitively against entries of the static
 * messages table. It either handles the token directly (help, stop, prompt swaps) or hands the
 * line to an AGSCommandExec. The static fields prompt and currentExec are shared by all of these
 * steps; while currentExec is non-null, unmatched lines go to its processCommands.
 * processScriptFile reads a whole script named after the exec keyword and passes it to
 * AGSCommandManager. All fixed text is built in the static block through xorToChars and
 * decodeString at class load.
 */
package com.esri.arcgis.manager.cli;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.bsf.util.IOUtils;

public abstract class CommandExec
{
    protected static String prompt;
    protected AGSCommand agsCommand = null;
    private static String execKeyword;
    private static String exitKeyword;
    private static String stopKeyword;
    /**
     * Non-null while a command session is open; main routes otherwise unmatched lines to it, and
     * the stop keyword, any caught exception or a one-shot exec clears it.
     */
    private static CommandExec currentExec;
    private static final String[] messages;
    
    static
    {
        // Filled once at class load; main, printHelp and processScriptFile refer to entries only
        // by index, so reordering the table changes every lookup.
        messages = new String[] { decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")), decodeString(xorToChars("")) };
        // The prompt starts as entry 10; main swaps it to other entries for a single output line
        // and then restores entry 10.
        CommandExec.prompt = CommandExec.messages[10];
        // This is the same entry that main matches for one-shot execution, and processScriptFile
        // uses its length to find where the filename begins.
        CommandExec.execKeyword = CommandExec.messages[13];
        CommandExec.exitKeyword = decodeString(xorToChars(""));
        CommandExec.stopKeyword = CommandExec.messages[16];
        CommandExec.currentExec = null;
    }
    
    public void setConnectionURL(final String connURL) {
        // Requires agsCommand to have been assigned, since it starts out null.
        this.agsCommand.setConnectionURL(connURL);
    }
    
    public void registerScriptEngine(final String name, final String lang, final String[] aliases) {
        AGSCommandManager.getInstance();
        AGSCommandManager.registerScriptingEngine(name, lang, aliases);
    }
    
    public static void processScriptFile(final String command) throws Exception {
        Reader reader = null;
        String filename = null;
        try {
            // Skips the keyword plus one separator character: with a keyword of length 4, "kwrd
            // script.txt" yields "script.txt" from index 5. A command no longer than the keyword
            // makes substring throw, and the catch then reports a null filename.
            filename = command.substring(CommandExec.execKeyword.length() + 1);
            if (filename != null) {
                reader = new FileReader(filename);
            }
            else {
                reader = new InputStreamReader(System.in);
                filename = CommandExec.messages[4];
            }
            // The whole script is read into one string and executed at once under its filename,
            // with 0 for both numeric arguments.
            AGSCommandManager.getInstance().exec(filename, 0, 0, IOUtils.getStringFromReader(reader));
            reader.close();
        }
        catch (Exception e) {
            // reader stays null if opening the file failed, so only an opened reader is closed
            // before the error is rethrown with the filename.
            if (reader != null) {
                reader.close();
            }
            throw new Exception(CommandExec.messages[5] + filename + " " + e.getMessage());
        }
    }
    
    /**
     * The base version ignores the command; main only ever calls it on an AGSCommandExec.
     */
    public void processCommands(final String command) throws Exception {
    }
    
    private static void printHelp() {
        System.out.println(CommandExec.messages[1]);
        System.out.println(CommandExec.messages[0]);
        System.out.println(CommandExec.messages[3]);
        System.out.println(CommandExec.messages[2]);
    }
    
    public static void main(final String[] args) throws IOException {
        // When flowFlag is 0, each handled branch continues to the next prompt; otherwise control
        // falls through to the later checks, and a caught error ends main.
        int executeOnce = Command.flowFlag;
        // With exactly two arguments whose first matches the exec keyword, one command runs and
        // the JVM exits with status 0 whether it succeeded or failed; any other argument list
        // starts the interactive loop.
        if (args != null && args.length == 2) {
            try {
                if (CommandExec.messages[13].equalsIgnoreCase(args[0])) {
                    CommandExec.currentExec = new AGSCommandExec();
                    CommandExec.currentExec.processCommands(args[0] + " " + args[1]);
                    CommandExec.currentExec = null;
                    System.exit(0);
                }
            }
            catch (Exception e) {
                System.out.println(CommandExec.messages[18] + e.getMessage());
                CommandExec.currentExec = null;
                System.exit(0);
            }
        }
        try {
            final BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            String command = "";
            while (true) {
                try {
                    while (true) {
                        System.out.print(CommandExec.prompt);
                        command = br.readLine();
                        // End of input ends main.
                        if (command == null) {
                            return;
                        }
                        // Blank lines are skipped and the exit keyword is honoured only when
                        // executeOnce is 0.
                        if (command.equals("") && executeOnce == 0) {
                            continue;
                        }
                        if (CommandExec.exitKeyword.equalsIgnoreCase(command) && executeOnce == 0) {
                            return;
                        }
                        final String cmd = AGSCommandUtil.getCommand(command, " ");
                        if (cmd.equalsIgnoreCase(CommandExec.messages[6])) {
                            CommandExec.currentExec = new AGSCommandExec();
                            CommandExec.currentExec.processCommands(command);
                            if (executeOnce == 0) {
                                continue;
                            }
                        }
                        // Runs the command in a fresh AGSCommandExec that is discarded afterwards,
                        // unlike the branch above, which keeps currentExec open for later lines.
                        if (cmd.equalsIgnoreCase(CommandExec.messages[13])) {
                            CommandExec.currentExec = new AGSCommandExec();
                            CommandExec.currentExec.processCommands(command);
                            CommandExec.currentExec = null;
                            if (executeOnce == 0) {
                                continue;
                            }
                        }
                        if (cmd.equalsIgnoreCase(CommandExec.messages[9])) {
                            CommandExec.prompt = CommandExec.messages[12];
                            System.out.print(CommandExec.prompt);
                            System.out.println(CommandExec.messages[11]);
                            CommandExec.prompt = CommandExec.messages[10];
                            if (executeOnce == 0) {
                                continue;
                            }
                        }
                        if (cmd.equalsIgnoreCase(CommandExec.messages[7])) {
                            CommandExec.prompt = CommandExec.messages[19];
                            System.out.print(CommandExec.prompt);
                            System.out.println(CommandExec.messages[8]);
                            CommandExec.prompt = CommandExec.messages[10];
                            if (executeOnce == 0) {
                                continue;
                            }
                        }
                        // Help is printed only outside a session; inside one, the line falls
                        // through to the session below.
                        if (cmd.equalsIgnoreCase(CommandExec.messages[15]) && CommandExec.currentExec == null) {
                            CommandExec.prompt = CommandExec.messages[10];
                            printHelp();
                            if (executeOnce == 0) {
                                continue;
                            }
                        }
                        if (cmd.equalsIgnoreCase(CommandExec.messages[16])) {
                            CommandExec.prompt = CommandExec.messages[10];
                            CommandExec.currentExec = null;
                            if (executeOnce == 0) {
                                continue;
                            }
                        }
                        // Any line not matched above goes to the open session; with no session,
                        // the two fixed messages are printed.
                        if (CommandExec.currentExec != null) {
                            CommandExec.currentExec.processCommands(command);
                            if (executeOnce == 0) {
                                continue;
                            }
                        }
                        System.out.println(CommandExec.messages[17]);
                        System.out.println(CommandExec.messages[14]);
                    }
                }
                catch (Exception e) {
                    // An error in any command is printed and the session is dropped; in the
                    // default mode the loop then restarts with a new prompt.
                    System.out.println(CommandExec.messages[18] + e.getMessage());
                    CommandExec.currentExec = null;
                    if (executeOnce != 0) {
                        return;
                    }
                }
            }
        }
        catch (Exception e) {
            System.out.println(CommandExec.messages[18] + e.getMessage());
        }
    }
    
    /**
     * Arrays of two or more chars come back unchanged; a single char is XORed with 0x34.
     */
    private static char[] xorToChars(final String str) {
        final char[] chars = str.toCharArray();
        if (chars.length >= 2) {
            return chars;
        }
        while (chars.length == 0) {
            // an empty string never leaves this loop
        }
        chars[0] ^= 0x34;
        return chars;
    }
    
    /**
     * XORs each char in place with a key chosen by position modulo 5 (96, 100, 7, 68, 52), so
     * index 7 uses 7 % 5 = 2, key 7. The do-while reads index 0 before testing the length, so the
     * array needs at least one element. The result is interned.
     */
    private static String decodeString(final char[] chars) {
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[i] ^= key;
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
