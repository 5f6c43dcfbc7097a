/*
 * Holds fixed lists of SQL select expressions for an invoice report, each turning one source's
 * columns into a shared set of column aliases such as invoicedate, totalamount, billno and
 * billstatus. Source columns are renamed with "as", and columns a source lacks are filled with
 * literals like ' ', '' or 0 so rows from different sources carry matching names. Some arrays are
 * joined into comma-separated strings when the class is loaded. Other arrays select by alias names
 * that earlier arrays produce, so renaming an alias in one list means changing every list that
 * reads it.
 */
package kd.fi.er.report.invoice.service.util;

import kd.fi.er.report.enums.InvoiceHeadNameType;

import org.apache.commons.lang3.StringUtils;

/**
 * Only static fields, each built once at class load; the string fields copy their arrays at that
 * moment, so element changes made to an array later never reach its joined SQL.
 */
public class InvoiceRptSQL {
	/**
	 * Maps a history invoice source onto the report's invoice aliases; invoicefrom is always the
	 * literal '4', and the validation, sequence and change columns get constant values.
	 */
	public static final String[] historyInvoiceSelectFields = new String[] { "billno as excelbillno",// 0
			"invoicedate as invoicedate",// 1
			"invoicetype",// 2
			"invoicecode",// 4
			"invoiceno",// 5
			"totalamount",// 6发票金额
			"taxrate_invoice",// 7
			"CONCAT( taxrate_invoice,'')  as alltaxrate",// 8
			"'4' as invoicefrom",// 9
			"' ' as remark_invoice",// 10
			"count",// 11
			"passengername",// 12
			"' ' as seatgrade",// 13
			"invoicefromcity",// 14
			"'-' as ie_validatest",// 15
			"invoicetocity",// 16
			"buyerorgname",// 17
			"makeoutcompname",// 18
			"taxamount_invoice",// 19
			"offset_invoice",// 20
			"offsetamount",// 21计算Excel加计扣减值字段
			"0 as inoutamount",// 22
			"' ' as reasonfortransferout",// 23
			"goodsname",// 24
			"' ' as buyertaxno",// 25
			"' ' as salertaxno_h",// 26
			"' ' as invoicevalidatemessage", "'2' as invoicesequencenum", "' ' as invoicesequencenuminfo",// 27
			"'1' as invoiceischange"// 28
	};

	/**
	 * Bill-side columns taken under their own names; summarytype is the constant 0 for every row.
	 */
	public static final String[] historyBillSelectFields = new String[] { "billno",// 0
			"org",// 1费用承担部门
			"company",// 2b单位
			"costdept",// 2b费用承担c
			"costcompany",// 2b费用承担b
			"paycompany",// 3
			"description",// 4申请事由
			"applier",// 5报销人
			"currency",// 6
			"bizdate",// 7
			"billtype",// 8
			"0 as summarytype",// 10
			"id",// 11
			"auditdate",// 12 审核日期
			"billstatus"// 13
	};

