// Stand-in for the host platform: the databases of the routes, one H2 database each (the URL is the
// setting kd.bos.db.<route>.url, in memory by default), and the upgrade runner.
package kd.bos.host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public final class Database {
    private static final Map<String, Connection> CONNECTIONS = new ConcurrentHashMap<>();

    private Database() {
    }

    public static synchronized Connection connection(String route) throws SQLException {
        Connection connection = CONNECTIONS.get(route);
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(System.getProperty("kd.bos.db." + route + ".url", "jdbc:h2:mem:" + route + ";DB_CLOSE_DELAY=-1"));
            CONNECTIONS.put(route, connection);
        }
        return connection;
    }

    /** Runs SQL statements (separated by ";") on the database of a route. */
    public static void execute(String route, String sql) {
        try (Statement statement = connection(route).createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The rows a query gives, each as its values joined by ", ". */
    public static List<String> rows(String route, String sql) {
        List<String> rows = new ArrayList<>();
        try (Statement statement = connection(route).createStatement(); ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                StringJoiner row = new StringJoiner(", ");
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    row.add(resultSet.getString(i));
                }
                rows.add(row.toString());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return rows;
    }

    /** Runs an upgrade as the host's upgrade runner does: its SQL file (on the class path), then the service. */
    public static UpgradeResult upgrade(IUpgradeService service, String dbKey, String sqlFileName) {
        execute(dbKey, "runscript from 'classpath:/" + sqlFileName + "'");
        UpgradeResult result = service.afterExecuteSqlWithResult("1.0", "1", dbKey, sqlFileName);
        LogFactory.getLog(service.getClass()).info(result.getLog());
        return result;
    }
}
