package art.servers.controller;

import art.library.interop.InteropParameters;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.utils.synchro.Mutex;
import art.servers.Shared;
import art.servers.configuration.ConfigurationListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class in charge of opening the listener service
 * 
 */
public class ControllerListener_1 extends Controller {
    // listener configuration
    private ConfigurationListener configuration = null;
    // list of current connections
    private List<Connection> lconnection = new ArrayList<Connection>();
    // listener implementation
    private ListenerImplementation implementation = null;
    // current ServerSocket
    private ServerSocket serverSocket = null;
    // Class mutex
    private Mutex mutex = new Mutex();

    private String name = null;

    // Connections from addresses containing this mask are rejected
    public String mask = "-";

    // Blocked clients
    private ConcurrentHashMap<String, String> hblocked = new ConcurrentHashMap<String, String>();

    public ControllerListener_1(ConfigurationListener configuration) {
	name = Shared.getMessage("Controller listener");
	this.configuration = configuration;
	implementation = new ListenerImplementation();

	setName(name);
	start();
    }

    public ListenerImplementation getListenerImplementation() {
	return implementation;
    }

    public void setListenerImplementation(ListenerImplementation implementation) {
	this.implementation = implementation;
    }

    @Override
    public void run() {
	Shared.traceInformation(name, "Starting");

	try {
	    sleep(10000);
	} catch (Exception exception) {
	}

	// Executes listening service
	Socket socket = null;
	boolean connect = true;
	while (!this.isInterrupted() && !exit) {
	    if (Shared.isServerEnabled()) {
		try {
		    if (configuration.address.indexOf("10.136.") >= 0) {
			try {
			    // Connects to listening port and accepts new connections
			    connect();
			    sleep(25);
			    socket = serverSocket.accept();
			    mutex.lockWrite();
			    try {
				connect = true;

				try {
				    if (socket.getInetAddress().getHostAddress().indexOf(mask) >= 0) {
					connect = false;
					socket.close();
				    } else if (hblocked.containsKey(socket.getInetAddress().getHostAddress())) {
					connect = false;
					socket.close();
				    }
				} catch (Exception exception) {
				}

				if (connect == true) {
				    if (lconnection.size() < configuration.connections && configuration.connections >= 0) {
					// Adds connection to connection list
					Connection conexion = new Connection(socket);
					lconnection.add(conexion);

					// Starts connection
					conexion.start();
				    } else {
					Shared.println(name, Shared.getMessage("Maximum connections reached. Disconnecting") + " "
						+ socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
					socket.close();
				    }
				}
			    } finally {
				mutex.releaseWrite();
			    }
			} catch (SocketTimeoutException exception) {
			} catch (Exception exception) {
			    disconnect();
			    try {
				sleep(100);
			    } catch (Exception exception2) {
			    }
			}
		    } else {
			try {
			    // Connects to listening port and accepts new connections
			    connect();
			    sleep(25);
			    socket = serverSocket.accept();
			    mutex.lockWrite();
			    try {
				if (lconnection.size() < configuration.connections && configuration.connections >= 0) {
				    // Adds connection to connection list
				    Connection conexion = new Connection(socket);
				    lconnection.add(conexion);

				    // Starts connection
				    conexion.start();
				} else {
				    Shared.println(name, Shared.getMessage("Maximum connections reached. Disconnecting") + " "
					    + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
				    socket.close();
				}
			    } finally {
				mutex.releaseWrite();
			    }
			} catch (SocketTimeoutException exception) {
			} catch (Exception exception) {
			    disconnect();
			    try {
				sleep(100);
			    } catch (Exception exception2) {
			    }
			}
		    }
		} catch (Exception exception) {
		}
	    } else {
		mutex.lockRead();
		try {
		    for (Connection connection : lconnection) {
			connection.interrupt();
		    }
		} finally {
		    mutex.releaseRead();
		}
	    }
	}

	Shared.traceInformation(name, "Finishing");

	disconnect();
    }

    private void connect() {
	// Opens the listen port
	if (serverSocket != null) {
	    return;
	}
	disconnect();
	try {
	    serverSocket = new ServerSocket(configuration.port);
	    serverSocket.setSoTimeout(configuration.timeout);
	    Shared.traceInformation(name, "Listening", Shared.getMessage("Port") + " = " + configuration.port);
	} catch (Exception exception) {
	    Shared.traceError(name, "Listening", Shared.getMessage("Port") + " = " + configuration.port, exception);
	    try {
		sleep(60000);
	    } catch (Exception exception2) {
	    }
	}
    }

    private void disconnect() {
	if (serverSocket != null) {
	    Shared.traceInformation(name, "Disconnecting");
	    try {
		serverSocket.close();
	    } catch (Exception exception) {
	    }
	    serverSocket = null;
	}
    }

    /**
     * Connection status class
     */
    private class Connection extends Thread {
	// listening socket
	private Socket socket;
	// connection address
	private String address;
	// connection name
	private String name;

	/**
	 * Connection creator
	 */
	public Connection(Socket socket) throws SocketException {
	    this.address = socket.getInetAddress().getHostAddress();
	    this.name = address + ":" + socket.getPort();
	    this.socket = socket;
	    this.socket.setSoTimeout(configuration.timeoutConnection);
	    setName("Connection Listener " + this.name);
	}

	/**
	 * Runs the connection listener
	 */
	@Override
	public void run() {
	    try {
		DataInputStream dis = new DataInputStream(socket.getInputStream());
		DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

		while (!this.isInterrupted() && !exit) {
		    listen(address, dis, dos);
		    if (configuration.timeout > 0 || configuration.timeoutConnection > 0) {
			throw new Exception("CLOSE");
		    }
		}
	    } catch (Exception exception) {
	    }

	    // Closes and removes the connection
	    close();
	}

	private void close() {
	    try {
		socket.close();
	    } catch (Exception exception) {
	    }

	    // Removes the connection listener
	    {
		mutex.lockWrite();
		lconnection.remove(this);
		mutex.releaseWrite();
	    }
	}
    }

    /**
     * listens to the connection to receive transactions. The order of the data
     * written to the stream must follow the following pattern: String =
     * operation. String = class whose single parameter is. int = object
     * size to receive = byte[] = object that is a byte representation by
     * serialization and compression of class instance (class).
     * 
     * @param dis
     * @param dos
     * @throws Exception
     */
    private void listen(DataInputStream dis, DataOutputStream dos) throws Exception {
	if (hblocked.containsKey(name)) {
	    throw new Exception("BLOCKED");
	}

	// reads the operation
	String methodName = dis.readUTF();

	if (hblocked.containsKey(name)) {
	    throw new Exception("BLOCKED");
	}

	// reads the identifier of the class associated with the object to be
	// received
	String parameterClassName = dis.readUTF();

	if (hblocked.containsKey(name)) {
	    throw new Exception("BLOCKED");
	}

	// reads the size of the object
	int parameterLength = dis.readInt();

	if (hblocked.containsKey(name)) {
	    throw new Exception("BLOCKED");
	}

	// reads the object, as far as it arrives
	byte[] parameterData = dis.readNBytes(parameterLength);

	// #BLOCK OLD CLIENTS
	if (name.indexOf("10.136.") >= 0 && mask.length() > 2) {
	    try {
		// Process the received parameter, deserializing the
		// parameter
		InteropParameters parameters = (InteropParameters) Serialization.decompress(InteropParameters.class, parameterData);

		String service = (String) parameters.getParameterValue("service");

		if (service.indexOf("transactions_") >= 0) {
		    String operation = (String) parameters.getParameterValue("operation");

		    if (operation.equalsIgnoreCase("getDevices")) {
			hblocked.put(name, name);

			Shared.println(name, "ADDED BLOCKED OLD CLIENT: " + name);

			throw new Exception("BLOCKED");
		    }
		}
	    } catch (Exception exception) {
	    }
	}
	// #BLOCK OLD CLIENTS

	if (hblocked.containsKey(name)) {
	    throw new Exception("BLOCKED");
	}

	// process the received data
	listen(methodName, parameterClassName, parameterData, dos);
    }

    /**
     * listens to the connection to receive transactions. The order of the data
     * written to the stream must follow the following pattern: String =
     * operation. String = class whose single parameter is. int = object
     * size to receive = byte[] = object that is a byte representation by
     * serialization and compression of class instance (class).
     * 
     * @param dis
     * @param dos
     * @throws Exception
     */
    private void listen(String name, DataInputStream dis, DataOutputStream dos) throws Exception {
	// reads the operation
	String methodName = dis.readUTF();

	// reads the identifier of the class associated with the object to be
	// received
	String parameterClassName = dis.readUTF();

	// reads the size of the object
	int parameterLength = dis.readInt();

	// reads the object, as far as it arrives
	byte[] parameterData = dis.readNBytes(parameterLength);

	// process the received data
	listen(methodName, parameterClassName, parameterData, dos);
    }

    /**
     * listens to the connection for receive transactions
     * 
     * @param methodName
     * @param parameterClassName
     * @param parameterData
     * @param dos
     * @throws Exception
     */
    private void listen(String methodName, String parameterClassName, byte[] parameterData, DataOutputStream dos) throws Exception {
	Object result = null;

	try {
	    // Gets  method to be called in listening class. If the type of the 
	    // transaction is class = "" does not process the parameter but directly
	    // invoke method.
	    Method method = null;

	    if (parameterClassName.length() > 0) {
		// Gets the method to invoke, of the parameter's class
		Class<?> parameterClass = Class.forName(parameterClassName, false, ControllerListener_1.class.getClassLoader());
		method = ControllerListener.resolveMethod(implementation, methodName, parameterClass);

		// Process the received parameter, deserializing the
		// parameter
		Object objectParameter = Serialization.decompress(parameterClass, parameterData);

		// Invoke method
		result = method.invoke(implementation, objectParameter);
	    } else {
		method = ControllerListener.resolveMethod(implementation, methodName);
		result = method.invoke(implementation);
	    }

	    // Sends response to calling client/servlet
	    if (result != null) {
		dos.writeUTF(methodName);
		dos.writeUTF(result.getClass().getName());
		byte[] data = Serialization.compress(result);
		dos.writeInt(data.length);
		dos.write(data);
		dos.flush();
	    } else if (method.getReturnType() == void.class) {
		dos.writeUTF(methodName);
		dos.writeUTF(void.class.getName());
		dos.writeInt(0);
		dos.flush();
	    } else {
		// Sends return type null exception
		SerializationException exception = new SerializationException("Return type null");

		dos.writeUTF(methodName);
		dos.writeUTF(exception.getClass().getName());
		dos.writeUTF(exception.getMessage());
		dos.flush();
	    }
	} catch (InvocationTargetException exception) {
	    SerializationException cause = null;
	    if (exception.getCause() instanceof SerializationException) {
		cause = (SerializationException) exception.getCause();
	    } else {
		cause = new SerializationException(String.valueOf(exception.getCause()));
	    }

	    dos.writeUTF(methodName);

	    dos.writeUTF(cause.getClass().getName());

	    if (cause.getStackMessage().length() > 0) {
		dos.writeUTF(cause.getStackMessage());
	    } else {
		dos.writeUTF(cause.getMessage());
	    }
	    dos.flush();
	} catch (NoSuchMethodException exception) {
	    // Sends method does not exist exception
	    SerializationException serializationException = new SerializationException("Method does not exists");

	    dos.writeUTF(methodName);
	    dos.writeUTF(serializationException.getClass().getName());
	    dos.writeUTF(serializationException.getMessage());
	    dos.flush();
	} catch (Exception exception) {
	    // Rethrows as serialization exception
	    exception.printStackTrace();
	    throw new SerializationException(exception.getMessage());
	}
    }

    /**
     * Returns the number of current connections held from the indicated
     * address.
     * 
     * @param address
     * @return
     */
    private int getConnections(String address) {
	int result = 0;

	mutex.lockRead();
	try {
	    for (Connection conexion : lconnection) {
		try {
		    if (conexion.address.equals(address)) {
			result++;
		    }
		} catch (Exception exception) {
		}
	    }
	} finally {
	    mutex.releaseRead();
	}
	return result;
    }
}
