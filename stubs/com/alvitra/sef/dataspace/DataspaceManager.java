/* Stand-in for the platform runtime (not the real product): the dataspaces, handed on to H2 (one schema per dataspace). */
package com.alvitra.sef.dataspace;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.sef.accessor.FabricComponentAccessorException;
import com.alvitra.sef.enums.EventScope;
import com.alvitra.slex.slang.SLSession;

/**
 * One H2 database holds every dataspace as a schema: in memory, or in files under the system
 * property alvitra.dataspace.dir. The system dataspace SDS is there from the start, as the
 * services expect it; the catalog schema DS_CATALOG keeps the text index definitions.
 */
public class DataspaceManager {
    private final String url;

    public DataspaceManager() {
        String dir = System.getProperty("alvitra.dataspace.dir");
        url = (dir == null ? "jdbc:h2:mem:dataspaces;DB_CLOSE_DELAY=-1"
                : "jdbc:h2:file:" + new File(dir, "dataspaces").getAbsolutePath())
                + ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=VALUE";
        try (Connection connection = openConnection(); Statement st = connection.createStatement()) {
            st.execute("CREATE SCHEMA IF NOT EXISTS SDS");
            st.execute("CREATE SCHEMA IF NOT EXISTS DS_CATALOG");
            st.execute("CREATE TABLE IF NOT EXISTS DS_CATALOG.TEXT_INDEXES (Dataspace VARCHAR, IndexName VARCHAR,"
                    + " Collection VARCHAR, Columns VARCHAR, PRIMARY KEY (Dataspace, IndexName))");
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to open the dataspaces at " + url, e);
        }
    }

    public boolean existsDataspace(String name) {
        try (Connection connection = openConnection(); PreparedStatement st = connection.prepareStatement(
                "select count(*) from INFORMATION_SCHEMA.SCHEMATA where CAST(SCHEMA_NAME AS VARCHAR) = ?")) {
            st.setString(1, name);
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public void createDataspace(DataspaceType type, String name, EventScope scope) throws DataspaceManagerException {
        try (Connection connection = openConnection(); Statement st = connection.createStatement()) {
            st.execute("CREATE SCHEMA " + SLSession.quote(name));
        } catch (SQLException e) {
            throw new DataspaceManagerException("Unable to create dataspace " + type + "." + name + ": " + e.getMessage(), e);
        }
    }

    /** Host: an accessor of an existing dataspace, on a connection of its own. */
    public DataspaceAccessor openAccessor(DataspaceType type, String name) throws FabricComponentAccessorException {
        if (!existsDataspace(name))
            throw new FabricComponentAccessorException("Dataspace " + type + "." + name + " does not exist.", null);
        try {
            return new DataspaceAccessor(openConnection(), name);
        } catch (SQLException e) {
            throw new FabricComponentAccessorException("Unable to open dataspace " + type + "." + name + ": " + e.getMessage(), e);
        }
    }

    /** Host: a new JDBC connection to the dataspaces. */
    public Connection openConnection() throws SQLException {
        return DriverManager.getConnection(url);
    }
}
