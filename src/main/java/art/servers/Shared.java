package art.servers;

import art.library.model.devices.Device;
import art.library.model.devices.user.UserPermission;
import art.library.model.transactions.traces.Note;
import art.library.model.transactions.traces.Trace;
import art.library.utils.licence.Licence;
import art.library.utils.mail.MailMessage;
import art.library.utils.mail.SMTP;
import art.library.utils.mail.SMTPConfiguration;
import art.library.utils.resources.Resources;
import art.library.utils.synchro.Mutex;
import art.servers.configuration.Configuration;
import art.servers.controller.Controller;
import art.servers.controller.ControllerDatabase;
import art.servers.controller.ControllerDevice;
import art.servers.controller.ControllerListener;
import art.servers.controller.ControllerListenerDebug;
import art.servers.controller.ControllerListenerHttp;
import art.servers.controller.ControllerListenerHttps;
import art.servers.controller.ControllerListenerRTZ;
import art.servers.controller.ControllerNtpHttp;
import art.servers.controller.ControllerProcessInformation;
import art.servers.controller.ControllerStatus;
import art.servers.controller.ControllerTransactions;
import art.servers.controller.ControllerUserPermissions;
import art.servers.controller.FactoryController;
import art.servers.gui.ArticWindow;
import art.servers.types.HttpAuthentication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared class has static and global variables and their methods
 *
 */
public class Shared {

    /**
     * application code
     */
    private static String applicationCode = null;
    /**
     * application name
     */
    private static String applicationName = null;
    /**
     * true if debug mode is enabled
     */
    public static boolean debug = false;
    /**
     * property to reload the devices and component
     */
    public static boolean reloadDevices = false;
    /**
     * property to restore the values of all devices
     */
    public static boolean restoreDevices = false;
    /**
     * Configuration object with the client configuration
     */
    public static Configuration configuration = null;
    /**
     * Model object of the application
     */
    public static Model model = null;
    /**
     * Factory of the device controllers
     */
    public static FactoryController factory = null;
    /**
     * controller of the server status
     */
    public static ControllerStatus controllerStatus = null;
    /**
     * controller of the databases
     */
    public static ControllerDatabase controllerDatabase = null;
    /**
     * controller to manage if the application has an event 
     */
    public static ControllerListener controllerListener = null;
    /**
     * RTZ listener controller
     */
    public static ControllerListenerRTZ controllerListenerRTZ = null;
    /**
     * controller of the transactions of the application
     */
    public static ControllerTransactions controllerTransactions = null;
    /**
     * controller of operations of the application
     */
    public static ControllerListenerHttp controllerListenerHttp = null;
    /**
     * controller of operations of the application
     */
    public static ControllerListenerHttps controllerListenerHttps = null;
    /**
     * controller of the user permissions of the application
     */
    public static ControllerUserPermissions controllerUserPermissions = null;
    /**
     * controller of the process information of the application
     */
    public static ControllerProcessInformation controllerProcessInformation = null;
    /**
     * controller of ntp of the application
     */
    public static ControllerNtpHttp controllerNtpHttp = null;
    /**
     * list of controllers of the server
     */
    public static List<Controller> lcontroller = new CopyOnWriteArrayList<>();
    /**
     * users permissions dictionary where the key is the username
     */
    private static HashMap<String, UserPermission> usersPermissions = new HashMap<>();
    /**
     * window of the application
     */
    public static ArticWindow window = null;
    /**
     * controller to handle all debug information of ARTIC
     */
    public static ControllerListenerDebug controllerListenerDEBUG = null;
    /**
     * mutex to manage the user permissions
     */
    private static Mutex mutexUserPermissions = new Mutex();
    // Results of login
    public static int RESULT_OK = 0;
    public static int ERROR_WRONG_PASSWORD = 1;
    public static int ERROR_FIRST_ACCESS = 2;
    public static int ERROR_BLOCKED_USER = 3;
    public static int ERROR_BLOCKED_ADDRESS = 4;

    /**
     * function to set the application code
     *
     * @param code server code
     */
    public static void setApplicationCode(String code) {
        Shared.applicationCode = code;
    }

    /**
     * function to set the application name
     *
     * @param name server name
     */
    public static void setApplicationName(String name) {
        Shared.applicationName = name;
    }

    /**
     * function that gets the server name
     *
     * @return server name
     */
    public static String getApplicationName() {
        return Shared.applicationName;
    }