	/**
	 * The order source has no org, company, payment company or cost department, so those become 0,
	 * and its expcommitcomnum and vouchernum are renamed to costcompany and vouchercode.
	 */
	public static final String[] historyInvoiceOrderSelectFields = new String[] { "billno",// 0
			"0 as org",// 1
			"0 as paycompany",// 3
			"0 as costdept",// 2b费用承担c
			"' ' as description",// 4申请事由
			"0 as company",// 2b单位
			"expcommitcomnum as costcompany",// 2b费用承担b
			"currency",// 6
			"0 as summarytype",// 10
			"id",// 11
			"auditdate",// 12 审核日期
			"billstatus",// 13
			"vouchernum as vouchercode",// 14
			"0 as vouchertype",// 15
			"0 as vouchercreator",// 16
			"' ' as voucherinfo"// 17
	};
	/**
	 * Renames the checking source's columns onto the bill aliases: company becomes costcompany,
	 * appliercompany becomes company and applierdept becomes org.
	 */
	public static String[] historyCheckingPayBillSelectFields = new String[] { "billno",// 0
			"0 as paycompany",// 3
			"' ' as description",// 4申请事由
			"0 as costdept",// 2b费用承担c
			"company as costcompany",// 2b费用承担b
			"appliercompany as company",// 2b单位
			"applierdept as org",// 1费用承担部门
			"applier",// 5报销人
			"currency",// 6
			"bizdate",// 7
			"billtype",// 8
			"0 as summarytype",// 10
			"id",// 11
			"auditdate",// 12 审核日期
			"billstatus"// 13
	};
	/**
	 * Static fields initialise in textual order, so each join must stay below its array; placed
	 * above, it would see a null array and StringUtils.join would return null.
	 */
	public static String historyInvoiceSelectFieldsSQL = StringUtils.join(historyInvoiceSelectFields, ',');
	public static String historyBillSelectFieldsSQL = StringUtils.join(historyBillSelectFields, ',');
	public static String historyInvoiceOrderSelectFieldsSQL = StringUtils.join(historyInvoiceOrderSelectFields, ',');
	/**
	 * Joining on the String "," gives the same text as the char ',' used by the other joins.
	 */
	public static String historyCheckingPayBillSelectFieldsSQL = StringUtils
			.join(historyCheckingPayBillSelectFields, ",");

