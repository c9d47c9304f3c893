package librarymanager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A small pool of connections to the MariaDB server that holds the qtag database.
 *
 * The server is set by the system properties qtag.db.url, qtag.db.user and qtag.db.password,
 * e.g. java -Dqtag.db.url=jdbc:mariadb://localhost:3306/ -jar librarymanager.jar ...
 */
public class DBConnection {

    static final Logger logger = Logger.getLogger(DBConnection.class.getName());

    static final String URL = System.getProperty("qtag.db.url", "jdbc:mariadb://localhost:3306/");
    static final String USER = System.getProperty("qtag.db.user", "root");
    static final String PASSWORD = System.getProperty("qtag.db.password", "");

    private static final Deque<Connection> idle = new ArrayDeque<>();

    /**
     * Hands out an idle connection, or opens a new one when none is idle, so several can be
     * borrowed at once.
     */
    public static synchronized Connection borrowConnection() {
        Connection connection = idle.poll();
        if (connection != null) {
            return connection;
        }
        try {
            return DriverManager.getConnection(URL, USER, PASSWORD);
        } catch (SQLException ex) {
            throw new IllegalStateException("Cannot connect to " + URL, ex);
        }
    }

    public static synchronized void returnConnection(Connection connection) {
        if (connection != null) {
            idle.push(connection);
        }
    }

    public static synchronized void closeConnections() {
        for (Connection connection : idle) {
            try {
                connection.close();
            } catch (SQLException ex) {
                logger.log(Level.FINE, "Closing connection failed:", ex);
            }
        }
        idle.clear();
    }
}
