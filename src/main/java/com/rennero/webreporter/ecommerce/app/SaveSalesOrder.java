/*
 * Saves a sales order by passing order XML, a user id and a mode to the Sb_Order_Save stored
 * procedure over a connection the caller supplies. It returns the procedure's fourth (VARCHAR
 * output) parameter as text.
 */
package com.rennero.webreporter.ecommerce.app;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SaveSalesOrder {

    private static final Logger LOGGER = Logger.getLogger("SaveSalesOrder.class");
    private static final String SET_ARITHABORT_ON = "SET ARITHABORT ON";

    public String saveOrder(String xml, String userId, String mode, Connection connection) throws Exception {
        CallableStatement cals = null;
        Statement st = null;
        String output = null;
        try {
            st = connection.createStatement();
            // Runs first on the same connection so the session setting is already in force when
            // the procedure call runs.
            st.execute(SET_ARITHABORT_ON);
            cals = connection.prepareCall("call Sb_Order_Save(?,?,?,?)");
            cals.setObject(1, xml);
            cals.setString(2, userId);
            cals.setString(3, mode);
            cals.registerOutParameter(4, Types.VARCHAR);

            cals.execute();
            // Moves to the procedure's next result before the output parameter is read.
            cals.getMoreResults();
            output = cals.getObject(4).toString();
            LOGGER.log(Level.INFO, "output:::::{0}", output);
        } finally {            
            // Each close has its own try, so a failure closing the call is logged and the plain
            // statement still closes. The connection stays open for the caller.
            try {
                if (cals != null) {
                    cals.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while closing callableStatement", e);
            }
            try {
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occured while closing statement", e);
            }
        }
        return output;
    }
}
