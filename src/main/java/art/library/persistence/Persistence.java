/*
 * Wraps one JDBC connection opened at construction, and prepares or runs statements on it until
 * close.
 */
package art.library.persistence;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * One JDBC connection
 */
public class Persistence {

	/**
	 * All statements of this object share this connection; once it is closed, every method that
	 * uses it fails.
	 */
	private final Connection connection;

	public Persistence(String url, String user, String password) throws Exception {
		connection = DriverManager.getConnection(url, user, password);
	}

	public PreparedStatement getPreparedStatement(String command) throws Exception {
		return connection.prepareStatement(command);
	}

	/**
	 * Returns the count of rows changed; the caller keeps the statement and must close it.
	 */
	public int executeUpdate(PreparedStatement statement) throws Exception {
		return statement.executeUpdate();
	}

	/**
	 * @return result of the query; closing it closes its statement
	 */
	public ResultSet executeQuery(String command) throws Exception {
		Statement statement = connection.createStatement();
		statement.closeOnCompletion();
		return statement.executeQuery(command);
	}

	public void close() throws Exception {
		connection.close();
	}
}