	/**
	 * Reads invoice entry columns through the invoiceentry prefix and bill header columns
	 * unprefixed, so one row pairs an invoice entry with its bill.
	 */
	public static final String[] mainSelectFieds = new String[] { "invoiceentry.id", // 0
			"invoiceentry.invoicedate as invoicedate",// 1
			"invoiceentry.invoicetype as invoicetype",// 2
			"invoiceentry.invoicecode as invoicecode",// 4
			"invoiceentry.invoiceno as invoiceno",// 5
			"invoiceentry.totalamount as totalamount",// 6
			"invoiceentry.taxrate_invoice as taxrate_invoice",// 7
			"case when invoiceentry.alltaxrate='0' then ' ' else invoiceentry.alltaxrate end as alltaxrate",// 8
			"invoiceentry.invoicefrom as invoicefrom",// 9
			"invoiceentry.remark_invoice as remark_invoice",// 10
			"invoiceentry.count as count",// 11
			"invoiceentry.passengername as passengername",// 12
			"invoiceentry.buyerorgname as buyerorgname",// 17
			"invoiceentry.makeoutcompname as makeoutcompname",// 18
			"invoiceentry.taxamount_invoice as taxamount_invoice",// 19
			"invoiceentry.offset_invoice as offset_invoice",// 20
			"invoiceentry.offsetamount as offsetamount",// 21
			"invoiceentry.istartcity as invoicefromcity",// 14
			"invoiceentry.idestcity as invoicetocity",// 16
			"invoiceentry.ie_validatest as ie_validatest",// 15
			"invoiceentry.seatgrade as seatgrade",// 13
			"invoiceentry.inoutamount as inoutamount",// 22
			"invoiceentry.reasonfortransferout as reasonfortransferout",// 23
			"invoiceentry.buyertaxno as buyertaxno",// 25
			"invoiceentry.salertaxno_h as salertaxno_h",// 26

			"billno",// 0
			"org",// 1费用承担部门
			"company",// 2b单位
			"costcompany",// 2b费用承担b
			"costdept",// 2b费用承担c
			"paycompany",// 3
			"description",// 4申请事由
			"applier",// 5报销人
			"currency",// 6"
			"bizdate",// 7
			"billtype",// 8
			"0 as summarytype",// 10
			"id",// 11
			"auditdate",// 12 审核日期
			"billstatus"// 13

			, "invoiceentry.validatemessage as invoicevalidatemessage", "invoiceentry.sequencenum as invoicesequencenum",
			"invoiceentry.sequencenuminfo as invoicesequencenuminfo", "invoiceentry.invoiceischange as invoiceischange"};
	/**
	 * Same alias layout as mainSelectFieds for the checking source, with constants for
	 * transfer-out amount and reason, seat grade and ie_validatest ('3'); alltaxrate is passed
	 * through with no blanking of '0'.
	 */
	public static final String[] mainCheckingPaySelectFieds = new String[] { "invoiceentry.id", // 0
			"invoiceentry.invoicedate as invoicedate",// 1
			"invoiceentry.invoicetype as invoicetype",// 2
			"invoiceentry.invoicecode as invoicecode",// 4
			"invoiceentry.invoiceno as invoiceno",// 5
			"invoiceentry.totalamount as totalamount",// 6
			"invoiceentry.taxrate_invoice as taxrate_invoice",// 7
			"invoiceentry.alltaxrate as alltaxrate",// 8
			"invoiceentry.invoicefrom as invoicefrom",// 9
			"invoiceentry.remark_invoice as remark_invoice",// 10
			"invoiceentry.count as count",// 11
			"invoiceentry.passengername as passengername",// 12
			"invoiceentry.buyerorgname as buyerorgname",// 17
			"invoiceentry.makeoutcompname as makeoutcompname",// 18
			"invoiceentry.taxamount_invoice as taxamount_invoice",// 19
			"invoiceentry.offset_invoice as offset_invoice",// 20
			"invoiceentry.offsetamount as offsetamount",// 21
			"invoiceentry.buyertaxno as buyertaxno",// 25
			"invoiceentry.salertaxno_h as salertaxno_h",// 26
			"0 as inoutamount",// 22
			"' ' as reasonfortransferout",// 23
			"invoiceentry.invoicefromcity as invoicefromcity",// 14
			"invoiceentry.invoicetocity as invoicetocity",// 16
			"'3' as ie_validatest",// 15
			"' ' as seatgrade",// 13

			"billno",// 0
			"company as costcompany",// 2b费用承担b
			"0 as costdept",// 2b费用承担c
			"company as paycompany",// 3
			"applyexplain as description",// 4申请事由
			"applierdept as org",// 1费用承担部门
			"appliercompany as company",// 2b单位
			"applier",// 5报销人
			"currency",// 6"
			"bizdate",// 7
			"billtype",// 8
			"0 as summarytype",// 10
			"id",// 11
			"auditdate",// 12 审核日期
			"billstatus"// 13

			, "invoiceentry.validatemessage as invoicevalidatemessage", "invoiceentry.sequencenum as invoicesequencenum",
			"invoiceentry.sequencenuminfo as invoicesequencenuminfo", "invoiceentry.invoiceischange as invoiceischange"};
	public static String mainSelectFieldsSQL = StringUtils.join(mainSelectFieds, ',');
	public static String mainCheckingPaySelectFiedsSQL = StringUtils.join(mainCheckingPaySelectFieds, ',');
	/**
	 * Selects by alias only, reading the names the main and history arrays produce; the to_char
	 * call turns bizdate into text in yyyy-MM-dd form.
	 */
	public static final String[] joinSelectFields = new String[] { "invoicedate",// 1
			"invoicetype",// 2
			"invoicecode",// 4
			"invoiceno",// 5
			"totalamount",// 6
			"taxrate_invoice",// 7
			"alltaxrate",// 8
			"invoicefrom",// 9
			"remark_invoice",// 10
			"count",// 11
			"passengername",// 12
			"invoicefromcity",// 14
			"invoicetocity",// 16
			"ie_validatest",// 15
			"seatgrade",// 13
			"buyerorgname",// 17
			"makeoutcompname",// 18
			"taxamount_invoice",// 19
			"offset_invoice",// 20
			"offsetamount",// 21
			"inoutamount",// 22
			"reasonfortransferout",// 23
			"goodsname",// 24
			"billno",// 0
			"org",// 1费用承担部门
			"company",// 2b单位
			"costcompany",// 2b费用承担b
			"costdept",// 2b费用承担c
			"paycompany",// 3
			"description",// 4申请事由
			"applier",// 5报销人
			"currency",// 6"
			"to_char(bizdate,'yyyy-MM-dd') as bizdate",// 7
			"billtype",// 8
			 "summarytype",// 10
			"id",// 11
			"auditdate",// 12 审核日期
			"billstatus"// 13
			, "buyertaxno", "salertaxno_h",
			"invoicevalidatemessage", "invoicesequencenum", "invoicesequencenuminfo", "invoiceischange" };
	/**
	 * Fits the order source to the same aliases, translating codes in SQL; for invoicetype, '0'
	 * gives '3', '1' gives '4', '2' gives '1', '3' gives '10' and any other value gives ''.
	 */
	public static final String[] joinSelectFields2 = new String[] { "invoicedate",// 1
			"case when invoicetype='0' then '3' "
					+ " when invoicetype='1' then '4' "
					+ " when invoicetype='2' then '1' "
					+ " when invoicetype='3' then '10' "
					+ " else ''" + " end as invoicetype",// 2
			"invoicecode",// 4
			"invoiceno",// 5
			"totalamount",// 6
			"0 as taxrate_invoice",// 7
			"' ' as alltaxrate",// 8
			"'3' as invoicefrom",// 9
			"' ' as remark_invoice",// 10
			"count",// 11
			"passengername",// 12
			"invoicefromcity",// 14
			"invoicetocity",// 16
			"ie_validatest",// 15
			"' ' as seatgrade",// 13
			"'' as buyerorgname",// 17
			"'' as makeoutcompname",// 18
			"0 as taxamount_invoice",// 19
			" false as offset_invoice",// 20
			"offsetamount",// 21
			"0 as inoutamount",// 22
			"' ' as reasonfortransferout",// 23
			"case when goodsname='0' then '" + InvoiceHeadNameType.getName("0") + "'"
					+ " when goodsname='1' then '" + InvoiceHeadNameType.getName("1") + "'"
					+ " when goodsname='2' then '" + InvoiceHeadNameType.getName("2") + "'"
					+ " when goodsname='3' then '" + InvoiceHeadNameType.getName("3") + "'"
					+ " when goodsname='4' then '" + InvoiceHeadNameType.getName("4") + "'"
					+ " when goodsname='5' then '" + InvoiceHeadNameType.getName("5") + "'"
					+ " when goodsname='6' then '" + InvoiceHeadNameType.getName("6") + "'"
					+ " when goodsname='9' then '" + InvoiceHeadNameType.getName("9") + "'"
					+ " when goodsname='10' then '" + InvoiceHeadNameType.getName("10") + "'"
					+ " else ''" + " end as goodsname",// 24
			"billno",// 0
			"0 as org",// 1
			"0 as company",// 2b单位
			"costcompany",// 2b费用承担b
			"0 as costdept",// 2b费用承担c
			"0 as paycompany",// 3
			"' ' as description",// 4申请事由
			"0 as applier",// 5报销人
			"currency",// 6
			"to_char(invoicedate,'yyyy-MM-dd') as bizdate",// 7
			"'er_invoiceorderbill' as billtype",// 8
			"summarytype",// 10
			"id",// 11
			"auditdate",// 12 审核日期
			"case when billstatus='C' then 'E' else 'A' end as billstatus"// 13
			, "' ' as buyertaxno", "' ' as salertaxno_h", "' ' as invoicevalidatemessage",
			"'2' as invoicesequencenum", "' ' as invoicesequencenuminfo", "'1' as invoiceischange",
			"'' as voucherdate", "vouchercode", "0 as vouchertype", "0 as vouchercreator", "0 as voucherid",
			"' ' as voucherinfo"};

