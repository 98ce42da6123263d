/*
 * Base DataSource that keeps the log writer and login timeout as plain fields and answers the
 * wrapper queries only about itself, so a subclass only has to supply the connections.
 */
package psi.bioreactor.db;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A DataSource whose subclasses supply only the two getConnection methods.
 */
public abstract class AbstractDataSource implements DataSource {

    private PrintWriter logWriter;
    private int loginTimeout;

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return logWriter;
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        logWriter = out;
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        loginTimeout = seconds;
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return loginTimeout;
    }

    /**
     * No parent logger is offered, so callers get SQLFeatureNotSupportedException, which the
     * DataSource contract allows.
     */
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // This object wraps nothing, so it unwraps only to a type it already is; any other type
        // fails, in line with isWrapperFor.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper of " + iface.getName());
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
