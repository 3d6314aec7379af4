/*
 * Builds MySQL query text that joins order-list rows with item-master rows, in a per-location form
 * and a form summed across locations, plus the matching count query and group-by clause.
 * setVersion checks and stores a view-name suffix, and each query method reads it again to choose
 * the view names and whether seven extra columns are selected and grouped. Calls must therefore
 * follow setVersion, and the select and group-by must come from the same version. The select text
 * begins at its column list, and the count text leaves its derived table open for the caller to
 * finish.
 */
package com.rennero.ecommerce.queryGen;

import com.rennero.ecommerce.util.EcommerceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryMySQL implements QueryGenInterface{
	private final static Logger LOGGER = Logger.getLogger("QueryMySQL");
	/**
	 * "v1" in any case keeps base views and no extra columns. Any other value, this empty default
	 * included, adds them.
	 */
	private String version = "";
	private String newFields = "";
        /**
         * Overwritten on each query call from version.
         */
        private String viewVersion = "";
        
	private String SEL_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,b.Cat6 as Cat6,"
			+ "b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10, b.appliesOnline as appliesOnline, b.length as length,"
                        + " b.breadth as breadth, b.height as height, b.weight as weight, b.itemProductType as itemProductType, b.itemTaxType as itemTaxType, b.outletId as outletId,"
			+ " b.storePickup as storePickup, b.itemEANcode as itemEANcode, b.iBarU as iBarU,b.hsnCode as hsnCode,b.packing as packing,b.freeQty as freeQty,"
			+ " b.purchasePrice as purchasePrice, b.discountType as discountType, b.discount as discount, b.others as others, b.recommended as recommended,"
			+ "b.food_type as foodType,b.taxId as taxId, b.rack as rack, b.shelf as shelf, b.box as box %s from (select @rownum:=0) as z, vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode and (locationid = ? or locationId is null)";
	/**
	 * These five ? plus the one in the join make six bind values, all the location id. ifnull
	 * turns a null short name, description, detailed description or manufacturer into a single
	 * space, while a single-space supplierName becomes null.
	 */
	private String SEL_ITEMS1 = " b.itemId, b.itemName,b.itemName as variantName,b.itemTimeStamp,? as locationId,"
	                + "ifnull(b.shortName,' ') as shortName, ifnull(b.description,' ') as description, ifnull(b.detailedDescription,' ') as detailedDescription,"
                        + " nullif(b.supplierName,' ') as supplierName, sum(ifnull(b.weightGrams,0)) as weightGrams,"
                        + "max(case when b.locationId = ? then ifnull(mrp,0) else b.itemMastMRP end) as mrp, sum(case when b.locationId = ? then ifnull(stock,0) else 0 end) as stock,"
			+ "sum(case when b.locationId = ? then ifnull(bufferStock,0) else 0 end) as bufferStock, "
			+ "max(case when b.locationId = ? then ifnull(saleprice,0) else b.itemMastSalePrice end) as salePrice, ifnull(taxpercentage,0) as taxPercentage, b.itemreferencecode as itemReferenceCode,ifnull(b.Manufacturer,' ') as manufacturer, ";
         
	private String SEL_ITEMS = SEL_ITEMS1 + SEL_ITEMS2;
	
	private String SEL_SUM_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,"
			+ "b.Cat5 as Cat5,b.Cat6 as Cat6,b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10,b.appliesOnline as appliesOnline,"
                        + " b.length as length, b.breadth as breadth, b.height as height, b.weight as weight, b.itemProductType as itemProductType, b.itemTaxType as itemTaxType,"
                        + " b.outletId as outletId, b.storePickup as storePickup, b.itemEANcode as itemEANcode, b.iBarU as iBarU,b.hsnCode as hsnCode,b.packing as packing,b.FreeQty as freeQty,"
                        + " b.purchasePrice as purchasePrice, b.discountType as discountType, b.discount as discount, b.others as others, b.recommended as recommended,"
                        + "b.food_type as foodType,b.taxId as taxId, b.rack as rack, b.shelf as shelf, b.box as box %s from (select @rownum:=0) as z, vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode";
	/**
	 * The summed form uses location 0 and no bind values. weightGrams is 0 when every weight is
	 * null. Prices fall back to item-master values only when every row's price is 0 or null: 0 and
	 * 0 give the master price, while 30 and 32 give 32.
	 */
	private String SEL_SUM_ITEMS1 = "b.itemId, b.itemName,b.itemName as variantName, b.itemTimeStamp, 0 as locationId,"
	                + "ifnull(b.shortName,' ') as shortName, ifnull(b.description,' ') as description, ifnull(b.detailedDescription,' ') as detailedDescription,"
                        + " nullif(b.supplierName,' ') as supplierName, ifnull(sum(b.weightGrams),0) as weightGrams,"
                        + "case when max(ifnull(mrp,0)) = 0 then max(ifnull(b.itemMastMRP,0)) else max(mrp) end as mrp, sum(ifnull(stock,0)) as stock,"
			+ "sum(ifnull(bufferStock,0)) as bufferStock,case when max(ifnull(salePrice,0)) = 0 then max(ifnull(b.itemMastSalePrice,0)) else max(salePrice) end as salePrice, b.taxpercentage as taxPercentage , b.itemReferenceCode,ifnull(b.Manufacturer,' ') as manufacturer,";
	private String SEL_SUM_ITEMS = SEL_SUM_ITEMS1 + SEL_SUM_ITEMS2;
	/**
	 * Counts distinct item and outlet pairs, so an item under two outlets counts twice.
	 */
	private String COUNT_SEL_ITEMS = "select count(*) as count from (select distinct b.itemId,b.outletId from vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode ";
	/**
	 * Joins on itemReferenceCode alone.
	 */
	private String COUNT_SEL_SUM_ITEMS = " select count(*) as count from (select distinct b.itemId,b.outletId from vuItemMaster%s a right join vuOrderItemList%s b on a.itemReferenceCode = b.itemReferenceCode ";
	/**
	 * Must list every non-aggregated select column. Its %s takes the extra columns for versions
	 * other than v1.
	 */
	private String GROUP_BY = " group by b.itemId, b.itemName, b.itemReferenceCode, b.itemTimeStamp, b.shortName, b.description, b.detailedDescription, b.Cat1,b.Cat2,b.Cat3,"
			+ "b.Cat4,b.Cat5,b.Cat6,b.Cat7,b.Cat8,b.Cat9,b.Cat10,b.appliesOnline, b.length, b.breadth, b.height, b.weight, b.taxPercentage,"
			+ " b.itemProductType, b.itemTaxType, b.outletId,b.Manufacturer, b.itemEANcode, b.storePickup, b.iBarU, b.hsnCode, b.packing, b.freeQty, b.purchasePrice,"
			+ " b.discountType, b.discount, b.others, b.recommended, b.supplierName,b.food_type, b.rack,b.taxId, b.shelf, b.box  %s ";

        /**
         * Eight bind values around now() and an empty string, inserted positionally in the table's
         * column order.
         */
        public String LOG_ORDER = "insert into sam_ecommerce_analytics values(?,?,?,now(),'',?,?,?,?,?)";
        /**
         * Built once at construction, with the database name joined to the table name and no
         * separator added.
         */
        public String CUSTOMER_ID_QUERY = "select MSM_CUSTOMER_ID from "+EcommerceUtil.getDatabaseName()+"med_shop_mast";
        
        @Override
        public void setVersion(String version) {
            // The suffix goes straight into view names, so only word characters and $ are
            // accepted. Empty and null pass, and null is kept as the empty string.
            if (!isViewSuffix(version)) {
                throw new IllegalArgumentException("Unsupported version: " + version);
            }
            this.version = version == null ? "" : version;
        }

        private static boolean isViewSuffix(String value) {
            // matches tests the whole string: "v2_b" passes, while "v2 x" fails because of the
            // space.
            return value == null || value.matches("[\\w$]*");
        }
	@Override
	public String getQuery(String isLocationSpec) {
            this.viewVersion = "";
            // Logs the suffix at INFO on every call.
            LOGGER.log(Level.INFO, this.version);

            if("v1".equalsIgnoreCase(this.version)){
                    newFields = "";
                    this.viewVersion = "";
            }
            else {
                    newFields = ", b.uom as uom,b.repackValue as repackValue,b.subItemAppliesOnline as subItemAppliesOnline, b.aliasCode as aliasCode, b.min_Qty as min_Qty, b.max_Qty as max_Qty, b.reOrderQty as reOrderQty ";		
                    // "v2" gives vuItemMasterv2 and vuOrderItemListv2. An empty version keeps the
                    // base views but still adds the columns.
                    this.viewVersion = version;	
            }
            // "Y" needs six bind values and "N" none. Any other value, or null, returns null.
            if("Y".equalsIgnoreCase(isLocationSpec)) {
                  return String.format(SEL_ITEMS, newFields, viewVersion, viewVersion);
            }
            else if ("N".equalsIgnoreCase(isLocationSpec)) {
                  return String.format(SEL_SUM_ITEMS, newFields, viewVersion, viewVersion);
            }		
            else return null;
	}

	@Override
	public String getCountQuery(String isLocationSpec) {
            // Same view rule as getQuery, without extra columns.
            if("v1".equalsIgnoreCase(this.version)){
                viewVersion = "";
            }
            else {
                viewVersion = version;	
            }
            if("Y".equalsIgnoreCase(isLocationSpec)) {
                  return String.format(COUNT_SEL_ITEMS,viewVersion, viewVersion);
            }
            else if ("N".equalsIgnoreCase(isLocationSpec)) {
                  return String.format(COUNT_SEL_SUM_ITEMS, viewVersion, viewVersion);
            }		
            else return null;
	}

	@Override
	public String getGroupBy() {
            // Must use the same version as the select so the extra columns are grouped.
            if("v1".equalsIgnoreCase(this.version)){
                    return String.format(GROUP_BY, "");		
            }
            else {
                    return String.format(GROUP_BY, ",b.uom,b.repackValue, b.subItemAppliesOnline, b.aliasCode, b.min_Qty , b.max_Qty , b.reOrderQty  ");	
            }
	}

	@Override
	public String getTimeStampValue(String timeStamp) {
		// Passes the value through unchanged.
		return timeStamp;
	}

        @Override
        public String getLogQuery(){
            return LOG_ORDER;
        }

          @Override
          public String getCustomerIdQuery(){    
            return CUSTOMER_ID_QUERY;
        }  
}