	/**
	 * Reads aliases that planeCheckingInfoFields and invoiceInfoFields produce (itinerarydate,
	 * ticketnum, travelername, totaltax, sourcebookedid, invoiceheadnametype and more), so those
	 * lists must keep the names.
	 */
	public static final String[] planeCheckingBillSelectFields = new String[] { "itinerarydate as invoicedate",// 0
			"case when invoicetype='0' then '3' "
					+ " when invoicetype='1' then '4' "
					+ " when invoicetype='2' then '1' "
					+ " when invoicetype='3' then '10' "
					+ " else ''"// 其他
					+ " end as invoicetype",// 1
			"case when itinerarydate is null then '-' "
					+ " else to_char(itinerarydate,'yyyyMMdd')" + " end as invoicecode",// 2
			"ticketnum as invoiceno",// 3
			"totalamount",// 4
			"systemtaxrate as taxrate_invoice",// 5
			"alltaxrate",// 6
			"'3' as invoicefrom",// 7
			"' ' as remark_invoice",// 8
			"1 as count",// 9
			"travelername as passengername",// 10
			"'' as invoicefromcity",// 11
			"'' as invoicetocity",// 12
			"'3' as ie_validatest",// 13
			"' ' as seatgrade",// 14
			"'' as buyerorgname",// 15
			"'' as makeoutcompname",// 16
			"taxamount_invoice",// 17
			"isdeductible as offset_invoice",// 18
			"totaltax as offsetamount",// 19
			"0 as inoutamount",// 20
			"' ' as reasonfortransferout",// 21
			"case when invoiceheadnametype='0' then '" + InvoiceHeadNameType.getName("0") + "'"
					+ " when invoiceheadnametype='1' then '" + InvoiceHeadNameType.getName("1") + "'"
					+ " when invoiceheadnametype='2' then '" + InvoiceHeadNameType.getName("2") + "'"
					+ " when invoiceheadnametype='3' then '" + InvoiceHeadNameType.getName("3") + "'"
					+ " when invoiceheadnametype='4' then '" + InvoiceHeadNameType.getName("4") + "'"
					+ " when invoiceheadnametype='5' then '" + InvoiceHeadNameType.getName("5") + "'"
					+ " when invoiceheadnametype='6' then '" + InvoiceHeadNameType.getName("6") + "'"
					+ " when invoiceheadnametype='9' then '" + InvoiceHeadNameType.getName("9") + "'"
					+ " when invoiceheadnametype='10' then '" + InvoiceHeadNameType.getName("10") + "'"
					+ " else ''" + " end as goodsname",// 22
			"billno",// 23
			"org",// 24
			"company",// 25
			"expcommitcomnum as costcompany",// 26
			"costdept",// 27
			"paycompany",// 28
			"description",// 29
			"sourcebookedid as applier",// 30
			"currency",// 31
			"to_char(happenddate,'yyyy-MM-dd') as bizdate",// 32
			"'er_invoiceorderbill' as billtype",// 33
			"0 as summarytype",// 34
			"id",// 35
			"auditdate",// 36
			"case when billstatus='C' then 'E' else 'A' end as billstatus"// 37
			, "' ' as buyertaxno", "' ' as salertaxno_h", "' ' as invoicevalidatemessage",
			"'2' as invoicesequencenum", "' ' as invoicesequencenuminfo", "'1' as invoiceischange",
			"'' as voucherdate", "'' as vouchercode", "vouchertype", "vouchercreator", "0 as voucherid",
			"' ' as voucherinfo"};

