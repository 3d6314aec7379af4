package com.rennero.webreporter.ecommerce.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;
import java.util.List;
import org.junit.jupiter.api.Test;
import sqlserver.SqlServerStandIn;
import sqlserver.SqlServerStandIn.Order;

class SaveSalesOrderTest {

    @Test
    void ordersAreSavedAndNumberedInTurn() throws Exception {
        SqlServerStandIn server = new SqlServerStandIn();
        SaveSalesOrder saver = new SaveSalesOrder();
        assertEquals("1", saver.saveOrder("<order id=\"a\"/>", "u1", "I", server.connect()));
        assertEquals("2", saver.saveOrder("<order id=\"b\"/>", "u2", "U", server.connect()));
        assertEquals(List.of(new Order("<order id=\"a\"/>", "u1", "I"), new Order("<order id=\"b\"/>", "u2", "U")),
                server.orders());
        // Zero open statements means saveOrder closes every statement and call it opens.
        assertEquals(0, server.openStatements());
    }

    @Test
    void orderThatDoesNotParseIsRefusedAndNothingKept() {
        SqlServerStandIn server = new SqlServerStandIn();
        assertThrows(SQLException.class, () -> new SaveSalesOrder().saveOrder("", "u1", "I", server.connect()));
        assertEquals(List.of(), server.orders());
        assertEquals(0, server.openStatements());
    }
}
