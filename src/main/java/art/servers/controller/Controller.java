package art.servers.controller;

/**
 * Thread of the server that ends when it is closed
 */
public class Controller extends Thread {

	protected boolean exit = false;

	public void close() {
		exit = true;
		interrupt();
	}
}
