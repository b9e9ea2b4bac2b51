/*
 * Runs an embedded JDK HTTP server on the configured port and forwards each request path to a
 * handler. Most handlers parse the query string, attach the raw request body as a "body-content"
 * parameter and pass the call to a ListenerImplementation. The controller's run loop calls connect
 * once a second while no server exists, and connect registers the contexts, gives the server a
 * cached thread pool and starts it. Handlers answer through the result overloads, which pick the
 * body encoding from the response's mime type, array flag and value type. Failures become 400
 * replies carrying a localized message or a stack trace.
 */
package art.servers.controller;

import art.library.interop.InteropParameter;
import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.utils.licence.Licence;
import art.servers.ServerException;
import art.servers.Shared;
import art.servers.configuration.ConfigurationListenerHttp;
import art.servers.types.HttpAuthentication;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * The constructor calls start itself, so the polling loop in run is already live when construction
 * returns.
 */
public class ControllerListenerHttp extends Controller {

	protected String name = null;
	/**
	 * Null means not listening; run keeps calling connect while it is null, and manageException
	 * sets it back to null before reconnecting.
	 */
	protected HttpServer server = null;
	protected ConfigurationListenerHttp configuration = null;
	/**
	 * Optional per-instance override; while null, every request resolves its implementation from
	 * the shared listeners instead.
	 */
	protected ListenerImplementation implementation = null;
		
	public ControllerListenerHttp(ConfigurationListenerHttp configuration) {
		this.name = Shared.getMessage("Listener http");
		this.setName(this.getClass().getName() + " : " + this.name);
		// Must be assigned before start, because the thread's first connect reads
		// configuration.port.
		this.configuration = configuration;
		this.start();
	}
	
	/**
	 * Resolved on every request in this order: own implementation, then the RTZ listener's, then
	 * the plain listener's, so a later setListenerImplementation takes effect on the next request.
	 */
	public ListenerImplementation getListenerImplementation() {
		if (this.implementation != null) {
			return this.implementation;
		} else if (Shared.controllerListenerRTZ != null) {
			return Shared.controllerListenerRTZ.getListenerImplementation();
		} 
		return Shared.controllerListener.getListenerImplementation();
    }
    
	public void setListenerImplementation(ListenerImplementation implementation) {
		this.implementation = implementation;
    }
	
	@Override
	public void run() {
		Shared.traceInformation(this.name, "Starting");
		// Ends on interruption or when the inherited exit flag is set; other exceptions are
		// swallowed so one bad cycle does not stop the loop.
		while (!this.isInterrupted() && !exit) {
			try {
				if (this.server == null) {
					this.connect();
				}
				// A one-second poll keeps retrying a failed bind without spinning.
				sleep(1000);
			} catch (InterruptedException exception) {
				// Re-sets the interrupt flag that sleep cleared, so the loop condition sees it and
				// the thread finishes.
				interrupt();
			} catch (Exception exception) {
			}
		}
		Shared.traceInformation(this.name, "Finishing");
	}
    
	protected void connect() {
		try {
            // A backlog of 0 asks the JDK for its system default queue length. If creation throws,
            // server stays null and run retries a second later.
            this.server = HttpServer.create(new InetSocketAddress(this.configuration.port), 0);
            // Contexts are registered before start so that no request arrives at an unmapped path.
            this.contexts();
            // A cached pool lets concurrent requests run on separate threads, so handlers can run
            // in parallel.
            this.server.setExecutor(Executors.newCachedThreadPool());
            this.server.start();
            Shared.traceInformation(name, "Disconnecting", Shared.getMessage("Port") + " = " + this.configuration.port);
		} catch (Exception exception) {
			Shared.traceError(name, "Disconnecting", Shared.getMessage("Port") + " = " + this.configuration.port, exception);
		}
	}