	/**
	 * Supplies invoice columns plus placeholder traveler, tax and voucher columns, so the results
	 * can be read under the same names as the plane checking rows.
	 */
	public static final String[] invoiceInfoFields = new String[] { "invoicedate",// 0
			"invoicenum",// 1
			"billno",// 3
			"expcommitcomnum",// 2b费用承担b
			"invoiceheadnametype",// 4
			"invoicetype",// 5
			"auditdate",// 6
			"billstatus"// 7
			, "'' as travelername", "currency", "0 as offsetamount", "systemtaxrate",
			"''||systemtaxrate as alltaxrate",// 8
			"'3' as invoicefrom", "' ' as remark_invoice", "0 as totaltax", "'' as offset_invoice",
			"0 as sourcebookedid", "'' as voucherdate", "'' as vouchercode", "0 as voucherid",
			"' ' as voucherinfo"};
	public static String invoiceInfoFieldsSQL = StringUtils.join(invoiceInfoFields, ',');

	/**
	 * Same shape as invoiceInfoFields, but it reads alltaxrate, invoicefrom and remark_invoice as
	 * columns, the aliases invoiceInfoFields defines, and exposes settleid as id.
	 */
	public static final String[] invoiceInfoJoinFields = new String[] { "settleid as id", "invoicedate",// 0
			"invoicenum",// 1
			"billno",// 3
			"expcommitcomnum",// 2b费用承担b
			"invoiceheadnametype",// 4
			"invoicetype",// 5
			"auditdate",// 6
			"billstatus"// 7
			, "'' as travelername", "currency", "0 as offsetamount", "systemtaxrate", "alltaxrate",// 8
			"invoicefrom", "remark_invoice", "0 as totaltax", "'' as offset_invoice", "0 as sourcebookedid",
			"'' as voucherdate", "'' as vouchercode", "0 as voucherid", "' ' as voucherinfo"};

