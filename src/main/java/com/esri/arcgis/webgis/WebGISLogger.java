package com.esri.arcgis.webgis;

import com.esri.arcgis.turing.tools.util.PropertyUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.commons.lang.StringUtils;

/**
 * A Default ALWAYS ON Logger 
 * 
 *
 */
public class WebGISLogger  extends Logger 
{

	/**
	 * Constructor
	 * @param name
	 * 			name of the Logger.
	 */
	protected WebGISLogger(String name) 
	{
		super(name, null);
	}
	
	/**
	 * Public singleton accessor.
	 */
	public final static WebGISLogger LOGGER;
	
	/**
	 * Gets a logger by name, and ensures that it has a {@link FileHandler} and
	 * {@link SimpleFormatter} installed.
	 * 
	 * @param name
	 * @return
	 */
	public static WebGISLogger getLogger(String name) 
	{
		LogManager lmanager = LogManager.getLogManager();
		Logger logger = lmanager.getLogger(name);
		if(logger == null)
		{
			//create the logger
			lmanager.addLogger(new WebGISLogger(name));
		}
		
		logger  = lmanager.getLogger(name);
	
		try 
		{
			logger = configureHandlers(logger);
		} 
		catch (Exception e) 
		{
			System.out.println(e.getLocalizedMessage());
		}
		
		return (WebGISLogger) logger;
	}
	
	private static Logger configureHandlers(Logger log) throws Exception
	{
		String finalPath = null;
		String configPath = null;
		String basePath = null;
		Level level = Level.INFO;
		boolean append = false;
		Logger rootLogger = Logger.getLogger("");
		
		//do NOT log to console
		//This is for the do not output on console the LOG
		//As there is by default a console handler
		//Each logger is associated with a handler list.
		//When it logs some output the logger uses all its handlers to delegate 
		//the published message. The output is then processed in the same way.
		Handler[] rootHandlers = rootLogger.getHandlers();
		
		if(rootHandlers.length > 0 && rootHandlers[0] instanceof ConsoleHandler)
		{
			rootLogger.removeHandler(rootHandlers[0]);
		}
		
		
		finalPath = settingStrings[8];
		configPath = settingStrings[0];
		URL jarurl = WebGISLogger.class.getProtectionDomain().getCodeSource().getLocation();
		try 
		{
			String decodedUrl = URLDecoder.decode(jarurl.getFile(), settingStrings[7]);
			File targetLocation = new File(decodedUrl);
			basePath = targetLocation.getParentFile().getParentFile().getPath();
		} 
		catch (UnsupportedEncodingException e) 
		{
			finalPath = settingStrings[6];
		}
		
		if (!StringUtils.isEmpty(basePath))
		{
			finalPath = basePath + File.separator + settingStrings[3];
			configPath = basePath + File.separator + settingStrings[5];
		}
		
		File configFile = new File(configPath);
		if (configFile.exists())
		{
			//Properties settings
			String configCanonicalPath = configFile.getCanonicalPath();
			
			if (configCanonicalPath.isEmpty())
				throw new WebGISException(Messages.FILE_EMPTY.getMessage());
			
			if (!new File(configCanonicalPath).isFile())
				throw new WebGISException(Messages.NOT_FILE.getMessage(configCanonicalPath));
			
			//Append
			String appending = PropertyUtil.getProperty(configCanonicalPath, settingStrings[2], false);
			if (!StringUtils.isEmpty(appending) && appending.equalsIgnoreCase(settingStrings[4]))
				append = true;
			
			//Level
			String levelInProperties = PropertyUtil.getProperty(configCanonicalPath, settingStrings[1], false);
			try 
			{
				if (!StringUtils.isEmpty(levelInProperties))	
					level = Level.parse(levelInProperties.toUpperCase());
			} 
			catch (Exception e) 
			{
				//Pass normal level
			} 
		}
		
		FileHandler fh = new FileHandler(finalPath,append);// append
		log.addHandler(fh); //now, add an appender to this logger
		log.setLevel(level); // set the logging level
		log.setUseParentHandlers(false); // prevents logging to console
		fh.setFormatter(new SimpleFormatter()); // create simple formatted log
				
		return log;
	}
	
	private static final String defaultName;
	
	private static final String defaultKey;
	
	private static final String defaultValue;
	
	private static final String defaultPath;
	
	/**
	 * Array of String to hold string constants
	 */
	private static final String settingStrings[];
	
	// Decodes the string constants of this class, then creates the singleton.
	static
	{
		String[] decoded = new String[9];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int next = 8;
		String nameValue = null;
		String keyValue = null;
		String valueValue = null;
		String pathValue = null;
		decoding: while (true)
		{
			int step = next;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int remaining = length;
			char[] buffer = chars;
			int state;
			if (length <= 1)
				state = 0;
			else
				state = 1;
			while (true)
			{
				if (state == 0)
				{
					char[] current = buffer;
					int at = pos;
					while (true)
					{
						char ch = current[at];
						int key;
						switch (pos % 5)
						{
							case 0:
								key = 39;
								break;
							case 1:
								key = 13;
								break;
							case 2:
								key = 102;
								break;
							case 3:
								key = 24;
								break;
							default:
								key = 44;
								break;
						}
						current[at] = (char) (ch ^ key);
						pos++;
						if (remaining != 0)
							break;
						current = buffer;
						at = remaining;
					}
					state = 1;
					continue;
				}
				if (remaining <= pos)
				{
					String value = new String(buffer).intern();
					switch (step)
					{
						case 0:
							target[index] = value;
							target = decoded;
							index = 2;
							encoded = "";
							next = 1;
							continue decoding;
						case 1:
							target[index] = value;
							target = decoded;
							index = 3;
							encoded = "";
							next = 2;
							continue decoding;
						case 2:
							target[index] = value;
							target = decoded;
							index = 4;
							encoded = "";
							next = 3;
							continue decoding;
						case 3:
							target[index] = value;
							target = decoded;
							index = 5;
							encoded = "";
							next = 4;
							continue decoding;
						case 4:
							target[index] = value;
							target = decoded;
							index = 6;
							encoded = "";
							next = 5;
							continue decoding;
						case 5:
							target[index] = value;
							target = decoded;
							index = 7;
							encoded = "";
							next = 6;
							continue decoding;
						case 6:
							target[index] = value;
							target = decoded;
							index = 8;
							encoded = "";
							next = 7;
							continue decoding;
						case 7:
							target[index] = value;
							break decoding;
						case 8:
							keyValue = value;
							encoded = "";
							next = 9;
							continue decoding;
						case 9:
							valueValue = value;
							encoded = "";
							next = 10;
							continue decoding;
						case 10:
							pathValue = value;
							encoded = "";
							next = 11;
							continue decoding;
						case 11:
							nameValue = value;
							encoded = "";
							next = -1;
							continue decoding;
						default:
							target[index] = value;
							target = decoded;
							index = 1;
							encoded = "";
							next = 0;
							continue decoding;
					}
				}
				state = 0;
			}
		}
		defaultKey = keyValue;
		defaultValue = valueValue;
		defaultPath = pathValue;
		defaultName = nameValue;
		settingStrings = decoded;
		LOGGER = getLogger(WebGISLogger.class.getName());
	}
}
