/*
 * Manages an external database server process through a lazily created singleton. get() builds a
 * start command and a stop command once, from the manager root directory, a system property and an
 * optional configured home directory. startDB and stopDB run those commands through Runtime.exec,
 * either on background threads or on the caller's thread. The static flag started is set by the
 * starter thread while the server process runs and cleared when it exits, and the stopper thread
 * and isStarted both read it. The port must be set through get(String) before the first get()
 * call, because the commands are built only when the instance is created.
 */
package com.esri.arcgis.manager.security.securitystore.util;

import com.esri.arcgis.manager.server.ManagerConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBServerUtil {

	    /**
	     * Constant text looked up by index throughout the class, with each entry converted once at
	     * class initialization. Reordering entries would break every indexed reference below.
	     */
	    private final static String[] strings = {
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars("")),
	        fromXorChars(toXorChars(""))
	    };

	    /**
	     * A boxed flag, so assigning true or false replaces the reference rather than changing an
	     * object. DBStarter sets it, and isStarted and DBStopper read it.
	     */
	    static Boolean started = new Boolean(false);
		private static Logger logger = Logger.getLogger(DBServerUtil.class.getName());
	    static DBServerUtil instance = null;

	    /**
	     * Holds this default until get() reads a configured home value, which may replace it.
	     */
	    private static String dbHome = strings[24];
	    /**
	     * Assigned only when the singleton is first created, and stays null if the manager root
	     * directory is unknown at that moment.
	     */
	    private static String startCommand = null;
	    private static String stopCommand = null;
	    private static String dbDir = fromXorChars(toXorChars(""));
	    /**
	     * Refreshed on every get() call and used by isStarted as the probe address.
	     */
	    private static String hostName = null;
	    /**
	     * Overwritten by get(String). It is read when the commands are assembled and again on each
	     * isStarted probe.
	     */
	    public static String port = fromXorChars(toXorChars(""));


	    private DBServerUtil() {
	    }

	    /**
	     * Stores the port and then delegates. Once the singleton exists, a new port changes
	     * isStarted's probe but not startCommand or stopCommand, which were built earlier.
	     */
	    public synchronized static DBServerUtil get(String port) {
	        DBServerUtil.port = port;
	        	        return get();
	    }

	    /**
	     * Returns true only when the started flag is set and a reflective probe built from
	     * hostName and port succeeds. Any exception, including a non-numeric port in the Integer
	     * parse, yields false.
	     */
	    public boolean isStarted() {
	    	try {
	    	if (!started) {
	    		return false;
	    	}
		    Class c = null;
		    c = Class.forName(strings[30]);
		    
		    Object o = c.getDeclaredConstructor(InetAddress.class, int.class).
		    newInstance(InetAddress.getByName(hostName), new Integer(DBServerUtil.port));
		    c.getMethod(strings[29]).invoke(o);
		    return true;
	    	}catch (Exception e) {
				return false;
			}
	    }

	    
	    
	    /**
	     * Returns the singleton instance, assembling the database start and stop commands on first use.
	     * 
	     * @return the shared DBServerUtil
	     */
	    public synchronized static DBServerUtil get() {
	 	    	// Runs on every call, even after the instance exists. On failure it logs the error
	 	    	// and keeps the previous hostName.
	 	    	try {
	 				hostName = InetAddress.getLocalHost().getHostName();
	 			} catch (UnknownHostException e) {
	 				logger.log(Level.SEVERE, strings[17] + e.getMessage());
	 			}
	    	if (instance == null) {

	            logger.log(Level.FINE, strings[2]);

	            instance = new DBServerUtil();		

	            String managerRootDir = ManagerConfig.getManagerRootDir();
	            // The instance is already assigned at this point, so later calls skip this block
	            // and the commands stay null.
	            if (managerRootDir == null) {
	                logger.log(Level.SEVERE, strings[1]);
	                return instance;
	            }
	            

		    	// The separator keeps its first value unless the root directory contains either
		    	// tested substring. It joins every path segment built below.
		    	String separator= "";
		       	
	            if( managerRootDir.indexOf("") >=0 
	            		|| managerRootDir.indexOf("") >=0){
	            	separator=  		"";
	            }
	            
		    	//assemble the expected db dir
		        final String defaultDbDir = managerRootDir
                + separator
                + strings[20] + separator
                + strings[18];
	            
	        dbDir = defaultDbDir;

	            //assemble the database server arguments
	            String prop = System.getProperty(strings[23]);

	            logger.log(Level.INFO, strings[28] + dbDir);

	            String access = "";
	    		// The system property read just above chooses between two argument layouts. Both
	    		// repeat dbDir plus the same subdirectory four times and end with the port. The
	    		// property must be non-null, or toLowerCase throws out of get().
	    		if (prop.toLowerCase().indexOf(strings[6]) >= 0) {        		
	    	            access = strings[26] + dbDir + "" + 
	    	            strings[11] + "" + dbDir + separator + strings[8] + separator + 
	    	            strings[12] + dbDir + separator + strings[8] + separator + 
	    	            strings[21] + dbDir + separator + strings[8] + separator + 
	    	            strings[16] + dbDir + separator + strings[8] + separator +
	    	            strings[25] + "" + strings[3] + port;

	    		}else {	    		
	    	            access = strings[14] + dbDir + 
	    	            strings[11] + dbDir + separator + strings[8] + separator + 
	    	            strings[10] + dbDir + separator + strings[8] + separator + 
	    	            strings[27] + dbDir + separator + strings[8] + separator + 
	    	            strings[7] + dbDir + separator + strings[8] + separator +
	    	            strings[0] + port;
	    		}

				// A non-empty configured home replaces the default and gets a suffix appended. A
				// missing or empty value restores the default, so the command prefix is never
				// null.
				dbHome = ManagerConfig.getProperty(strings[19]);

		            if ( (dbHome == null) || (dbHome.length() == 0) ) {
			            dbHome = strings[24];
	                } else {
	                    dbHome += strings[15];
	                }
	                
	            // The stop command reuses the same access arguments with a different trailing
	            // part, so start and stop target the same directory and port.
	            startCommand = dbHome + access + strings[4] + strings[9];
	            logger.log(Level.INFO, strings[5] + startCommand);

	            stopCommand = dbHome + " " + access + strings[13];
	            logger.log(Level.CONFIG, strings[22] + stopCommand);
	        }

	        return instance;
	    }

	    
	 
	    /**
	     * Returns immediately after starting the thread. Failures inside the launched process are
	     * logged by DBStarter, not here.
	     */
	    public void startDB() {
	        try {
	            logger.info(strings[34]);
	            (new DBStarter(startCommand)).start();
	        } catch (Exception e) {
	            logger.log(Level.SEVERE, strings[33], e);
	        }
	    }

	    /**
	     * With immediate set, the stop command runs on the caller's thread and blocks until its
	     * output ends. Otherwise a DBStopper thread runs it, but only if started is true when that
	     * thread begins.
	     */
	    public void stopDB(boolean immediate) {
	    	try {
				if (immediate) {
					runCommand(stopCommand);
				} else {
					DBStopper dbStopper = new DBStopper(stopCommand);
					logger.info(strings[32]);
					dbStopper.start();
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, strings[31], e);
			}
	    }
	    
        /**
         * Reads only standard output, logging each line, until end of stream, then destroys the
         * process in finally. Exceptions are logged at INFO and not rethrown.
         */
        private static void runCommand(java.lang.String command) throws IOException {

        	String s_line = null;
            	BufferedReader is = null;                
                java.lang.Process process = null;
                try {
                    logger.info(strings[36] + command);
                    process = Runtime.getRuntime().exec(command);
                    is = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    while ((s_line = is.readLine()) != null) {
                    	logger.log(Level.INFO, s_line);
                    }

                    is.close();

                    
                } catch (Exception e) {
                    logger.log(Level.INFO, strings[37] + e.getMessage());
                } finally {
                	if (process != null) {
                		process.destroy();
                	}
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        	logger.log(Level.INFO, strings[35] + e.getMessage());
                        }
                    }               
                }                
        }

	    class DBStarter extends Thread {

	        String cmd = null;

	        public DBStarter(String cmd) {
	            this.cmd = cmd;
	        }

	        public void run() {

	        	BufferedReader is = null;
	        	java.lang.Process process = null;

	            try {
	            	process = Runtime.getRuntime().exec(cmd);
	           	 	// Both process streams are drained on their own threads so the child cannot
	           	 	// block on a full pipe while waitFor waits.
	           	 	StreamReader errorStream = new StreamReader(process.getErrorStream(), "");
	        	    StreamReader outputStream = new StreamReader(process.getInputStream(), "");
	                errorStream.start();                    
	                outputStream.start();

	                // Set as soon as exec succeeds, before the server is known to accept
	                // connections. isStarted's probe is what checks that it is reachable.
	                started = true;
	                int result = process.waitFor();
	                if (result != 0) {
	                    logger.log(Level.WARNING, "");
	                }

	            } catch (Exception e) {
	            	logger.log(Level.INFO, "" + e.getMessage());
	            } finally {
	            	// Cleared when the process exits or exec fails, so a later non-immediate stop
	            	// does nothing.
	            	started = false;
                	if (process != null) {
                		process.destroy();
                	}
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        	logger.log(Level.INFO, "" + e.getMessage());
                        }
                    }               
                }
	            
	        	}
	      }

	    
	    class DBStopper extends Thread {

	        String cmd = null;

	        public DBStopper(String cmd) {
	            this.cmd = cmd;
	        }

	        public void run() {
	        	logger.log(Level.FINE,"" + started);
	        	// A false flag makes the stopper return without running the stop command.
	        	if (!started)
	        		return;
        		BufferedReader is = null;
	            java.lang.Process process = null;
	            try {
	            	logger.info("");
	            	process = Runtime.getRuntime().exec(cmd);
	           	 	StreamReader errorStream = new StreamReader(process.getErrorStream(), "");
	        	    StreamReader outputStream = new StreamReader(process.getInputStream(), "");
	                errorStream.start();                    
	                outputStream.start();

	                // A nonzero exit code is only logged. The started flag is not changed here,
	                // because DBStarter clears it when the server process exits.
	                int result = process.waitFor();
	                if (result != 0) {
	                    logger.log(Level.WARNING, "");
	                }

	            } catch (Exception e) {
	            	logger.log(Level.INFO, "" + e.getMessage());
	            } finally {
	            	if (process != null) {
                		process.destroy();
                	}
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        	logger.log(Level.INFO, "" + e.getMessage());
                        }
                    }               
                }
	        }
	    }
	    
	    /**
	     * Copies each line of one process stream to the INFO log until end of stream, then closes
	     * the reader. A read failure is logged at SEVERE.
	     */
	    class StreamReader extends Thread {

	        InputStream is = null;
	        String type = null;

	        StreamReader(InputStream is, String type) {
	        	this.is = is;
	            this.type = type;
	        }

	        public void run() {
	        	BufferedReader br = null;
	            try {
	                br = new BufferedReader(new InputStreamReader(is));
	                String line = null;
	                while ( (line = br.readLine()) != null) {
	                	logger.info(line);
	                }
	            } catch (IOException ioe) {
	                logger.log(Level.SEVERE, "", ioe);
	            } finally {
	            	try {
	                    if (br != null)
	                        br.close();
	                } catch (IOException ioe2) {
	                }
	            }
	        }
	    }
	    
	    /**
	     * Gives classes in this package access to the shared logger.
	     */
	    static Logger getLogger() {
	        return logger;
	    }


	    // single-character strings get an extra XOR on their only character
	    private static char[] toXorChars(String source) {
	        char[] p = source.toCharArray();
	        if (p.length < 2) {
	            // A one-character input is XORed here with 0x1d and then by fromXorChars with 30
	            // (0x1e), a net XOR of 0x03.
	            p[0] ^= 0x1d;
	        }
	        return p;
	    }

	    // XORs each character with a five-value rolling key
	    private static String fromXorChars(char[] p) {
	        int i = 0;
	        do {
	            int key;
	            // The key cycles every five characters. For example, the character at index 7 uses
	            // 7 % 5 = 2, which gives key 104.
	            switch (i % 5) {
	                case 0:
	                    key = 30;
	                    break;
	                case 1:
	                    key = 75;
	                    break;
	                case 2:
	                    key = 104;
	                    break;
	                case 3:
	                    key = 115;
	                    break;
	                default:
	                    key = 29;
	                    break;
	            }
	            p[i] = (char) (p[i] ^ key);
	            i++;
	        } while (i < p.length);
	        // Interning makes equal results share one String instance.
	        return new String(p).intern();
	    }
	}
