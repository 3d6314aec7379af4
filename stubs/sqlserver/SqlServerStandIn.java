/*
 * Stand-in for SQL Server and its procedure Sb_Order_Save, for the tests and the example only:
 * SQL Server can't run on these machines. It hands out connections with only the members that
 * SaveSalesOrder calls, keeps the saved orders in memory and numbers them 1, 2, 3 ...
 */
package sqlserver;

import java.io.StringReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.xml.sax.InputSource;

public class SqlServerStandIn {

    private static final Pattern SET_OPTION = Pattern.compile("SET (\\w+) (ON|OFF)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CALL = Pattern.compile("\\{?\\s*call (\\w+)\\(([?, ]*)\\)\\s*}?", Pattern.CASE_INSENSITIVE);

    public record Order(String xml, String userId, String mode) {
    }

    private final List<Order> orders = new ArrayList<>();
    private int openStatements;

    public List<Order> orders() {
        return orders;
    }

    /** Statements and calls handed out and not yet closed. */
    public int openStatements() {
        return openStatements;
    }

    public Connection connect() {
        Set<String> options = new HashSet<>();
        return proxy(Connection.class, (self, method, args) -> {
            switch (method.getName()) {
                case "createStatement":
                    return statement(Statement.class, (sql, params) -> setOption(sql, options));
                case "prepareCall":
                    return prepareCall((String) args[0], options);
                default:
                    // Any other Connection method, close included, throws
                    // UnsupportedOperationException here, unlike a real JDBC connection.
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    private static boolean setOption(String sql, Set<String> options) throws SQLException {
        Matcher set = SET_OPTION.matcher(sql.trim());
        if (!set.matches()) {
            throw new SQLException("Statement not supported: " + sql);
        }
        if ("ON".equalsIgnoreCase(set.group(2))) {
            options.add(set.group(1).toUpperCase());
        } else {
            options.remove(set.group(1).toUpperCase());
        }
        return false;
    }

    private CallableStatement prepareCall(String sql, Set<String> options) throws SQLException {
        Matcher call = CALL.matcher(sql.trim());
        if (!call.matches() || !call.group(1).equalsIgnoreCase("Sb_Order_Save")
                || call.group(2).chars().filter(c -> c == '?').count() != 4) {
            throw new SQLException("Could not find stored procedure: " + sql);
        }
        return statement(CallableStatement.class, (ignored, params) -> {
            if (!options.contains("ARITHABORT")) {
                throw new SQLException("SELECT failed because ARITHABORT is not ON");
            }
            try {
                DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader((String) params[0])));
            } catch (Exception e) {
                throw new SQLException("XML parsing failed: " + e.getMessage(), e);
            }
            orders.add(new Order((String) params[0], (String) params[1], (String) params[2]));
            params[3] = String.valueOf(orders.size());
            return false;
        });
    }

    private interface Execute {
        boolean run(String sql, Object[] params) throws SQLException;
    }

    /** A statement whose execute runs the given work on its four parameters. */
    private <T extends Statement> T statement(Class<T> type, Execute execute) {
        // Only four parameter slots exist; a JDBC index above four fails with an array index
        // error, not an SQLException.
        Object[] params = new Object[4];
        boolean[] closed = {false};
        openStatements++;
        return proxy(type, (self, method, args) -> {
            switch (method.getName()) {
                case "execute":
                    return execute.run(args == null ? null : (String) args[0], params);
                case "setObject":
                case "setString":
                    params[(Integer) args[0] - 1] = args[1];
                    return null;
                case "registerOutParameter":
                    // The SQL type given is ignored here; the out value is just whatever execute
                    // wrote into the slot.
                    return null;
                case "close":
                    if (!closed[0]) {
                        closed[0] = true;
                        openStatements--;
                    }
                    return null;
                case "getMoreResults":
                    // Always false, without moving to any further result as a real driver would.
                    return false;
                case "getObject":
                    return params[(Integer) args[0] - 1];
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(SqlServerStandIn.class.getClassLoader(), new Class<?>[] {type}, handler));
    }
}
