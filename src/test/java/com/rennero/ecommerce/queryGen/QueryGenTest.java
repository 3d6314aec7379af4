/*
 * These tests check the SQL built by the three dialect query generators: the item listing, the
 * count and group-by for each version, the customer-id lookup, the order-log insert and the
 * timestamp value. They run on the default constructors and read only the returned strings, except
 * for the tests that set the table-prefix property or the default time zone for a moment and
 * restore them in finally.
 */
package com.rennero.ecommerce.queryGen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.TimeZone;
import org.junit.jupiter.api.Test;

class QueryGenTest {

    /**
     * Columns that must appear with the b alias in the listing, the summed listing and the
     * group-by together, or in none of them.
     */
    private static final List<String> EXTRA_COLUMNS =
            List.of("uom", "repackValue", "subItemAppliesOnline", "aliasCode", "min_Qty", "max_Qty", "reOrderQty");

    /**
     * Counts JDBC bind markers; a question mark inside a string literal would also be counted.
     */
    private static long markers(String sql) {
        return sql.chars().filter(c -> c == '?').count();
    }

    /**
     * Shared check for one version: both listings and both count queries must read the suffixed
     * item-master view right-joined to the suffixed order-item view, and only the
     * location-specific listing carries bind markers.
     */
    private static void assertReads(QueryGenInterface query, String suffix, boolean extraColumns, long locationMarkers) {
        String views = "vuItemMaster" + suffix + " a right join vuOrderItemList" + suffix + " b";
        String listing = query.getQuery("Y");
        // Lower-case "n" and, below, "y" and "N" show that the flag is matched without regard to
        // case.
        String summed = query.getQuery("n");
        String groupBy = query.getGroupBy();
        assertTrue(listing.contains(views) && summed.contains(views), listing);
        assertTrue(query.getCountQuery("y").contains(views) && query.getCountQuery("N").contains(views));
        assertEquals(locationMarkers, markers(listing));
        assertEquals(0, markers(summed));
        assertTrue(groupBy.startsWith(" group by "));
        // The first assert fails if a column is in only some of the three strings; the second
        // fails if it is in any of them when none is expected.
        for (String column : EXTRA_COLUMNS) {
            String name = "b." + column;
            assertEquals(extraColumns, listing.contains(name) && summed.contains(name) && groupBy.contains(name), column);
            assertEquals(extraColumns, listing.contains(name) || summed.contains(name) || groupBy.contains(name), column);
        }
    }

    @Test
    void listingCountAndGroupByFollowEachSetVersion() {
        List<QueryGenInterface> queries = List.of(new QueryMSSQL(), new QueryMySQL(), new QueryOracle());
        // Location markers per dialect, in the order of the list above: 7 for SQL Server, 6 for
        // MySQL and Oracle.
        List<Long> locationMarkers = List.of(7L, 6L, 6L);
        for (int i = 0; i < queries.size(); i++) {
            QueryGenInterface query = queries.get(i);
            // "v1" adds no view suffix and none of the extra columns, "v2" adds both, and null
            // gives the unsuffixed views but still the extra columns.
            query.setVersion("v1");
            assertReads(query, "", false, locationMarkers.get(i));
            query.setVersion("v2");
            assertReads(query, "v2", true, locationMarkers.get(i));
            query.setVersion(null);
            assertReads(query, "", true, locationMarkers.get(i));
            // A flag other than Y or N, null included, yields null rather than an exception.
            assertNull(query.getQuery("X"));
            assertNull(query.getQuery(null));
            assertNull(query.getCountQuery("X"));
        }
    }

    @Test
    void versionWithOtherCharactersIsRefusedAndTheOldOneKept() {
        // Oracle is left out, so nothing here shows whether it checks the version.
        for (QueryGenInterface query : List.of(new QueryMSSQL(), new QueryMySQL())) {
            query.setVersion("v2");
            // The space makes the version invalid; the following assert shows the earlier "v2" is
            // still in use afterwards.
            assertThrows(IllegalArgumentException.class, () -> query.setVersion("v2 x"));
            assertTrue(query.getQuery("Y").contains("vuItemMasterv2 a"));
        }
    }

    @Test
    void customerIdQueryTakesThePrefixSetWhenBuilt() {
        // Objects built while the property is set must keep the prefix after it is cleared,
        // showing the lookup takes the prefix at construction and not on each call.
        System.setProperty("ecommerce.databaseName", "shop.dbo.");
        List<QueryGenInterface> prefixed;
        try {
            prefixed = List.of(new QueryMSSQL(), new QueryMySQL(), new QueryOracle());
        } finally {
            // Cleared in finally so that a failing constructor does not leave the prefix set for
            // the other tests.
            System.clearProperty("ecommerce.databaseName");
        }
        for (QueryGenInterface query : prefixed) {
            assertTrue(query.getCustomerIdQuery().endsWith(" from shop.dbo.med_shop_mast"), query.getCustomerIdQuery());
        }
        for (QueryGenInterface query : List.of(new QueryMSSQL(), new QueryMySQL(), new QueryOracle())) {
            assertTrue(query.getCustomerIdQuery().endsWith(" from med_shop_mast"), query.getCustomerIdQuery());
        }
    }

    @Test
    void logInsertBindsEightValues() {
        for (QueryGenInterface query : List.of(new QueryMSSQL(), new QueryMySQL(), new QueryOracle())) {
            assertTrue(query.getLogQuery().startsWith("insert into sam_ecommerce_analytics values("));
            // Eight values are bound for each log row, in every dialect.
            assertEquals(8, markers(query.getLogQuery()));
        }
    }

    @Test
    void timeStampIsFormattedOnOracleOnly() {
        TimeZone zone = TimeZone.getDefault();
        // Oracle formats epoch milliseconds in the default time zone, so UTC is fixed here to make
        // the expected text hold on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("2023-11-14 22:13:20", new QueryOracle().getTimeStampValue("1700000000000"));
        } finally {
            TimeZone.setDefault(zone);
        }
        // Text that is not a number of milliseconds fails in parsing instead of being passed
        // through.
        assertThrows(NumberFormatException.class, () -> new QueryOracle().getTimeStampValue("today"));
        // SQL Server and MySQL return the value unchanged.
        assertEquals("1700000000000", new QueryMSSQL().getTimeStampValue("1700000000000"));
        assertEquals("1700000000000", new QueryMySQL().getTimeStampValue("1700000000000"));
    }
}