    /**
     * function that gets the server code
     *
     * @return server code
     */
    public static String getApplicationCode() {
        return Shared.applicationCode;
    }

    /**
     * function that gets the language of configuration
     *
     * @return string with language of the configuration
     */
    public static String getLanguage() {
        return Shared.configuration.general.language;
    }

    /**
     * sets the language
     *
     * @param language language to set
     */
    public static void setLanguage(String language) {
        try {
            Shared.configuration.setLanguage(language);
        } catch (Exception e) {

        }
    }

    /**
     * function that gets the message of this object identifier in the language
     *
     * @param language language to translate
     * @param identifier object identifier
     * @return string message of this identifier in the language
     */
    public static String getMessage(String language, String identifier) {
        if (Shared.configuration == null) {
            return identifier;
        }
        return Shared.configuration.getMessage(language, identifier);
    }

    /**
     * function that gets the permissions of a user
     *
     * @param username
     * @return user permissions, or null if they can not be read
     */
    public static UserPermission getUserPermission(String username) {
        try {
            Shared.mutexUserPermissions.lockRead();
            return Shared.usersPermissions.get(username);
        } catch (Exception e) {
            return null;
        } finally {
            Shared.mutexUserPermissions.releaseRead();
        }
    }

    /**
     * function that sets the user permissions
     *
     * @param username
     * @param permission new user permissions
     */
    public static void setUserPermission(String username, UserPermission permission) {
        try {
            Shared.mutexUserPermissions.lockWrite();
            Shared.usersPermissions.put(username, permission);
        } catch (Exception e) {

        } finally {
            Shared.mutexUserPermissions.releaseWrite();
        }
    }

    /**
     * function that gets the message of this object identifier
     *
     * @param identifier object identifier
     * @return string message of this identifier
     */
    public static String getMessage(String identifier) {
        try {
            return Shared.configuration.getMessage(identifier);
        } catch (Exception e) {
            return identifier;
        }
    }

    /**
     * function that gets the device controller of the type T of Server
     * if the controller does not exist it throws a ServerException
     *
     * @param <T>
     * @param device
     * @return T device controller
     * @throws ServerException
     */
    public static <T> T getDeviceController(Device device) throws ServerException {
        return Shared.getDeviceController(device.getIdentifier());
    }

    /**
     * function that gets the device controller of the type T of Server
     * if the controller does not exist it throws a ServerException
     *
     * @param <T>
     * @param identifier device identifier
     * @return T device controller
     * @throws ServerException
     */
    public static <T> T getDeviceController(String identifier) throws ServerException {
        try {
            for (Controller controller : Shared.lcontroller) {
                if (controller instanceof ControllerDevice) {
                    ControllerDevice controllerDevice = (ControllerDevice) controller;
                    if (identifier.equals(controllerDevice.getDevice().getIdentifier())) {
                        return (T) controller;
                    }
                }
            }
        } catch (Exception e) {

        }
        throw new ServerException("Device controller does not exists(" + identifier + ")");
    }

    /**
     * function that gets the device controller of the type T of Server
     * if the controller does not exist it throws a ServerException
     *
     * @param <T>
     * @param classname
     * @param number
     * @return T device controller
     * @throws ServerException
     */
    public static <T> T getDeviceController(String classname, int number) throws ServerException {
        try {
            for (Controller controller : Shared.lcontroller) {
                if (controller instanceof ControllerDevice) {
                    ControllerDevice controllerDevice = (ControllerDevice) controller;
                    Device device = controllerDevice.getDevice();
                    if (device.getClassName().equalsIgnoreCase(classname) && device.getDeviceInformation() != null && device.getDeviceInformation().number == number) {
                        return (T) controller;
                    }
                }
            }
        } catch (Exception e) {

        }
        throw new ServerException("Device controller does not exists");
    }

