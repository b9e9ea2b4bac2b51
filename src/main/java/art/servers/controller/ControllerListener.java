/*
 * Accepts TCP connections on a configured port and gives each client a thread that reads framed
 * requests and calls the matching public method on a ListenerImplementation by reflection, writing
 * the result back. The run loop owns the server socket and rebinds it through connect after
 * failures. Each Connection thread is added to lconnection by the run loop and removes itself,
 * both under the write side of mutex. Addresses put into hblocked are refused at accept time, and
 * open connections from them close at their next loop check.
 */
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
 * Controller Listener
 *
 */
public class ControllerListener  extends Controller {
	
	private ConfigurationListener configuration;
	private ServerSocket serverSocket;
	/**
	 * Live connection threads, guarded by mutex and limited by configuration.connections.
	 */
	private List<Connection> lconnection = new ArrayList<Connection>();
	private ListenerImplementation implementation = null;
	private Mutex mutex = new Mutex();
	private String name = null;
	/**
	 * Host addresses to refuse; key and value are both the address string, added when a client
	 * sends a transactions request without a version.
	 */
	private ConcurrentHashMap<String, String> hblocked = new ConcurrentHashMap<>();
	
	/**
	 * The thread starts at once; run reads configuration on every loop pass.
	 */
	public ControllerListener(ConfigurationListener configuration) {
		this.name = Shared.getMessage("Controller listener");
		this.configuration = configuration;
		implementation = new ListenerImplementation();
		this.setName(name);
		start();
	}
	
	/**
	 * Get listener implementation
	 */
	public ListenerImplementation getListenerImplementation() {
		return implementation;
	}
	
	/**
	 * Set listener implementation
	 */
	public void setListenerImplementation(ListenerImplementation implementation) {
		// Requests resolve and invoke methods on whatever object this field holds when they are
		// handled.
		this.implementation = implementation;
	}
	
	/**
	 * Run daemon listener
	 */
	public void run() {
		Shared.traceInformation(name, "Starting");
		
		// Init server setting delay
		try {
			// Ten-second delay before the first bind attempt.
			sleep(10000);
		} catch (Exception e) {}
		
		// Start listener
		while (!isInterrupted() && !exit) {
			if (Shared.isServerEnabled()) {
				try {
					// connect returns at once while a server socket exists, so binding happens
					// only on the first pass or after disconnect.
					connect();
					sleep(25);
					// Waits at most configuration.timeout ms; a timeout lands in the empty
					// SocketTimeoutException handler so the loop can recheck exit and server
					// enablement.
					Socket socket = serverSocket.accept();
					mutex.lockWrite();
					try {
						// Blocked addresses are closed with no reply.
						if (hblocked.containsKey(socket.getInetAddress().getHostAddress())) {
							socket.close();
						} else if (lconnection.size() < configuration.connections && configuration.connections >= 0) {
							Connection conexion = new Connection(socket);
							lconnection.add(conexion);
							// The entry is listed before the thread starts, so its close always
							// finds something to remove.
							conexion.start();
						} else {
							Shared.println(name, Shared.getMessage("Maximum connections reached. Disconnecting")+" "+socket.getInetAddress().getHostAddress()+":"+socket.getPort());
							socket.close();
						}
					} finally {
						mutex.releaseWrite();
					}
				} catch (SocketTimeoutException e) {
				} catch (Exception e) {
					// Any other failure drops the server socket, and the next pass rebinds through
					// connect.
					disconnect();
					try {
						sleep(100);
					} catch (Exception e2) {}
				}
			} else {
				// While the server is disabled, each pass interrupts every connection thread,
				// ending their loops once they reach the isInterrupted check.
				mutex.lockRead();
				try {
					for (Connection conexion : lconnection) {
						conexion.interrupt();
					}
				} finally {
					mutex.releaseRead();
				}
			}
		}
		
		Shared.traceInformation(name, "Finishing");
		disconnect();
	}

