import com.rennero.ecommerce.queryGen.QueryMySQL;
import com.rennero.webreporter.ecommerce.app.SaveSalesOrder;
import sqlserver.SqlServerStandIn;

/** Prints the MySQL item listing for the version given, and saves one order through the SQL Server stand-in. */
public class Example {
    public static void main(String[] args) throws Exception {
        QueryMySQL query = new QueryMySQL();
        query.setVersion(args[0]);
        System.out.println("select " + query.getQuery("Y") + query.getGroupBy());
        String order = new SaveSalesOrder().saveOrder("<order><item id=\"1\" qty=\"2\"/></order>", "user1", "I",
                new SqlServerStandIn().connect());
        System.out.println("saved order " + order);
    }
}
