package unsw.cse.mica.runner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unsw.cse.mica.util.Debug;

/**
 * 
 * This class provides the settings for an MICA process, such as home
 * directory, port number etc. 
 * 
 */
public abstract class ProcessSettings {
	
	public static final String ELEMENT_JAVA = "java";
	
	public static final String ELEMENT_VMARG = "vmarg";
	
	public static final String ELEMENT_LIBPATH = "libPath";
	
	public static final String ELEMENT_CLASSPATH = "classpath";
	
	public static final String ELEMENT_HOME = "home";
	
	public static final String ELEMENT_PORT = "port";
	
	public static final String ELEMENT_TRANSPORT = "transport";
	
	public static final String ELEMENT_KEYSTORE = "keystore";
	
	public static final String ELEMENT_DEBUG = "debug";
	
	public static final String ELEMENT_TYPE_PATH = "typePath";

	public static final String ELEMENT_CATCH = "catch";
	
	public static final String ELEMENT_RESTART = "restart";
	
	public static final String RESTART_OFF = "off";

	public static final String RESTART_MANUAL = "manual";

	public static final String RESTART_AUTO = "auto";
	
	/**
	 * Default values for home, java, port, catchExceptions, logDir, restart
	 */
	public static final String DEFAULT_HOME = ".";
	public static final String DEFAULT_JAVA = "java";
	public static final int DEFAULT_PORT = 8500;
	public static final boolean DEFAULT_CATCH = true;
	public static final String DEFAULT_LOG_DIR = "logs";
	public static final String DEFAULT_RESTART = RESTART_MANUAL;

	
	/**
	 * Default transport settings: protocol, connection
	 */
	public static final String DEFAULT_TRANSPORT_PROTOCOL = "xml";
	public static final String DEFAULT_TRANSPORT_CONNECTION = "tcp";
	
	/**
	 * Default path to type files
	 */
	public static final String DEFAULT_TYPE_PATH = "config/type";
	
	/**
	 * Path to executable, extra parameters.
	 * Defaults to java 
	 */
	private String java = DEFAULT_JAVA;
	private List vmargs = new ArrayList();
	
	/**
	 * ArrayList of library paths to be added to the VM path
	 * at launch time.
	 */
	private ArrayList libraryPaths = new ArrayList();
	
	/**
	 * ArrayList of Class paths to be added to the VM path
	 * at launch time.
	 */
	private ArrayList classPaths = new ArrayList();
	
	/**
	 * Process home directory. Defaults to ".", home dir of service/application
	 */
	private String home = DEFAULT_HOME;
	
	/**
	 * TCP port of transport mechanism in objects agent. Defaults to 8500
	 */
	private int port = DEFAULT_PORT;

	/**
	 * Protocol of transport mechanism in objects agent. Defaults to "xml"
	 */
	private String transportProtocol = DEFAULT_TRANSPORT_PROTOCOL;
	
	/**
	 *  JSSE Connection type of transport mechanism in objects agent.
	 *  Defaults to "tcp"
	 */
	private String transportConnection = DEFAULT_TRANSPORT_CONNECTION;
	
	/**
	 * Password for JSSE Transport mechanism
	 */
	private String transportPassword = null;
	
	/**
	 * KeyStore used for ssl connections:
	 */
	private String keyStore;
	private String keyStorePassword;
	
	/**
	 * Debug level. Defaults to 10
	 */
	private int debug = Debug.DEFAULT_LEVEL;
	
	/**
	 * Type path. Defaults to "config/type"
	 */
	private String typePath = DEFAULT_TYPE_PATH;
	
    /**
     * Catch Java exceptions by default. Can be set to false.
     */
    private boolean catchExceptions = DEFAULT_CATCH;

    /**
     * Log directory. Defaults to "logs"
     */
    private String logDir = DEFAULT_LOG_DIR;
    
    /**
     * Restart mode. Defaults to "manual". Possible values are "off",
     * "manual", "auto".
     */
    private String restart = DEFAULT_RESTART;
   
    /**
     * Default constructor.
     * All settings take their default values.
     */
    public ProcessSettings() {
    }
    
    /**
     * Copy constructor.
     * @param settings ProcessSettings with values to be copied.
     */
    public ProcessSettings(ProcessSettings settings) {
    	java = settings.java; 
    	// The VM argument, library and class path lists are copied, so an entry added to either
    	// object stays out of the other.
    	vmargs = new ArrayList();
    	vmargs.addAll(settings.vmargs);
    	libraryPaths = new ArrayList();
    	libraryPaths.addAll(settings.libraryPaths);
    	classPaths = new ArrayList();
    	classPaths.addAll(settings.classPaths);
    	home = settings.home;
    	port = settings.port;
    	transportProtocol = settings.transportProtocol;
    	transportConnection = settings.transportConnection;
    	transportPassword = settings.transportPassword;
    	keyStore = settings.keyStore;
    	keyStorePassword = settings.keyStorePassword;
    	debug = settings.debug;
    	typePath = settings.typePath;
    	catchExceptions = settings.catchExceptions;
    	logDir = settings.logDir;
    	restart = settings.restart;
    }
    
