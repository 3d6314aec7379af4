/*
 * Builds SQL Server query text that joins order-list rows with item-master rows. It has two forms:
 * one for a single bound location and one summed across all locations. It also builds the matching
 * count query and group-by clause. setVersion checks and stores a view-name suffix, and getQuery,
 * getCountQuery and getGroupBy read it again on every call to pick both the view names and whether
 * seven extra columns appear. So setVersion comes first, and the group-by must come from the same
 * version as the select. The select text begins at its column list, and the count text opens a
 * derived table it does not close, so the caller completes and binds both.
 */
package com.rennero.ecommerce.queryGen;

import com.rennero.ecommerce.util.EcommerceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryMSSQL implements QueryGenInterface{
	private final static Logger LOGGER = Logger.getLogger("QueryMSSQL");
	/**
	 * The view-name suffix. "v1" in any case means base views and no extra columns; any other
	 * value, including this empty default, selects the extended column set.
	 */
	private String version = "";
	/**
	 * Recomputed from version on each query call, so it carries nothing a caller can rely on
	 * between calls.
	 */
	private String newFields = "";
        private String viewVersion = "";
        
	/**
	 * Its three %s take, in order, the extra-column text and the suffix of each view. The right
	 * join keeps every order-list row; the join's location test only limits which item-master rows
	 * attach. purchasePrice keeps the largest of the bound location's price (null as 0) and other
	 * locations' raw prices.
	 */
	private String SEL_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,b.Cat5 as Cat5,b.Cat6 as Cat6,"
			+ "b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10, b.appliesOnline as appliesOnline, b.length as length,"
                        + " b.breadth as breadth, b.height as height, b.weight as weight, b.itemProductType as itemProductType, b.itemTaxType as itemTaxType, b.outletId as outletId,"
                        + "b.itemEANcode as itemEANcode, b.iBarU as iBarU,b.hsnCode as hsnCode,b.packing as packing,b.freeQty as freeQty, max(case when b.locationId = ? then isnull(purchasePrice,0)"
                        + " else b.purchasePrice end) as purchasePrice, b.discountType as discountType, b.discount as discount, b.others as others, b.recommended as recommended,"
			+ " b.food_type as foodType, b.taxid as taxId, b.rack as rack, b.shelf as shelf, b.box as box %s from vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode and (locationid = ? or locationId is null)";
	/**
	 * These five ? plus two in SEL_ITEMS2 make seven bind values, all the location id. Stock sums
	 * only the bound location's rows: 5 at location 3 and 7 at location 4, bound to 3, gives 5.
	 * nullif turns a single-space text into null.
	 */
	private String SEL_ITEMS1 = " b.itemId, b.itemName, b.itemName as variantName, b.itemTimeStamp,? as locationId,"
	                + "nullif(b.shortName,' ') as shortName, nullif(b.description,' ') as description, nullif(b.detailedDescription,' ') as detailedDescription,"
                        + " nullif(b.supplierName,' ') as supplierName, sum(isnull(b.weightGrams,0)) as weightGrams,"
                        + "max(case when b.locationId = ? then isnull(mrp,0) else b.itemMastMRP end) as mrp, sum(case when b.locationId = ? then isnull(stock,0) else 0 end) as stock,"
			+ "sum(case when b.locationId = ? then isnull(bufferStock,0) else 0 end) as bufferStock, "
			+ "max(case when b.locationId = ? then isnull(saleprice,0) else b.itemMastSalePrice end) as salePrice, isnull(taxpercentage,0) as taxPercentage, b.itemreferencecode as itemReferenceCode,"
			+ "nullif(b.Manufacturer,' ') as manufacturer, ";
         
	private String SEL_ITEMS = SEL_ITEMS1 + SEL_ITEMS2;
	
	private String SEL_SUM_ITEMS2 = " b.Cat1 as Cat1,b.Cat2 as Cat2,b.Cat3 as Cat3,b.Cat4 as Cat4,"
			+ "b.Cat5 as Cat5,b.Cat6 as Cat6,b.Cat7 as Cat7,b.Cat8 as Cat8,b.Cat9 as Cat9,b.Cat10 as Cat10,b.appliesOnline as appliesOnline,"
                        + " b.length as length, b.breadth as breadth, b.height as height, b.weight as weight, b.itemProductType as itemProductType, b.itemTaxType as itemTaxType,"
                        + " b.outletId as outletId, b.itemEANcode as itemEANcode, b.iBarU as iBarU,b.hsnCode as hsnCode,b.packing as packing,b.FreeQty as freeQty,"
                        + " case when max(isnull(purchasePrice,0)) = 0 then max(isnull(b.purchasePrice,0)) else max(purchasePrice) end as purchasePrice ,"
                        + " b.discountType as discountType, b.discount as discount, b.others as others, b.recommended as recommended,"
                        + " b.food_type as foodType,b.taxid as taxId, b.rack as rack, b.shelf as shelf, b.box as box %s from vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode";
	/**
	 * The summed form uses the constant location 0 and no bind values. mrp and salePrice fall back
	 * to item-master values only when every row's price is 0 or null: prices 0 and 0 give the
	 * master price, while 45 and 50 give 50.
	 */
	private String SEL_SUM_ITEMS1 = "b.itemId, b.itemName, b.itemName as variantName, b.itemTimeStamp, 0 as locationId,"
	                + "nullif(b.shortName,' ') as shortName, nullif(b.description,' ') as description, nullif(b.detailedDescription,' ') as detailedDescription,"
                        + " nullif(b.supplierName,' ') as supplierName, isnull(sum(b.weightGrams),0) as weightGrams,"
                        + "case when max(isnull(mrp,0)) = 0 then max(isnull(b.itemMastMRP,0)) else max(mrp) end as mrp, sum(isnull(stock,0)) as stock,"
			+ " sum(isnull(bufferStock,0)) as bufferStock, case when max(isnull(salePrice,0)) = 0 then max(isnull(b.itemMastSalePrice,0)) else max(salePrice) end as salePrice, "
			+"b.taxpercentage as taxPercentage , b.itemReferenceCode,"
                        + "nullif(b.Manufacturer,' ') as manufacturer,";
	private String SEL_SUM_ITEMS = SEL_SUM_ITEMS1 + SEL_SUM_ITEMS2;
	/**
	 * Counts distinct item ids only.
	 */
	private String COUNT_SEL_ITEMS = "select count(*) as count from (select distinct b.itemId from vuItemMaster%s a right join vuOrderItemList%s b on a.itemId = b.itemid and  a.itemReferenceCode = b.itemReferenceCode ";
	/**
	 * Joins on itemReferenceCode alone, unlike the per-location count.
	 */
	private String COUNT_SEL_SUM_ITEMS = " select count(*) as count from (select distinct b.itemId from vuItemMaster%s a right join vuOrderItemList%s b on a.itemReferenceCode = b.itemReferenceCode ";
	/**
	 * Lists the non-aggregated select columns. Its %s takes the same seven extra columns that
	 * getQuery adds for versions other than v1. purchasePrice is left out because both select
	 * forms aggregate it.
	 */
	private String GROUP_BY = " group by b.itemId, b.itemName, b.itemReferenceCode, b.itemTimeStamp, b.shortName, b.description, b.detailedDescription, b.Cat1,b.Cat2,b.Cat3,"
			+ "b.Cat4,b.Cat5,b.Cat6,b.Cat7,b.Cat8,b.Cat9,b.Cat10,b.appliesOnline, b.length, b.breadth, b.height, b.weight, b.taxPercentage,"
			+ " b.itemProductType, b.itemTaxType, b.outletId,b.Manufacturer, b.itemEANcode, b.iBarU ,b.hsnCode, b.packing, b.freeQty, b.discountType, b.discount, b.others, b.recommended, b.food_type,"
                        + "b.taxid ,b.rack , b.shelf, b.box , b.supplierName  %s ";

        /**
         * A positional insert of nine values: eight bind values, with the server time from
         * GETDATE() and an empty string in fourth and fifth place. The order must follow the
         * table's column order.
         */
        public String LOG_ORDER = "insert into sam_ecommerce_analytics values(?,?,?,GETDATE(),'',?,?,?,?,?)";
        /**
         * Built once at construction from getDatabaseName(), joined to the table name with no
         * separator added.
         */
        public String CUSTOMER_ID_QUERY = "select msm_customerid from "+EcommerceUtil.getDatabaseName()+"med_shop_mast";

        @Override
        public void setVersion(String version) {
            // The suffix is formatted straight into view names, so only word characters and $ are
            // accepted. Empty and null pass, and null is kept as the empty string.
            if (!isViewSuffix(version)) {
                throw new IllegalArgumentException("Unsupported version: " + version);
            }
            this.version = version == null ? "" : version;
        }

        private static boolean isViewSuffix(String value) {
            return value == null || value.matches("[\\w$]*");
        }
	@Override
	public String getQuery(String isLocationSpec) {
            this.viewVersion = "";
            // Logs the stored suffix at INFO on every call.
            LOGGER.log(Level.INFO, this.version);

            // Version "v2" gives vuItemMasterv2 and vuOrderItemListv2 plus the extra columns. An
            // empty version also adds those columns but keeps the base view names.
            if("v1".equalsIgnoreCase(this.version)){
                    newFields = "";
                    this.viewVersion = "";
            }
            else {
                    newFields = ", b.uom as uom,b.repackValue as repackValue,b.subItemAppliesOnline as subItemAppliesOnline, b.aliasCode as aliasCode, b.min_Qty as min_Qty, b.max_Qty as max_Qty, b.reOrderQty as reOrderQty ";		
                    this.viewVersion = version;	
            }
            // "Y" gives the per-location form with seven bind values and "N" the summed form with
            // none. Any other value, null included, returns null.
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
            // Uses the same version rule as getQuery, but adds no extra columns because only item
            // ids are counted.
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
            // Must be called with the same version as getQuery so the extra select columns are
            // grouped too.
            if("v1".equalsIgnoreCase(this.version)){
                    return String.format(GROUP_BY, "");		
            }
            else {
                    return String.format(GROUP_BY, ",b.uom,b.repackValue, b.subItemAppliesOnline , b.aliasCode, b.min_Qty , b.max_Qty , b.reOrderQty ");	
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