	/**
	 * The JDK routes a request to the context with the longest matching path prefix, so "/artic/x"
	 * reaches the "/artic" context and "/art/x" the "/art" one; both use the same handler. Basic
	 * authentication is attached only to "/get" and "/set", and only when a user is configured for
	 * them.
	 */
	protected void contexts() {
		this.server.createContext("/login", new login());
		this.server.createContext("/art", new artic());
		this.server.createContext("/artic", new artic());
		HttpContext readContext = this.server.createContext("/get", new get());
		HttpContext writeContext = this.server.createContext("/set", new set());
		this.server.createContext("/session", new session());
		this.server.createContext("/gis", new gis());
		this.server.createContext("/saml", new saml());
		this.server.createContext("/logout", new logout());
		if (this.configuration.readUser != null) {
			// The realm passed to BasicAuthenticator is the configured user name; the check is an
			// exact match against the configured read user and password.
			readContext.setAuthenticator(new BasicAuthenticator(this.configuration.readUser) {
				@Override
				public boolean checkCredentials(String user, String pwd) {
			    	return 
			    			user.equals(configuration.readUser) &&
			    			pwd.equals(configuration.readPassword);
				}
			});
		}
		if (this.configuration.writeUser != null) {
	        // Same scheme as the read context but against the write credentials, so reads and
	        // writes can use different accounts.
	        writeContext.setAuthenticator(new BasicAuthenticator(this.configuration.writeUser) {
	            @Override
	            public boolean checkCredentials(String user, String pwd) {
			    	return 
			    			user.equals(configuration.writeUser) &&
			    			pwd.equals(configuration.writePassword);
	            }
	        });
		}
	}
	
	protected class logout implements HttpHandler {
		@Override
	    public void handle(HttpExchange httpExchange) throws IOException {
			// Kept outside the try so the catch can localize the error text; it stays null if
			// parsing the query fails.
			String language = null;
	        try {
	        	InteropParameters parameters = new InteropParameters(httpExchange.getRequestURI().getRawQuery());
	        	// A missing language becomes "", which is what the error path then passes to
	        	// message localization.
	        	language = parameters.hasParameter("language") ? (String)parameters.getParameterValue("language") : "";
	        	parameters.addParameter(new InteropParameter("body-content", getRequestBody(httpExchange)));
	            // The remote host name is passed along so the implementation can bind the logout
	            // to the caller's machine.
	            InteropResponse response = getListenerImplementation().logout(parameters, httpExchange.getRemoteAddress().getHostName());
	            result(httpExchange, response);
	        } catch (Exception exception) {
	        	exception.printStackTrace();
	        	result(httpExchange, 400, language, exception);
	        }
	    }    	
	};
	
	protected class login implements HttpHandler {
		@Override
	    public void handle(HttpExchange httpExchange) throws IOException {
			String language = null;
	        try {
	        	InteropParameters parameters = new InteropParameters(httpExchange.getRequestURI().getRawQuery());
	        	language = parameters.hasParameter("language") ? (String)parameters.getParameterValue("language") : "";
	        	// Without a "type" query parameter the login is treated as type "text".
	        	String type = parameters.hasParameter("type") ? (String)parameters.getParameterValue("type") : "text";
	        	parameters.addParameter(new InteropParameter("body-content", getRequestBody(httpExchange)));
	            InteropResponse response = getListenerImplementation().login(parameters, type, httpExchange.getRemoteAddress().getHostName());
	            result(httpExchange, response);
	        } catch (Exception exception) {
	        	exception.printStackTrace();
	        	result(httpExchange, 400, language, exception);
	        }
	    }    	
	};
	
