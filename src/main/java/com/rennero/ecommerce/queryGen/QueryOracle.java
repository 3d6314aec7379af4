/*
 * Builds the SQL text for listing catalogue items from the item master and order item list views,
 * either for one location or summed across all locations, plus matching count and group-by
 * clauses. setVersion stores the version that getQuery, getCountQuery and getGroupBy read to pick
 * view-name suffixes and extra columns, so it should be called before them. getQuery and
 * getCountQuery overwrite the shared fields newFields and viewVersion on each call. The column
 * lists start without a select keyword, and the count text ends inside an open derived table, so
 * the rest of each statement must be added after it.
 */
package com.rennero.ecommerce.queryGen;

import com.rennero.ecommerce.util.EcommerceUtil;

import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryOracle implements QueryGenInterface {
    private final static Logger LOGGER = Logger.getLogger("QueryOracle");
    /**
     * Used directly as the view suffix, so version "v2" makes the queries read vuItemMasterv2 and
     * vuOrderItemListv2, while the empty default reads the base views but still adds the extra
     * columns.
     */
    private String version="";
    private String newFields="";
    private String viewVersion="";
    // %s placeholders: extra fields for the version, then the view suffix for both views
    private String SEL_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,b.Cat6 as Cat6,"
            + "b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10, b.appliesOnline as appliesOnline, b.length as length, b.breadth as breadth, b.height as height, "
            + "b.weight as weight,  b.itemProductType as itemProductType, b.itemTaxType as itemTaxType, b.outletId as outletId, b.itemEANcode as itemEANcode, "
            + "b.iBarU as iBarU,b.hsnCode as hsnCode, b.packing as packing, b.freeQty as freeQty, b.purchasePrice as purchasePrice, "
            + "b.discountType as discountType, b.discount as discount, b.others as others, b.recommended as recommended,"
            + "b.food_type as foodType" + ",b.taxId as taxId"
            + ", b.rack as rack, b.shelf as shelf, b.box as box %s"
            + " from vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid and " +
			" a.itemReferenceCode = b.itemReferenceCode"
			+ " and (locationid = ? or locationId is null)";


    /**
     * Per-location columns with five bind markers, in order: the echoed locationId, then the
     * location for mrp, stock, salePrice and bufferStock. SEL_ITEMS2 adds a sixth in its join
     * filter. Stock and buffer stock count only rows of that location, while mrp and salePrice
     * fall back to the master prices on rows from other locations.
     */
    private String SEL_ITEMS1 =" b.itemId, b.itemName, b.itemName as variantName,b.itemTimeStamp," +
            "? as locationId," +
			"nvl(b.shortName,' ') as shortName, nvl(b.manufacturer,' ') as manufacturer, nvl(b.description,' ') as description,"
			+ " nvl(b.detailedDescription,' ') as detailedDescription, nullif(b.supplierName,' ') as supplierName," +
            " sum(nvl(b.weightGrams,0)) " +
            "as weightGrams,max(case when b.locationId = ? then nvl(mrp,0) else b.itemMastMRP end) as mrp, " +
            "sum(case when b.locationId = ? then nvl(stock,0) else 0 end) as stock, " +
            "max(case when b.locationId = ? then nvl(saleprice,0) else b.itemMastSalePrice end) as salePrice," +
            " nvl(taxpercentage,0) as taxPercentage," +
            " b.itemreferencecode as itemReferenceCode,sum(case when b.locationId = ? then nvl(bufferStock,0) else 0 end) as bufferStock, ";
    /**
     * Joined once at construction, so all three format placeholders come from SEL_ITEMS2.
     */
    private String SEL_ITEMS=SEL_ITEMS1+SEL_ITEMS2;

    private String SEL_SUM_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,b.Cat6 as Cat6,"
            + "b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10,b.appliesOnline as appliesOnline, b.length as length, b.breadth as breadth, b.height as height, "
            + "b.weight as weight, b.itemProductType as itemProductType, b.itemTaxType as itemTaxType, b.outletId as outletId, b.itemEANcode as itemEANcode, "
            + "b.iBarU as iBarU ,b.hsnCode as hsnCode, b.packing as packing, b.freeQty as freeQty, b.purchasePrice as purchasePrice, "
            + "b.discountType as discountType, b.discount as discount, b.others as others, b.recommended as recommended,"
            + "b.food_type as foodType" + ",b.taxId as taxId"
            + ", b.rack as rack, b.shelf as shelf, b.box as box %s" +
			" from vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid and " +
			" a.itemReferenceCode = b.itemReferenceCode";


    /**
     * Summary columns with no bind markers and locationId fixed at 0. Stock is summed over every
     * location. mrp uses the master MRP only when every location's mrp is null or 0: rows with 0
     * and 120 give 120, while all-null rows give max(itemMastMRP). salePrice follows the same
     * rule.
     */
    private String SEL_SUM_ITEMS1 = "b.itemId, b.itemName, b.itemName as variantName, b.itemTimeStamp, 0 as locationId," +
            "nvl(b.shortName,' ') as shortName, nvl(b.manufacturer,' ') as manufacturer, nvl(b.description,' ') as description," +
            " nvl(b.detailedDescription,' ') as detailedDescription, nullif(b.supplierName,' ') as supplierName, " +
            "nvl(sum(b.weightGrams),0) as weightGrams," +
            "case when max(nvl(mrp,0)) = 0 then " +
            "max(nvl(b.itemMastMRP,0)) else max(mrp) end as mrp, sum(nvl(stock,0)) as stock," +
            "case when max(nvl(salePrice,0)) = 0 then " +
            "max(nvl(b.itemMastSalePrice,0)) else max(salePrice) end as salePrice, b.taxpercentage as taxPercentage , " +
		"b.itemReferenceCode,sum(nvl(bufferStock,0)) as bufferStock," ;
    private String SEL_SUM_ITEMS=SEL_SUM_ITEMS1+SEL_SUM_ITEMS2;

    /**
     * Counts distinct itemId and outletId pairs. The per-location form joins on itemId and
     * reference code, while the summary form below joins on reference code only.
     */
    private String COUNT_SEL_ITEMS = "select count(*) as count from (select distinct " +
            "b.itemId, b.outletId from vuItemMaster%s a"
            + " right join vuOrderItemList%s b on a.itemId = b.itemid and "
            + " a.itemReferenceCode = b.itemReferenceCode ";
    private String COUNT_SEL_SUM_ITEMS = " select count(*) as count from (select distinct " +
            "b.itemId, b.outletId from vuItemMaster%s a"
            + " right join vuOrderItemList%s b on a.itemReferenceCode = b.itemReferenceCode ";

    /**
     * Lists each non-aggregated b column used by both select lists. The %s must receive the same
     * extra columns that getQuery adds through newFields, or grouping would not cover every
     * selected column.
     */
    private String GROUP_BY = " group by b.itemId, b.itemName, b.itemReferenceCode, b.itemTimeStamp, "
            + "b.shortName, b.description,b.detailedDescription," + "b.Cat1,b.Cat2,b.Cat3,b.Cat4,b.Cat5,b.Cat6,b.Cat7,b.Cat8,b.Cat9,b.Cat10,"
            + "b.appliesOnline, b.length, b.breadth, b.height, b.weight, b.taxPercentage, b.itemProductType, "
            + "b.itemTaxType, b.outletId,b.manufacturer,b.itemEANcode, b.iBarU,b.hsnCode, b.packing, b.freeQty, b.purchasePrice, "
            + "b.discountType, b.discount, b.others, b.recommended, "
            + "b.supplierName,b.food_type,b.taxId, b.rack , b.shelf, b.box %s ";

    /**
     * Eight bind markers. The fourth column takes the database's now() and the fifth takes an
     * empty string.
     */
    public String LOG_ORDER = "insert into sam_ecommerce_analytics values(?,?,?,now(),'',?,?,?,?,?)";
    /**
     * The database-name prefix is read once, when the instance is created, and goes directly in
     * front of the table name.
     */
    public String CUSTOMER_ID_QUERY = "select MSM_CUSTOMER_ID from " + EcommerceUtil.getDatabaseName() + "med_shop_mast";
    @Override
    public void setVersion(String version){
        this.version=version==null?"":version;
    }
    @Override
    public String getQuery(String isLocationSpec) {
        // Cleared first so that a value left over from an earlier call cannot leak into this one.
        viewVersion="";
        LOGGER.log(Level.INFO, "version inside the get query"+ version);
        // Only "v1", in any case, uses the base views and no extra fields. Any other value,
        // including the default empty string, adds the extra fields. A null version counts as
        // the empty string.
        if("v1".equalsIgnoreCase(version)){
            newFields="";
            viewVersion="";
            LOGGER.log(Level.INFO, "inside if clause"+version);
        }
        else{
            newFields=", b.uom as uom,b.repackValue as repackValue,b.subItemAppliesOnline as subItemAppliesOnline," +
                    " b.aliasCode as aliasCode, b.min_Qty as min_Qty, b.max_Qty as max_Qty, b.reOrderQty as reOrderQty ";
            viewVersion=version;
            LOGGER.log(Level.INFO, "inside else clause"+version);
        }
        // "Y" selects the per-location query and "N" the summary. Any other value, including null,
        // falls through to return null.
        if("Y".equalsIgnoreCase(isLocationSpec)){
            return String.format(SEL_ITEMS, newFields, viewVersion,viewVersion);
        }
        else if("N".equalsIgnoreCase(isLocationSpec)){
            return String.format(SEL_SUM_ITEMS,newFields,viewVersion, viewVersion);
        }

        return null;
        }

    @Override
    public String getCountQuery(String isLocationSpec) {

        // Applies the same version rule as getQuery but leaves newFields unchanged, because the
        // count selects no extra columns.
        if("v1".equalsIgnoreCase(version)){
            viewVersion="";
        }
        else{
            viewVersion=version;
        }
        if("Y".equalsIgnoreCase(isLocationSpec)){
            return String.format(COUNT_SEL_ITEMS,viewVersion, viewVersion);
        }
        else if("N".equalsIgnoreCase(isLocationSpec)){
            return String.format(COUNT_SEL_SUM_ITEMS, viewVersion,viewVersion);
        }

        return null;
    }
    @Override
    public String getGroupBy() {
        // Reads only version and writes no shared field, so its extra columns match getQuery for
        // the same version.
        if("v1".equalsIgnoreCase(version)){
            return String.format(GROUP_BY,"");
        }
        else{
            return String.format(GROUP_BY,",b.uom,b.repackValue, b.subItemAppliesOnline, b.aliasCode, b.min_Qty , b.max_Qty , b.reOrderQty  ");
        }
    }


    @Override
    public String getTimeStampValue(String timeStamp) {
        // Expects epoch milliseconds as text. Null or non-numeric input makes parseLong throw
        // NumberFormatException. The result uses the JVM default time zone and a 24-hour clock, so
        // "0" becomes "1970-01-01 00:00:00" when that zone is UTC.
        Long	timeStampValue = Long.parseLong(timeStamp);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(timeStampValue);
    }


    @Override
    public String getLogQuery() {
        return LOG_ORDER;
    }

    @Override
    public  String getCustomerIdQuery() {
        return CUSTOMER_ID_QUERY;
    }


}
