package com.rennero.ecommerce.queryGen;

/**
 * The SQL of the item listing, its count and group-by, the order-log insert and the customer-id
 * lookup, one implementation a database dialect.
 */
public interface QueryGenInterface {
    void setVersion(String version);

    String getQuery(String isLocationSpec);

    String getCountQuery(String isLocationSpec);

    String getGroupBy();

    String getTimeStampValue(String timeStamp);

    String getLogQuery();

    String getCustomerIdQuery();
}
