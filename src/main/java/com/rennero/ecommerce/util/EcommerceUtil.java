package com.rennero.ecommerce.util;

public class EcommerceUtil {

    /**
     * The prefix put before table names, separators included ("shop.dbo." on SQL Server, for
     * instance), read from the system property ecommerce.databaseName on each call. Empty when it
     * is not set, so tables are read from the connection's own database.
     */
    public static String getDatabaseName() {
        return System.getProperty("ecommerce.databaseName", "");
    }
}