	/**
	 * Connect
	 */
	private void connect() {
		// Control for connect method are called
		if (serverSocket != null) {
			return;
		}
		
		// Connect
		disconnect();
		try {
			// A backlog of zero or less leaves the queue length to the ServerSocket default.
			if (configuration.backlog <= 0) {
				serverSocket = new ServerSocket(configuration.port);				
			} else {
				serverSocket = new ServerSocket(configuration.port, configuration.backlog);
			}
			// A timeout of 0 makes accept block with no limit.
			serverSocket.setSoTimeout(configuration.timeout);
			Shared.traceInformation(name, "Listening", Shared.getMessage("Port")+" = "+configuration.port);
		} catch (Exception exception) {
			Shared.traceError(name, "Listening", Shared.getMessage("Port")+" = "+configuration.port, exception);
			try {
				// After a failed bind it waits a minute; serverSocket stays null, so the next
				// accept fails and the run loop retries.
				sleep(60000);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Disconnect
	 */
	private void disconnect() {
		if (serverSocket != null) {
			Shared.traceInformation(name, "Disconnecting");
			try {
				serverSocket.close();
			} catch (Exception e) {
			}
			// Clearing the field is what lets connect bind again.
			serverSocket = null;
		}
	}
	
	/**
	 * Connection listener
	 */
	private class Connection extends Thread {

		private String address;
		private String name;
		private Socket socket;
		
		/**
		 * address is the host used for blocking and counting, and name adds the remote port for
		 * the thread name; reads time out after timeoutConnection ms.
		 */
		public Connection(Socket socket) throws SocketException {
			this.address = socket.getInetAddress().getHostAddress();
			this.name = address+":"+socket.getPort();
			this.socket = socket;
			this.socket.setSoTimeout(configuration.timeoutConnection);
			this.setName("Connection Listener "+name);
		}
		
		@Override
		public void run() {
			try {
				DataInputStream dis = new DataInputStream(socket.getInputStream());
				DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			 	
			 	while (!isInterrupted() && !exit) {
			 		if (hblocked.containsKey(socket.getInetAddress().getHostAddress())) {
			 			throw new Exception("BLOCKED");
			 		}
			 		try {
			 			boolean res = listen(address, dis, dos);
			 			// When either timeout is positive, the connection serves a single request
			 			// and then closes through the outer catch.
			 			if (configuration.timeout > 0 || configuration.timeoutConnection > 0) {
			 				throw new Exception("CLOSE");
			 			}
			 			// res is false when an error frame was sent, so sleepTime applies after
			 			// failures and sleepTimeEvents after handled requests.
			 			if (res && configuration.sleepTimeEvents > 0) {
			 				sleep(configuration.sleepTimeEvents);
			 			}
			 			if (!res && configuration.sleepTime > 0) {
			 				sleep(configuration.sleepTime);
			 			}
					} finally {
						try {
							// Every request, even one that throws, is followed by a 100 ms pause.
							sleep(100);
						} catch (Exception e) {
						}
					}
				}
			} catch (Exception e) {
			} 
			// Reached on every exit: read timeout, end of stream, BLOCKED, CLOSE or interrupt.
			close();
		}
		
		/**
		 * Close listener connection
		 */
		private void close() {
			try {
				socket.close();
			} catch (Exception e) {
			}
			mutex.lockWrite();
			lconnection.remove(this);
			mutex.releaseWrite();
		}
		
		/**
		 * Listen Connection
		 * @param dis
		 * @param dos
		 */
		private void listen(DataInputStream dis, DataOutputStream dos) throws Exception {
			String methodName = dis.readUTF();
			String parameterClassName = dis.readUTF();
			int parameterLength = dis.readInt();
			byte [] parameterData = dis.readNBytes(parameterLength);
			listen(methodName, parameterClassName, parameterData,dos);
		}
		
		/**
		 * Listen Connection
		 * @param dis
		 * @param dos
		 * @return true execute event
		 * @throws Exception
		 */
		private boolean listen(String name, DataInputStream dis, DataOutputStream dos) throws Exception {
			// Frame: method name and parameter class name as modified-UTF strings, then a
			// four-byte length and that many bytes; readNBytes returns fewer bytes only at end of
			// stream.
			String methodName = dis.readUTF();
			String parameterClassName = dis.readUTF();
			int parameterLength = dis.readInt();
			byte [] parameterData = dis.readNBytes(parameterLength);
			
			// Block old clients requesting transactions without a version
			try {
				// The parameters are decoded here only to inspect them; any failure, such as an
				// unknown class, bad data or a missing service value, is ignored and the request
				// goes on.
				Class<?> parameterClass = Class.forName(parameterClassName, false, ControllerListener.class.getClassLoader());
				if (InteropParameters.class.isAssignableFrom(parameterClass)) {
					InteropParameters parameters = (InteropParameters) Serialization.decompress(parameterClass, parameterData);
					String service = (String)parameters.getParameterValue("service");
					if (service.indexOf("transactions")>=0 && parameters.getParameterValue("version") == null) {
						// Blocks the whole address, so its other connections close at their next
						// check and new sockets are refused.
						hblocked.put(name, name);
						System.out.println("-------------------------------------------------");
						Shared.println(name, "ADDED BLOCKED OLD CLIENT: "+name);
						System.out.println(Serialization.toPrettyString(parameters));
						System.out.println("-------------------------------------------------");
					}
				}
			} catch (Exception e) {
			}
			// Checked after the inspection, so a client blocked by this very request gets no
			// reply.
			if (hblocked.containsKey(name)) {
	 			throw new Exception("BLOCKED");
	 		}
			// Process command
			return listen(methodName, parameterClassName, parameterData,dos);
		}

		/**
		 * Listen Connection
		 * @param methodName
		 * @param parameterClassName
		 * @param parameterData
		 * @param dos
		 * @return true execute event
		 * @throws Exception
		 */
		private boolean listen(String methodName, String parameterClassName, byte [] parameterData, DataOutputStream dos)  throws Exception {
			Object result = null;
			boolean res = false;
			
			try {
				Method method = null;
				// An empty parameter class name selects a no-argument method.
				if (parameterClassName.length() > 0) {
					Class<?> parameterClass = Class.forName(parameterClassName, false, ControllerListener.class.getClassLoader());
					// getMethod matches parameter types exactly, so the method must declare the
					// class named in the frame.
					method = resolveMethod(implementation, methodName, parameterClass);
					Object objectParameter = Serialization.decompress(parameterClass, parameterData);
					result = method.invoke(implementation, objectParameter);
				} else {
					method = resolveMethod(implementation, methodName);
					result = method.invoke(implementation);
				}
				// A non-null result is sent as method name, result class name, length and
				// compressed bytes.
				if (result != null) {
					dos.writeUTF(methodName);
					dos.writeUTF(result.getClass().getName());
					byte [] data = Serialization.compress(result);
					dos.writeInt(data.length);
					dos.write(data);
					dos.flush();
				} else {
					// Void methods reply with class name void and length 0; a non-void method
					// returning null gets an error frame instead, which carries a UTF message and
					// no length.
					if (method.getReturnType() == void.class) {
						dos.writeUTF(methodName);
						dos.writeUTF(void.class.getName());
						dos.writeInt(0);
						dos.flush();
					} else {
						SerializationException exception = new SerializationException("Return type null");
						dos.writeUTF(methodName);
						dos.writeUTF(exception.getClass().getName());
						dos.writeUTF(exception.getMessage());
						dos.flush();						
					}
				}
				// True whenever the method ran, including the null-return error frame.
				res = true;
			} catch (InvocationTargetException e) {
				SerializationException exception = null;
				// Exceptions thrown inside the invoked method are sent back: a
				// SerializationException as is, anything else wrapped using its string form.
				if (e.getCause() instanceof SerializationException) {
					exception = (SerializationException)e.getCause();
				} else {
					exception = new SerializationException(String.valueOf(e.getCause()));
				}
				dos.writeUTF(methodName);
				dos.writeUTF(exception.getClass().getName());
				// The stack message is preferred when it is not empty.
				if (exception.getStackMessage().length() > 0) {
					dos.writeUTF(exception.getStackMessage());
				} else {
					dos.writeUTF(exception.getMessage());
				}
				dos.flush();
			} catch (NoSuchMethodException e) {
				SerializationException exception = new SerializationException("Method does not exists");
				dos.writeUTF(methodName);
				dos.writeUTF(exception.getClass().getName());
				dos.writeUTF(exception.getMessage());
				dos.flush();
			} catch (Exception e) {
				// Other failures, such as an unknown class or decode and write errors, are
				// rethrown and end the connection.
				throw new SerializationException(e.getMessage());
			}

			return res;
		}
	}

	/**
	 * Resolve a public method of the listener implementation, none of Object
	 * @param implementation
	 * @param methodName
	 * @param parameterTypes
	 * @return method
	 * @throws NoSuchMethodException
	 */
	static Method resolveMethod(ListenerImplementation implementation, String methodName, Class<?>... parameterTypes) throws NoSuchMethodException {
		// getMethod sees only public methods, inherited ones included; rejecting those declared by
		// Object keeps calls such as wait or getClass from being dispatched.
		Method method = implementation.getClass().getMethod(methodName, parameterTypes);
		if (method.getDeclaringClass() == Object.class) {
			throw new NoSuchMethodException(methodName);
		}
		return method;
	}
	
	/**
	 * Get connections from an address
	 * @param address
	 */
	private int getConnections(String address) {
		// Counts connections whose host address equals the argument, walking the list under the
		// read lock.
		int result = 0;
		mutex.lockRead();
		try {
			for (Connection conexion : lconnection) {
				try {
					if (conexion.address.equals(address)) {
						result++;
					}
				} catch (Exception e) {}
			}
		} finally {
			mutex.releaseRead();
		}
		return result;
	}
}