    /**
     * function that gets the list of device controllers of Server
     * if there are none it returns an empty list
     *
     * @return devices controller
     * @throws ServerException
     */
    public static List<ControllerDevice> getDeviceControllers() throws ServerException {
        List<ControllerDevice> result = new ArrayList<>();
        try {
            for (Controller controller : Shared.lcontroller) {
                if (controller instanceof ControllerDevice) {
                    result.add((ControllerDevice) controller);
                }
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * function that returns true if the device controller exists and false
     * otherwise
     *
     * @param device
     * @return TRUE if device controller exists
     */
    public static boolean existsDeviceController(Device device) {
        return Shared.existsDeviceController(device.getIdentifier());
    }

    /**
     * function that returns true if the device controller exists and false
     * otherwise
     *
     * @param identifier device identifier
     * @return TRUE if device controller exists
     */
    public static boolean existsDeviceController(String identifier) {
        try {
            for (Controller controller : Shared.lcontroller) {
                if (controller instanceof ControllerDevice) {
                    ControllerDevice controllerDevice = (ControllerDevice) controller;
                    if (controllerDevice.getDevice().getIdentifier().equals(identifier)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * function that returns true if all mail have been sent
     *
     * @param device
     * @param message
     * @return true if message has been sent
     */
    public static boolean mailNotificacion(Device device, MailMessage message) {
        boolean result = true;
        for (SMTPConfiguration configuration : Shared.configuration.lsmtp) {
            try {
                configuration.smtpPassword = Licence.decrypt(configuration.smtpPassword);
            } catch (Exception e) {

            }
            try {
                new SMTP(configuration).send(message);
            } catch (Exception exception) {
                result = false;
            }
        }
        return result;
    }

    /**
     * function that returns whether the server is enabled; it always is
     *
     * @return true
     */
    public static boolean isServerEnabled() {
        return true;
    }

    /**
     * function that gets the version of the application
     *
     * @return string with version of application
     */
    public static String version() {
        String message = "";
        try {
            String data = new String(Resources.getResourceData("version.properties"));
            data = data.replaceAll("(?m)^\\s*\\r?\\n|\\r?\\n\\s*(?!.*\\r?\\n)", "");
            String[] lines = data.split("\\r?\\n");
            message += lines[2].replace("major=", "") + "."
                    + lines[3].replace("minor=", "") + "."
                    + lines[4].replace("revision=", "") + " "
                    + lines[5].replace("=", " ") + ", "
                    + lines[1].replace("date=", "");
        } catch (Exception e) {

        }
        return message;
    }

    /**
     * function that prints the version of the application
     *
     * @param applicationName application name
     * @param fileName resource file that has the version information
     */
    public static void printVersion(String applicationName, String fileName) {
        try {
            String data = new String(Resources.getResourceData(fileName));
            data = data.replaceAll("(?m)^\\s*\\r?\\n|\\r?\\n\\s*(?!.*\\r?\\n)", "");
            String[] lines = data.split("\\r?\\n");
            Shared.println(applicationName, "Version: "
                    + lines[2].replace("major=", "") + "."
                    + lines[3].replace("minor=", "") + "."
                    + lines[4].replace("revision=", "") + " "
                    + lines[5].replace("=", " ") + ", "
                    + lines[1].replace("date=", ""));
        } catch (Exception e) {

        }
    }

    /**
     * function that gets a trace object with application journal
     *
     * @return new trace
     */
    public static Trace getTrace() {
        Trace trace = new Trace();
        trace.timestamp = System.currentTimeMillis();
        trace.username = Shared.getApplicationName();
        trace.application = Shared.getApplicationName();
        try {
            trace.sourceComputer = InetAddress.getLocalHost().getHostName();
            trace.destinationComputer = trace.sourceComputer;
        } catch (Exception e) {

        }
        return trace;
    }

    /**
     * function that shutdown application
     */
    public static void exit() {
        for (Controller controller : Shared.lcontroller) {
            try {
                controller.close();
            } catch (Exception e) {

            }
        }
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 5000);
    }

    /**
     * function that gets the value of property as a boolean
     *
     * @param key property 
     * @return value of the property
     */
    public static boolean getPropertyValueBoolean(String key) {
        try {
            return Boolean.parseBoolean(System.getProperty(key));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * function that gets the value of property as a string
     *
     * @param key property 
     * @return value of the property
     */
    public static String getPropertyValueString(String key) {
        try {
            return System.getProperty(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * function that sets a message in the debug console
     *
     * @param trace trace information to show
     * @param isToSaveFile TRUE if this information needs to be saved to file
     */
    public static void println(Trace trace, boolean isToSaveFile) {
        try {
            Shared.controllerListenerDEBUG.println(trace, isToSaveFile);
        } catch (Exception e) {

        }
    }

    /**
     * function that sets a message in the debug console
     *
     * @param service
     * @param message information to show
     */
    public static void println(String service, String message) {
        try {
            Shared.controllerListenerDEBUG.println(new Note(Trace.INFORMATION, service + " | " + message), false);
        } catch (Exception e) {

        }
    }

    /**
     * function that sets an exception message in error mode in the debug console
     *
     * @param service
     * @param exception
     */
    public static void println(String service, Exception exception) {
        try {
            Shared.controllerListenerDEBUG.println(new Note(Trace.ERROR, service + " | " + exception.toString()), false);
        } catch (Exception e) {

        }
    }

    /**
     * function that sets a message in error mode in the debug console
     *
     * @param service
     * @param message information to show
     */
    public static void printerr(String service, String message) {
        try {
            Shared.controllerListenerDEBUG.println(new Note(Trace.ERROR, service + " | " + message), false);
        } catch (Exception e) {

        }
    }

    /**
     * function that sets an exception in error mode in the debug console
     *
     * @param service
     * @param exception information to show
     */
    public static void printstack(String service, Exception exception) {
        try {
            StringWriter sw = new StringWriter();
            exception.printStackTrace(new PrintWriter(sw));
            Shared.controllerListenerDEBUG.println(new Note(Trace.ERROR, service + " | " + sw.toString()), false);
        } catch (Exception e) {

        }
    }

    /**
     * function that sets a message in success mode in the debug console
     *
     * @param service
     * @param message information to show
     */
    public static void printcorrect(String service, String message) {
        try {
            Shared.controllerListenerDEBUG.println(new Note(Trace.SUCCESS, service + " | " + message), false);
        } catch (Exception e) {

        }
    }

    /**
     * function that sets a message in warning mode in the debug console
     *
     * @param service
     * @param message information to show
     */
    public static void printwarning(String service, String message) {
        try {
            Shared.controllerListenerDEBUG.println(new Note(Trace.WARNING, service + " | " + message), false);
        } catch (Exception e) {

        }
    }

    /**
     * function that sets a trace message in information mode
     *
     * @param service service of the trace
     * @param action action of the trace
     */
    public static Trace traceInformation(String service, String action) {
        Trace trace = Trace.getTraceInformation(Shared.getApplicationName(), service, Shared.getMessage(action), Shared.getMessage("Success"));
        Shared.println(trace, true);
        return trace;
    }

    /**
     * function to set a trace information message in information mode
     *
     * @param service service of the trace
     * @param action action of the trace
     * @param resource resource of the trace
     */
    public static Trace traceInformation(String service, String action, String resource) {
        Trace trace = Trace.getTraceInformation(Shared.getApplicationName(), service, Shared.getMessage(action), Shared.getMessage("Success"));
        trace.resource = resource;
        Shared.println(trace, true);
        return trace;
    }

    /**
     * function to set a trace information message in information mode
     *
     * @param service service of the trace
     * @param action action of the trace
     * @param authentication http authentication object
     */
    public static Trace traceInformation(String service, String action, HttpAuthentication authentication, String language) {
        Trace trace = Trace.getTraceInformation(Shared.getApplicationName(), service, Shared.getMessage(language, action), Shared.getMessage(language, "Success"));
        if (authentication != null) {
            trace.username = authentication.username;
            trace.sourceComputer = authentication.address;
        }
        Shared.println(trace, true);
        return trace;
    }

    /**
     * function to set a trace information message in information mode
     *
     * @param service service of the trace
     * @param action action of the trace
     * @param resource trace resource
     * @param authentication http authentication object
     */
    public static Trace traceInformation(String service, String action, String resource, HttpAuthentication authentication, String language) {
        Trace trace = Trace.getTraceInformation(Shared.getApplicationName(), service, Shared.getMessage(language, action), Shared.getMessage(language, "Success"));
        if (authentication != null) {
            trace.username = authentication.username;
            trace.sourceComputer = authentication.address;
        }
        trace.resource = resource;        
        Shared.println(trace, true);
        return trace;
    }

    /**
     * function to set a trace information message in success mode
     *
     * @param service service of the trace
     * @param action action of the trace
     */
    public static Trace traceSuccess(String service, String action) {
        Trace trace = Shared.traceInformation(service, action);
        trace.type = Trace.SUCCESS;
        return trace;
    }

    /**
     * function to set a trace information message in success mode
     *
     * @param service service of the trace
     * @param action action of the trace
     * @param resource trace resource
     */
    public static Trace traceSuccess(String service, String action, String resource) {
        Trace trace = Shared.traceInformation(service, action, resource);
        trace.type = Trace.SUCCESS;
        return trace;
    }

    /**
     * function to set a trace information message in success mode
     *
     * @param service service of the trace
     * @param action action of the trace
     * @param authentication http authentication object
     */
    public static Trace traceSuccess(String service, String action, HttpAuthentication authentication, String language) {
        Trace trace = Shared.traceInformation(service, action, authentication, language);
        trace.type = Trace.SUCCESS;
        return trace;
    }

    /**
     * function to set a trace information message in success mode
     *
     * @param service service of the trace
     * @param action action of the trace
     * @param resource trace resource
     * @param authentication http authentication object
     */
    public static Trace traceSuccess(String service, String action, String resource, HttpAuthentication authentication, String language) {
        Trace trace = Shared.traceInformation(service, action, resource, authentication, language);
        trace.type = Trace.SUCCESS;
        return trace;
    }

    /**
     * function to set a trace information message in error mode
     *
     * @param service service of the trace
     * @param action action of the trace
     * @param exception thrown exception
     * @param authentication http authentication object
     */
    public static Trace traceError(String service, String action, Exception exception, HttpAuthentication authentication, String language) {
        Trace trace = Trace.getTraceError(Shared.getApplicationName(), service, Shared.getMessage(language, action), exception);
        if (authentication != null) {
            trace.username = authentication.username;
            trace.sourceComputer = authentication.address;
        }
        Shared.println(trace, true);
        return trace;
    }

    /**
     * function to set a trace information message in error mode
     *
     * @param service service of the trace
     * @param action action of the trace
     * @param resource resource of the trace
     * @param exception thrown exception
     * @param authentication http authentication object
     */
    public static Trace traceError(String service, String action, String resource, Exception exception, HttpAuthentication authentication, String language) {
        Trace trace = Trace.getTraceError(Shared.getApplicationName(), service, Shared.getMessage(language, action), exception);
        if (authentication != null) {
            trace.username = authentication.username;
            trace.sourceComputer = authentication.address;
        }
        trace.resource = resource;
        Shared.println(trace, true);
        return trace;
    }

    /**
     * function to set a trace information message in error mode
     *
     * @param service service of the trace
     * @param action action of the trace
     * @param exception thrown exception
     */
    public static Trace traceError(String service, String action, Exception exception) {
        Trace trace = Trace.getTraceError(Shared.getApplicationName(), service, Shared.getMessage(action), exception);
        Shared.println(trace, true);
        return trace;
    }

    /**
     * function to set a trace information message in error mode
     *
     * @param service service of the trace
     * @param action action of the trace
     * @param resource resource of the trace
     * @param exception thrown exception
     */
    public static Trace traceError(String service, String action, String resource, Exception exception) {
        Trace trace = Trace.getTraceError(Shared.getApplicationName(), service, Shared.getMessage(action), exception);
        trace.resource = resource;
        Shared.println(trace, true);
        return trace;
    }

    /**
     * function to set a trace information message in error mode
     *
     * @param service service of the trace
     * @param action action of the trace
     * @param resource resource of the trace
     * @param exception error description
     */
    public static Trace traceError(String service, String action, String resource, String exception) {
        Trace trace = Trace.getTraceError(Shared.getApplicationName(), service, Shared.getMessage(action), exception);
        trace.resource = resource;
        Shared.println(trace, true);
        return trace;
    }

    /**
     * function to set a trace information message in warning mode
     *
     * @param service service of the trace
     * @param action action of the trace
     * @param resource trace resource
     */
    public static Trace traceWarning(String service, String action, String resource) {
        Trace trace = Trace.getTraceWarning(Shared.getApplicationName(), service, Shared.getMessage(action), Shared.getMessage("Success"));
        trace.resource = Shared.getMessage(resource);
        Shared.println(trace, true);
        return trace;
    }

    /**
     * function to set a trace information message in warning mode
     *
     * @param service service of the trace
     * @param action action of the trace
     * @param resource trace resource
     * @param result result of the trace action
     */
    public static Trace traceWarning(String service, String action, String resource, String result) {
        Trace trace = Trace.getTraceWarning(Shared.getApplicationName(), service, Shared.getMessage(action), Shared.getMessage(result));
        trace.resource = Shared.getMessage(resource);
        Shared.println(trace, true);
        return trace;
    }
}