	public String getJava() {
		return java;
	}

	public List getVMArgs() {
		return vmargs;
	}

    public ArrayList getLibraryPaths() {
    	return libraryPaths;
    }
    
    public ArrayList getClassPaths() {
    	return classPaths;
    }
  
	public String getHome() {
		return home;
	}
	
	public int getPort() {
		return port;
	}

	public String getTransportProtocol() {
		return transportProtocol;
	}

	public String getTransportConnection() {
		return transportConnection;
	}

	public String getTransportPassword() {
		return transportPassword;
	}

	public String getKeyStore() {
		return keyStore;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public int getDebug() {
		return debug;
	}

	public String getTypePath() {
		return typePath;
	}

	public boolean getCatchExceptions() {
		return catchExceptions;
	}

	public String getLogDir() {
		return logDir;
	}

    public String getRestart() {
        return restart;
    }

	/**
	 * Process settings specified in element in the context of
	 * object objectName.
	 * @param element Element with settings to process/.
	 * @param objectName Object for whom settings in the element are.
	 * @return false if the element is not a process setting.
	 */
	public boolean process(Element element, String objectName) {
		// Dispatches on tag name; each recognised element updates one setting and returns true.
		String tagName = element.getNodeName();
		if (tagName.equals(ELEMENT_JAVA)) {
			java = RunnerUtils.getStringAtt(
								element, 
								"app",
								objectName, 
								java); // default to getJava()
		}
		else if (tagName.equals(ELEMENT_VMARG)) {
			// A vmarg without a value is skipped with a warning rather than added as an empty
			// argument.
			String vmarg = element.hasAttribute("value")
						   ? element.getAttribute("value")
						   : null;
			if (vmarg != null) {
				vmargs.add(vmarg);
			}
			else {
				System.out.println(
					"Warning: ignoring invalid '" + tagName + "'" +
					" element in object " + objectName + " (no 'value' attribute present)");
			}
		}
		else if (tagName.equals(ELEMENT_LIBPATH)) {
			String libPath = element.hasAttribute("dir")
						   ? element.getAttribute("dir")
						   : null;
			if (libPath != null) {
				libraryPaths.add(libPath);
			}
			else {
				System.out.println(
					"Warning: ignoring invalid '" + tagName + "'" +
					" element in object " + objectName + " (no 'dir' attribute present)");
			}
		}
		else if (tagName.equals(ELEMENT_CLASSPATH)) {
			String classPath = element.hasAttribute("element")
							 ? element.getAttribute("element")
							 : null;
			if (classPath != null) {
				classPaths.add(classPath);
			}
			else {
				System.out.println(
					"Warning: ignoring invalid '" + tagName + "'" +
					" element in object " + objectName + " (no 'element' attribute present)");
			}
		}
		else if (tagName.equals(ELEMENT_HOME)) {
			home = RunnerUtils.getStringAtt(
								element, 
								"dir",
								objectName, 
								home); // default to getHome()
		}
		else if (tagName.equals(ELEMENT_PORT)) {
			// A non-numeric number attribute throws NumberFormatException out of process.
			port = RunnerUtils.getIntegerAtt(
								element,
								"number",
								objectName,
								port); // default to getPort() 	
		}
		else if (tagName.equals(ELEMENT_TRANSPORT)) {
			// Each transport attribute is read only when present, so a missing one keeps its
			// earlier value and prints no warning.
			if (element.hasAttribute("protocol"))
				transportProtocol = RunnerUtils.getStringAtt(
									element, 
									"protocol",
									objectName, 
									transportProtocol); // default to getTransportProtocol()
			if (element.hasAttribute("connection"))
				transportConnection = RunnerUtils.getStringAtt(
					element, 
					"connection",
					objectName, 
					transportConnection); // default to getTransportConnection()
			if (element.hasAttribute("password")){
				transportPassword = RunnerUtils.getStringAtt(
					element,
					"password",
					objectName,
					transportPassword); // default to getTransportPassword()
			}
			NodeList children = element.getChildNodes();
			for (int i = 0 ; i < children.getLength(); i++){
				Node child = children.item(i);
				// Only keystore children of a transport element are read; other children are
				// ignored, and text nodes can share the name check but fail the Element test
				// below.
				if (child.getNodeName().equals(ELEMENT_KEYSTORE)){
					if (children.item(i) instanceof Element){
						// If a keystore element lacks a location or password, the fixed fallback
						// values are used rather than the earlier settings.
						keyStore = RunnerUtils.getStringAtt(
							(Element)child,
							"location",
							objectName,
							"KeyStore");
						keyStorePassword = RunnerUtils.getStringAtt(
							(Element)child,
							"password",
							objectName,
							"123456");
					}
				}
			}
			
		}
		else if (tagName.equals(ELEMENT_DEBUG)) {
			// The current level is passed as a string so that a missing level attribute maps back
			// to the same level through Debug.getDebugLevel.
			debug = Debug.getDebugLevel(
								RunnerUtils.getStringAtt(
								element, 
								"level",
								objectName, 
								"" + debug)); // default to getDebug()
		}
		else if (tagName.equals(ELEMENT_TYPE_PATH)) {
			// Unlike the other settings, a typePath element without a dir attribute resets the
			// path to the default, not to the current value.
			typePath = RunnerUtils.getStringAtt(
								element, 
								"dir",
								objectName, 
								DEFAULT_TYPE_PATH);
		}
		else if (tagName.equals(ELEMENT_CATCH)) {
			// The warning context is the fixed name "runner" rather than objectName, and any value
			// other than "true" in any case reads as false.
			catchExceptions = RunnerUtils.getBooleanAtt(
							element, 
							"value", 
							"runner", 
							catchExceptions);
		}
		else if (tagName.equals(ELEMENT_RESTART)) {
            // Only the exact strings off, manual and auto are accepted; any other mode, including
            // a missing one, leaves restart unchanged and prints the same warning.
            String strRestart = element.hasAttribute("mode")
                                ? element.getAttribute("mode")
                                : null;
            if (strRestart != null && strRestart.equals(RESTART_OFF)) {
                restart = RESTART_OFF;
            }
            else if (strRestart != null && strRestart.equals(RESTART_MANUAL)) {
                restart = RESTART_MANUAL;
            }
            else if (strRestart != null && strRestart.equals(RESTART_AUTO)) {
                restart = RESTART_AUTO;
            }
            else {
                System.out.println(
                    "Warning: ignoring invalid '" + tagName + "'" +
                    " element in object " + objectName + " (no 'mode' attribute present)");
            }
		}		
		else {
			// Returning false lets the caller handle elements that are not process settings.
			return false; // couldn't process element
		}
		
		return true;
	}

    /**
     * sets the port number
     * @param port
     */
     public void setPort(int port){
     	this.port = port;
     }


	/**
	 * Adds exec params to given ArrayList to launch MICA process.
	 * The current class path and library path are extended with
	 * the configured extra paths.
	 * @param args ArrayList with exec arguments to add to.
	 */
	public void addExecArgs(ArrayList args) {
		// System properties used:
		Properties p = System.getProperties();
			
		// The executable comes first and VM args precede -classpath, since the launched command
		// needs them in that order.
		args.add(java);
		// Add extra VM args 
		args.addAll(vmargs);
		
		// Starts from the launching VM's own class path so the child process sees the same
		// classes, then appends the extra entries in order.
		String cp = p.getProperty("java.class.path");
		String libPath;
		args.add("-classpath");	
		
		// Add extra class paths
		if (classPaths.size() > 0) {
			for (int i = 0; i < classPaths.size(); i++) {
				cp = cp + File.pathSeparator + classPaths.get(i);
			}
		}
		
		args.add(cp);
		
		// Add extra library paths
		if (libraryPaths.size() > 0) {
			libPath = "-Djava.library.path=" + p.getProperty("java.library.path");
			for (int i = 0; i < libraryPaths.size(); i++) {
				libPath = libPath + File.pathSeparator + libraryPaths.get(i);
			}
			args.add(libPath);
		}
		
		// With an ssl connection the configured keystore doubles as the child's trust store; it is
		// null if no keystore element was read. Its password goes in the environment (addExecEnv).
		if (transportConnection.equals("ssl")){
			args.add(TRUSTSTORE_EXEC_ARG + getKeyStore());
		}
	}
	
	static final String TRUSTSTORE_EXEC_ARG = "-Djavax.net.ssl.trustStore=";
	static final String TRUSTSTORE_PASSWORD_ENV = "MICA_TRUSTSTORE_PASSWORD";

	/**
	 * Adds to the environment of the MICA process what must not show on its command line, where
	 * other users could read it: with an ssl connection, the keystore password ("null" if no
	 * keystore element was read), which the process's main sets by readExecEnv.
	 * @param env the environment of the process to launch.
	 */
	public void addExecEnv(Map env) {
		if (transportConnection.equals("ssl")){
			env.put(TRUSTSTORE_PASSWORD_ENV, "" + getKeyStorePassword());
		}
	}

	/**
	 * In the launched process: sets the passwords given by addExecEnv as the system properties
	 * the standard SSL classes read.
	 */
	static void readExecEnv() {
		if (System.getenv(TRUSTSTORE_PASSWORD_ENV) != null) {
			System.setProperty("javax.net.ssl.trustStorePassword", System.getenv(TRUSTSTORE_PASSWORD_ENV));
		}
		if (System.getenv(BlackboardSettings.KEYSTORE_PASSWORD_ENV) != null) {
			System.setProperty("javax.net.ssl.keyStorePassword", System.getenv(BlackboardSettings.KEYSTORE_PASSWORD_ENV));
		}
	}
	
	/** ProcessSettings param args */
	public static final String PARAM_HOME = "-home=";
	public static final String PARAM_PORT = "-port=";
	public static final String PARAM_TRANSPORT_PROTOCOL = "-transportProtocol=";
	public static final String PARAM_TRANSPORT_CONNECTION = "-transportConnection=";
	public static final String PARAM_TRANSPORT_PASSWORD = "-transportPassword=";
	public static final String PARAM_DEBUG = "-debug=";
	public static final String PARAM_TYPE_PATH = "-typePath=";
	public static final String PARAM_CATCH_TRUE = "-catch";
	public static final String PARAM_CATCH_FALSE = "-nocatch";
	
	/**
	 * Add parameters in parameter settings to (ArrayList) parameter.
	 * @param params ArrayList to add parameters to.
	 */
	public void addParamArgs(ArrayList params) {
		params.add(PARAM_HOME + home);
		params.add(PARAM_PORT + port);
		params.add(PARAM_TRANSPORT_PROTOCOL + transportProtocol);
		params.add(PARAM_TRANSPORT_CONNECTION + transportConnection);
		// The password parameter is omitted when none is set, so processArgs on the other side
		// keeps its own value.
		if(transportPassword!=null){
			params.add(PARAM_TRANSPORT_PASSWORD + transportPassword);
		}
		params.add(PARAM_DEBUG + debug);
		// Catching is always passed explicitly as -catch or -nocatch, so the receiver never falls
		// back to its default.
		params.add(catchExceptions ? PARAM_CATCH_TRUE : PARAM_CATCH_FALSE);
		params.add(PARAM_TYPE_PATH + typePath);
	}
	 
	/**
	 * Remove and process ProcessSettings-specific arguments from args, 
	 * and set this object's field accordingly.
	 * No settings are modified to defaults if parameters
	 * aren't present in the arguments.
	 * @param args ArrayList to obtain settings from.
	 */
	public void processArgs(ArrayList args) {
		// The index only advances when nothing was removed, because removal shifts the next
		// argument into position i.
		for (int i = 0; i < args.size();) {
			boolean removed = false;
			String arg = (String) args.get(i);
			if (arg.startsWith(PARAM_HOME)) {
				home = arg.substring(
							PARAM_HOME.length()); 
				removed = true;
			}
			else if (arg.startsWith(PARAM_PORT)) {
				// A non-numeric -port= value throws NumberFormatException and leaves later
				// arguments unprocessed.
				port = Integer.parseInt(
							arg.substring(
							PARAM_PORT.length())); 
				removed = true;
			}
			else if (arg.startsWith(PARAM_TRANSPORT_PROTOCOL)) {
				transportProtocol = arg.substring(
					PARAM_TRANSPORT_PROTOCOL.length());
				removed = true;
			}
			else if (arg.startsWith(PARAM_TRANSPORT_CONNECTION)) {
				transportConnection = arg.substring(
					PARAM_TRANSPORT_CONNECTION.length());
				removed = true;
			}
			else if (arg.startsWith(PARAM_TRANSPORT_PASSWORD)) {
				transportPassword = arg.substring(
					PARAM_TRANSPORT_PASSWORD.length());
				removed = true;
			}
			else if (arg.startsWith(PARAM_DEBUG)) {
				debug = Debug.getDebugLevel(
								arg.substring(
								PARAM_DEBUG.length()));
				removed = true;
			}
			else if (arg.equals(PARAM_CATCH_TRUE)) {
				catchExceptions = true;
				removed = true;
			}
			else if (arg.equals(PARAM_CATCH_FALSE)) {
				catchExceptions = false;
				removed = true;
			}
			else if (arg.startsWith(PARAM_TYPE_PATH)) {
				typePath = arg.substring(
								PARAM_TYPE_PATH.length());
				removed = true;
			} 
			
			if (removed) {
				args.remove(i);
			}
			else {
				i++;
			}
		}
	}
}