	/**
	 * Gathers plane checking columns under the names planeCheckingBillSelectFields reads, renaming
	 * settlement body and department to costcompany and costdept.
	 */
	public static final String[] planeCheckingInfoFields = new String[] { "id",// 0
			"itinerarydate",// 1
			"ticketnum",// 2
			"ordernum",// 3
			"org",// 4
			"company",// 5
			"settlemain as costcompany",// 6
			"0 as paycompany",// 7
			"settledept as costdept",// 8
			"' ' as description",// 9
			"'' as invoiceheadnametype",// 10
			"'' as invoicetype",// 11
			"happenddate",// 12
			"travelername",// 13
			"currency",// 14
			"totalamount",// 15
			"orderdeductrate",// 16
			"orderamounttax+serviceamounttax as taxamount_invoice",// 17
			"isdeductible",// 18
			"sourcebookedid",// 19
			"' ' as invoicevalidatemessage", "'2' as invoicesequencenum", "' ' as invoicesequencenuminfo",
			"'1' as invoiceischange", "'' as voucherdate", "vouchernum as vouchercode", "0 as voucherid",
			"' ' as voucherinfo", "0 as vouchertype", "0 as vouchercreator"};
	public static String planeCheckingInfoFieldsSQL = StringUtils.join(planeCheckingInfoFields, ',');

	/**
	 * Maps invoice settlement columns onto the report aliases; settleamountwithtax becomes
	 * totalamount and invoicetax becomes offsetamount.
	 */
	public static final String[] mainSelectInvoiceFields = new String[] { "invoicedate",// 0
			"invoicetype as invoicetype",// 2
			"invoicecode",// 3
			"invoicenum as invoiceno",// 4
			"settleamountwithtax as totalamount",// 5
			"' ' as taxrate_invoice",// 6
			"' ' as alltaxrate",// 7
			"'3' as invoicefrom",// 8
			"' ' as remark_invoice",// 9
			"1 as count",// 10
			"'' as passengername",// 11
			"'' as invoicefromcity",// 12
			"'' as invoicetocity",// 13
			"'3' as ie_validatest",// 14
			"' ' as seatgrade",// 15
			"invoiceheadnametype as buyerorgname",// 16
			"'' as makeoutcompname",// 17
			"0.00 as taxamount_invoice",// 18
			"0 as offset_invoice",// 19
			"0 as inoutamount",// 20
			"' ' as reasonfortransferout",// 21
			"invoicetax as offsetamount",// 22

			"invoiceheadnametype as goodsname",// 23
			"billno",// 24
			"0 as company",// 25
			"expcommitcomnum as costcompany",// 26
			"0 as applier",// 27
			"currency",// 28
			"org as org",// 29
			"0 as paycompany",// 30
			"0 as costdept",// 31
			"' ' as description",// 32
			"to_char(invoicedate,'yyyy-MM-dd') as bizdate",// 33
			"'er_invoiceorderbill' as billtype",// 34
			"0 as summarytype",// 35
			"id",// 36
			"auditdate",// 37
			"billstatus"// 38
			, "vouchernum as vouchercode", "' ' as voucherinfo"};
	/**
	 * Joined once at class load, like the other SQL strings, so the array above must be complete
	 * before this line runs.
	 */
	public static String mainSelectInvoiceFieldsSQL = StringUtils.join(mainSelectInvoiceFields, ',');

}