	protected class artic implements HttpHandler {
		@Override
	    public void handle(HttpExchange httpExchange) throws IOException {
			String language = null;
	        try {
	        	InteropParameters parameters = new InteropParameters(httpExchange.getRequestURI().getRawQuery());
	        	language = parameters.hasParameter("language") ? (String)parameters.getParameterValue("language") : "";
	        	parameters.addParameter(new InteropParameter("body-content", getRequestBody(httpExchange)));
	        	// An explicit "operation" query parameter wins; only when it is absent is the name
	        	// built from the HTTP method and path.
	        	String operation = (String)parameters.getParameterValue("operation");
	        	if (operation == null) {
		        	String path = httpExchange.getRequestURI().getPath();
		        	// "/artic" is tested first because "/artic..." also starts with "/art";
		        	// testing "/art" first would leave "ic" in the operation.
		        	if (path.startsWith("/artic"))
		        		operation = path.substring("/artic".length());
		        	else if (path.startsWith("/art"))
		        		operation = path.substring("/art".length());
		        	// GET maps to a "get" prefix while both PUT and POST map to "set".
		        	if (httpExchange.getRequestMethod().equalsIgnoreCase("GET"))
		        		operation = "get" + operation;
		        	else if (httpExchange.getRequestMethod().equalsIgnoreCase("PUT"))
		        		operation = "set" + operation;
		        	else if (httpExchange.getRequestMethod().equalsIgnoreCase("POST"))
		        		operation = "set" + operation;
		        	// Turns the path into camel case. Example: GET "/artic/devices/status" gives
		        	// "/devices/status", then "get/devices/status", then "get devices status",
		        	// then "Get Devices Status", then "GetDevicesStatus", and finally
		        	// "getDevicesStatus".
		        	operation = operation.replace("/", " ");
		        	operation = Arrays.stream(operation.split("\\s+")).map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1)).collect(Collectors.joining(" "));
		        	operation = operation.replaceAll(" ", "");
		        	operation = operation.substring(0, 1).toLowerCase() + operation.substring(1, operation.length());
		        	// Stored back into the parameters so the implementation sees the derived name
		        	// just as if it had been sent explicitly.
		        	parameters.addParameter("operation", operation);
	        	}
	        	// Authentication runs after the operation is resolved and before dispatch; a
	        	// non-200 status is sent as-is with a plain text message and the implementation is
	        	// never called.
	        	int tokenStatus = checkToken(parameters, httpExchange);
	        	if (tokenStatus != 200) {
	        		result(httpExchange, tokenStatus, "Invalid authentication or invalid token");
	        		return;
	        	}
		    	InteropResponse response = getListenerImplementation().artic(parameters);
		        result(httpExchange, response);
	        } catch (Exception exception) {
	        	Shared.println(Shared.getMessage("Model"), exception);
				exception.printStackTrace();
	        	result(httpExchange, 400, language, exception);
	        }
	    }
	}
	
	protected class gis implements HttpHandler {
		@Override
	    public void handle(HttpExchange httpExchange) throws IOException {
	        try {
	        	// The raw, still URL-encoded query string is passed unparsed to the
	        	// implementation.
	        	String uri = httpExchange.getRequestURI().getRawQuery();
		    	// No language is read here, so errors are reported with the "" language.
		    	InteropResponse response = getListenerImplementation().gis(uri);
		        result(httpExchange, response);
	        } catch (Exception exception) {
				exception.printStackTrace();
				result(httpExchange, 400, "", exception);
	        }
	    }    	
	}; 
	
	protected class saml implements HttpHandler {
		@Override
	    public void handle(HttpExchange httpExchange) throws IOException {
	        try {
	        	// Uses no query parameters; the implementation receives only the body.
	        	InteropParameters parameters = new InteropParameters();
	        	parameters.addParameter(new InteropParameter("body-content", getRequestBody(httpExchange)));
		    	InteropResponse response = getListenerImplementation().saml(parameters);
		        result(httpExchange, response);
	        } catch (Exception exception) {
				exception.printStackTrace();
				result(httpExchange, 400, "", exception);
	        }
	    }    	
	}; 
	
	/**
	 * Tries three credential forms in turn and returns an HTTP status. First the token is
	 * decrypted and deserialized into an HttpAuthentication; if that succeeds but isTokenValid
	 * rejects the caller's host, the result is 401 with no further attempts. On success the
	 * "username" and "computer" parameters are added for the implementation.
	 */
	private int checkToken(InteropParameters parameters, HttpExchange httpExchange) {
		String remoteAddress = httpExchange.getRemoteAddress().getHostName();	
		try {			
			HttpAuthentication authentication = (HttpAuthentication)Serialization.deserialize(HttpAuthentication.class, Licence.decrypt((String)parameters.getParameterValue("token")));
			if (!authentication.isTokenValid(remoteAddress)) {
				return 401;
			}
			parameters.addParameter("username", authentication.username);
			parameters.addParameter("computer", authentication.address);
			authentication.lastRequestTimestamp = System.currentTimeMillis();
			return 200;
		} catch (Exception exception) {
			try {
				String[] login = ((String)parameters.getParameterValue("token")).split(",");  
				String username = login[0];
				String password = login[1];
				HttpAuthentication authentication = this.getListenerImplementation().login(username, password, remoteAddress);
				// The issued token is URL-decoded before it replaces the request's token, so
				// downstream code sees the plain form.
				String token = URLDecoder.decode(authentication.getHttpToken().token, StandardCharsets.UTF_8.toString());
				parameters.setParameter("token", token);
				authentication.lastRequestTimestamp = System.currentTimeMillis();
				parameters.addParameter("username", authentication.username);
				parameters.addParameter("computer", authentication.address);
				return 200;
			} catch (Exception exception2) {
				// Last attempt: the Authorization header is read as Basic credentials, base64 text
				// decoding to "user:password". Any failure here, including a missing header,
				// yields 401.
				try {
					String basic = new String(Base64.getDecoder().decode(httpExchange.getRequestHeaders().getFirst("Authorization").replace("Basic ", "")));
					String[] login = basic.split(":");
					String username = login[0];
					String password = login[1];
					HttpAuthentication authentication = this.getListenerImplementation().login(username, password, remoteAddress);
					String token = URLDecoder.decode(authentication.getHttpToken().token, StandardCharsets.UTF_8.toString());
					parameters.addParameter("token", token);
					authentication.lastRequestTimestamp = System.currentTimeMillis();
					parameters.addParameter("username", authentication.username);
					parameters.addParameter("computer", authentication.address);
					return 200;
				} catch (Exception e) {
			        return 401;	
				}
			}
	    }
	}

	protected class get implements HttpHandler {
		@Override
	    public void handle(HttpExchange httpExchange) throws IOException {
			// Basic authentication for this context, when configured, runs in the JDK before
			// handle is called.
			String language = null;
	        try {
	        	InteropParameters parameters = new InteropParameters(httpExchange.getRequestURI().getRawQuery());
	        	language = parameters.hasParameter("language") ? (String)parameters.getParameterValue("language") : "";
	        	parameters.addParameter(new InteropParameter("body-content", getRequestBody(httpExchange)));
		    	InteropResponse response = getListenerImplementation().get(parameters);
		        result(httpExchange, response);
	        } catch (Exception exception) {
	        	exception.printStackTrace();
	        	result(httpExchange, 400, language, exception);
	        }
	    }    	
	};

	protected class set implements HttpHandler {
		@Override
	    public void handle(HttpExchange httpExchange) throws IOException {
			String language = null;
	        try {
	        	InteropParameters parameters = new InteropParameters(httpExchange.getRequestURI().getRawQuery());
	        	language = parameters.hasParameter("language") ? (String)parameters.getParameterValue("language") : "";
	        	parameters.addParameter(new InteropParameter("body-content", getRequestBody(httpExchange)));
		    	InteropResponse response = getListenerImplementation().set(parameters);
		        result(httpExchange, response);
	        } catch (Exception exception) {
	        	exception.printStackTrace();
	        	result(httpExchange, 400, language, exception);
	        }
	    }    	
	};

	/**
	 * Unlike artic, this handler does not log in from credentials; it only asks the transactions
	 * controller whether the token is valid.
	 */
	protected class session  implements HttpHandler {
		@Override
	    public void handle(HttpExchange httpExchange) throws IOException {
			String language = null;
	        try {
	        	InteropParameters parameters = new InteropParameters(httpExchange.getRequestURI().getRawQuery());
	        	language = parameters.hasParameter("language") ? (String)parameters.getParameterValue("language") : "";
	        	String token = parameters.hasParameter("token") ? (String)parameters.getParameterValue("token") : "";
	    		// Validation happens before the body is read, and an invalid session is reported
	    		// as a 400 with the localized "Invalid session" text.
	    		if (!checkToken(language, token)) {
	                throw new SerializationException(Shared.getMessage(language, "Invalid session"));
	    		}
	        	parameters.addParameter(new InteropParameter("body-content", getRequestBody(httpExchange)));
		    	InteropResponse response = getListenerImplementation().session(parameters);
		        result(httpExchange, response);
	        } catch (Exception exception) {
	        	exception.printStackTrace();
	        	result(httpExchange, 400, language, exception);
	        }
	    }    	
	};
	
	/**
	 * Sends a "checkToken" operation to the "transactions" service and reads the first returned
	 * value as a Boolean. Any exception, such as no transactions controller, an empty result or a
	 * non-Boolean value, counts as invalid.
	 */
	private boolean checkToken(String language, String token) { 
		try {
			InteropParameters parameters = new InteropParameters();
	        parameters.addParameter(new InteropParameter("service", "transactions"));
	        parameters.addParameter(new InteropParameter("operation", "checkToken"));
	        parameters.addParameter(new InteropParameter("language", language));
	        parameters.addParameter(new InteropParameter("token", token));
	        InteropResponse response =  Shared.controllerTransactions.set(parameters);
	        return (Boolean) response.getValue()[0];
		} catch (Exception exception) {
        	return false;
		}
    }

  	/**
  	 * Reads the entire request body into memory, 8196 bytes at a time, until end of stream. The
  	 * request stream is closed in every case, and read errors are printed and rethrown to the
  	 * handler, which answers 400.
  	 */
  	private byte[] getRequestBody(HttpExchange httpExchange) throws Exception {
  		ByteArrayOutputStream bos = null;
        try {
            InputStream input = httpExchange.getRequestBody();
	        bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8196];
            int length;
            while ((length = input.read(buffer)) != -1) {
                bos.write(buffer, 0, length);
            }
            return bos.toByteArray();
	    } catch (Exception exception) {
        	Shared.println(Shared.getMessage("Model"), exception);
        	throw exception;
	    } finally {
	    	try {
	    		bos.close();
		    	} catch (Exception exception2) {
	    	}
	    	httpExchange.getRequestBody().close();
	    }
    }

	/**
	 * Sends status and body with the exact content length and closes the response stream in
	 * finally. Errors are printed and swallowed, so callers never learn that a write failed.
	 */
	protected void result(HttpExchange httpExchange, int httpErrorCode, byte[] data) throws Exception {
		OutputStream os = null;
        try {
			httpExchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
			httpExchange.getResponseHeaders().set("Accept", "*/*");
	        // With the JDK server a length of 0 selects chunked encoding, so an empty body is sent
	        // chunked rather than with Content-Length 0.
	        httpExchange.sendResponseHeaders(httpErrorCode, data.length);
    		os = httpExchange.getResponseBody();
    		os.write(data);
       	} catch (Exception exception) {
			exception.printStackTrace();
        	return;
		} finally {
			httpExchange.getResponseBody().close();
		}
    }	
	
	/**
	 * Chooses how to encode an InteropResponse. OPTIONS requests get a CORS preflight reply;
	 * "text/plain" sends the first value as a string; "application/json" serializes either the
	 * whole value array or its first element. Any other mime type, or none, tries raw bytes first
	 * and serialization second.
	 */
	protected void result(HttpExchange httpExchange, InteropResponse response) {
	  httpExchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
	  httpExchange.getResponseHeaders().set("Accept", "*/*");
	  if (httpExchange.getRequestMethod().equalsIgnoreCase("OPTIONS")) {
    	httpExchange.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
        httpExchange.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type,Authorization");
        try {
	    	// 204 with length -1 means no body at all, which a preflight reply needs.
	    	httpExchange.sendResponseHeaders(204, -1);
        } catch (Exception exception) {
        }
        httpExchange.close();
        return;
      }
	  // Without a mime type the Content-Type defaults to JSON, even when raw bytes are sent
	  // further down.
	  if (response.mime == null) {
	      httpExchange.getResponseHeaders().set("Content-Type", "application/json; charset=" + StandardCharsets.UTF_8); 
	  } else {
	      httpExchange.getResponseHeaders().set("Content-Type", response.mime + "; charset=" + StandardCharsets.UTF_8); 
	  }
	  if (response.name != null) {
		  try {
			  // Each UTF-8 byte becomes one char from 0 to 255, so the header carries the raw
			  // UTF-8 bytes. For example "é" is bytes C3 A9 and becomes two chars.
			  byte[] filenameBytes = response.name.getBytes("UTF-8");
			  String filename = "";
			  for(byte character : filenameBytes){
				  // Masking with 0x00FF turns a signed byte into an unsigned value, so byte -61
				  // becomes char 195 instead of a negative number.
				  filename += (char)( 0x00FF & character);
			  }
			  httpExchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + filename + "\"");
		  } catch (Exception exception) {
			  httpExchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + response.name + "\"");
		  }
	  }
	  if (response.mime != null) {
		  if (response.mime.equalsIgnoreCase("text/plain")) {
			  try {
				  byte[] data = ((String)response.getValue()[0]).getBytes(StandardCharsets.UTF_8);
				  this.result(httpExchange, 200, data);
				  httpExchange.close();
				  return;
			  } catch (Exception exception) {
				  this.manageException(httpExchange, exception);
				  return;
			  }
		  } else if (response.mime.equalsIgnoreCase("application/json")) {
			  try {
				  // When the array flag is set the whole value array is serialized; otherwise only
				  // its first element is.
				  if (response.array) {
					  String message = Serialization.toString(response.getValue());
					  this.result(httpExchange, 200, message.getBytes(StandardCharsets.UTF_8));
				  } else {
					  String message = Serialization.toString(response.getValue()[0]);
					  this.result(httpExchange, 200, message.getBytes(StandardCharsets.UTF_8));
				  }
			  } catch (Exception exception) {
				  this.manageException(httpExchange, exception);
				  return;
			  }
			  return;
		  }
  	  }
	  try {
          // An empty value array is serialized as-is, which avoids indexing element 0.
          if (response.getValue().length == 0) {
        	  String message = Serialization.toString(response.getValue());
        	  this.result(httpExchange, 200, message.getBytes(StandardCharsets.UTF_8));
        	  httpExchange.close();
        	  return;
          }
          // When the first value is not a byte array this cast throws ClassCastException. That
          // catch is empty, so control moves on to the serialization block below instead of
          // failing the request.
          byte[] data = (byte[])response.getValue()[0];
          this.result(httpExchange, 200, data);
          httpExchange.close();
          return;
      } catch (ClassCastException classCastException) {
      } catch (Exception exception) {
        this.manageException(httpExchange, exception);
        return;
      }
      try {
        // A non-array response sends only its first element serialized.
        if (response.array == false) {
        	String message = Serialization.toString(response.getValue()[0]);
        	this.result(httpExchange, 200, message.getBytes(StandardCharsets.UTF_8));
        	httpExchange.close();
        	return;
        } else if (response.getValue().length == 0) {
          String message = Serialization.toString(response.getValue());
          this.result(httpExchange, 200, message.getBytes(StandardCharsets.UTF_8));		            		
          httpExchange.close();
          return;
        }
        String message = Serialization.toString(response.getValue());
        this.result(httpExchange, 200, message.getBytes(StandardCharsets.UTF_8));		            		
        httpExchange.close();		            		
      } catch (Exception exception) {
    	  this.manageException(httpExchange, exception);
      }
    }
  
	protected void result(HttpExchange httpExchange, int httpErrorCode, String language, Exception exception) {
        // Chooses the error text in this order: the localized message of a SerializationException
        // or ServerException, then their stack message, and otherwise the full Java stack trace as
        // plain text.
        if ((exception instanceof SerializationException == true || exception instanceof ServerException == true) && exception.getMessage() != null) {
        	this.result(httpExchange, httpErrorCode, Shared.getMessage(language, exception.getMessage()));
        } else if (exception instanceof SerializationException && ((SerializationException)exception).getStackMessage() != null) {
        	this.result(httpExchange, httpErrorCode, ((SerializationException)exception).getStackMessage());  
        } else if (exception instanceof ServerException && ((ServerException)exception).getStackMessage() != null) {
        	this.result(httpExchange, httpErrorCode, ((ServerException)exception).getStackMessage());  
        } else {
	        StringWriter sw = new StringWriter();
	        exception.printStackTrace(new PrintWriter(sw));
	        String message = sw.toString();
	        this.result(httpExchange, httpErrorCode, message);  
        }
    }  

	/**
	 * A null message is sent as an empty body with the given status.
	 */
	protected void result(HttpExchange httpExchange, int httpErrorCode, String message) {
		try {
			if (message != null)
				this.result(httpExchange, httpErrorCode, message.getBytes(StandardCharsets.UTF_8));
			else
				this.result(httpExchange, httpErrorCode, new String().getBytes());								
		} catch (Exception exception) {
			this.manageException(httpExchange, exception);
		}
	}
	
    /**
     * Closes the exchange first, whatever went wrong. Only an IOException whose text contains the
     * connection-aborted phrase, while a server exists, restarts the listener: it is stopped with
     * up to 10 seconds for open exchanges, set to null and reconnected at once.
     */
    private void manageException(HttpExchange httpExchange, Exception exception) {
		try { httpExchange.close(); } catch (Exception exception2) {}
		if (exception instanceof java.io.IOException) {
			String message = exception.toString().toLowerCase(); 
    		if (message.contains("an established connection was aborted by the software in your host machine") &&	this.server != null) {
        		Shared.traceError(this.name, "Disconnecting", exception);                    		                                                                                           		
            	try {
	            	this.server.stop(10);
	            } catch (Exception exception2) {
	            }
        		this.server = null;
        		this.connect();
    		}
    	}
    }

}
