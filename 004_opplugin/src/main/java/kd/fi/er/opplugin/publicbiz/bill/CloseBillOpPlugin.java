/*
 * When the closebill operation runs, this plugin gives back the unpaid amounts a bill holds on its
 * source apply-project bills or contracts, then clears those amounts on the bill.
 * onPreparePropertys first adds every entry and header field the later step reads, so those fields
 * are loaded on the bill objects. beforeExecuteOperationTransaction then sorts each bill by entity
 * type. Prepay and public reimburse bills adjust apply-project bills or contracts from their
 * expense entries, and adjust contracts from their contract entries. Daily loan bills adjust
 * apply-project bills only. Each group of source bills is loaded in one query by id and saved back
 * as a batch.
 */
package kd.fi.er.opplugin.publicbiz.bill;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

public class CloseBillOpPlugin extends AbstractOperationServicePlugIn {
	/**
	 * Logs each source bill's amounts by bill number before they change, so a close can be traced
	 * from the log.
	 */
	private static Log logger = LogFactory.getLog(CloseBillOpPlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The later step reads only fields that are loaded, so every field it uses on the bill or
		// its entries is added to this list.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("expenseentryentity.expnonpayamount");
		fieldKeys.add("expenseentryentity.sourcebillid");
		fieldKeys.add("expenseentryentity.wbsrcbillid");
		fieldKeys.add("expenseentryentity.wbsrcbilltype");
		fieldKeys.add("expenseentryentity.applyprojectno");
		fieldKeys.add("expenseentryentity.expeapprovecurramount");
		fieldKeys.add("billstatus");
		fieldKeys.add("notpayamount");
		// 合同单据体
		fieldKeys.add("contractentry.id");
		fieldKeys.add("contractentry.contractsid");
		fieldKeys.add("contractentry.contractnonpayamount");
		// 是否框架协议合同
		fieldKeys.add("frameworkcontract");
		fieldKeys.add("contractcurrwriteoff");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// Only the closebill operation does the write-back. Any other operation key leaves the
		// bills untouched.
		if ("closebill".equals(e.getOperationKey())) {
			// 回写关联的申请单及合同金额
			DynamicObject[] dataEntities = e.getDataEntities();
			// With no bills there is nothing to adjust, so the method returns before loading any
			// source data.
			if (dataEntities == null || dataEntities.length <= 0) {
				return;
			}
			for (int i = 0; i < dataEntities.length; i++) {
				DynamicObject dataEntity = dataEntities[i];
				String billstatus = dataEntity.getString("billstatus");
				DynamicObjectCollection expenseCollection = dataEntity
						.getDynamicObjectCollection("expenseentryentity");
				// Prepay and public reimburse bills share this path. The entity type name is
				// checked again below to choose which contract entry amount to give back.
				if (ErEntityTypeUtils.isPrePayBill(dataEntity.getDataEntityType().getName())
						|| ErEntityTypeUtils.isPublicReimburseBill(dataEntity.getDataEntityType().getName())) {
					// 框架协议合同不处理
					Boolean frameworkcontract = dataEntity.getBoolean("frameworkcontract");
					DynamicObjectCollection contractCollection = dataEntity
							.getDynamicObjectCollection("contractentry");
					// Source amounts are returned only when the status code is B, C, E or F. For
					// any other status the source bills are left alone, but the entry amounts
					// below are still cleared.
					if ("B".equals(billstatus) || "C".equals(billstatus) || "E".equals(billstatus)
							|| "F".equals(billstatus)) {
						if (expenseCollection != null && !expenseCollection.isEmpty()) {
							// The source type comes from the first expense entry only, so every
							// entry's id is treated as that type. The ids from all entries are
							// gathered into a set, so a repeated id is loaded only once.
							Long wbsrcbillid = expenseCollection.get(0).getLong("wbsrcbillid");
							String wbsrcbilltype = expenseCollection.get(0)
									.getString("wbsrcbilltype");
							Set<Long> idList = expenseCollection.stream()
									.map(exp -> exp.getLong("wbsrcbillid")).collect(Collectors.toSet());
							// 判断是否是申请单
							if (wbsrcbillid != 0L && ("er_applyprojectbill".equals(wbsrcbilltype)
									|| "project".equals(wbsrcbilltype))) {
								if (idList != null && idList.size() > 0) {
									// 查询项目/申请单信息
									DynamicObject[] applyprojectList = BusinessDataServiceHelper.load(
											"er_applyprojectbill",
											"id,payamount,acapproveamount,nonpayamount,notpayamount,availableamount,billno",
											new QFilter[] {
													new QFilter("id", "in", idList) });
									if (applyprojectList != null && applyprojectList.length > 0) {
										for (DynamicObject applyproject : applyprojectList) {
											BigDecimal nonPayAmount = applyproject.getBigDecimal("nonpayamount");
											BigDecimal notPayAmount = applyproject.getBigDecimal("notpayamount");
											BigDecimal availableamount = applyproject.getBigDecimal("availableamount");
											// 已支付金额
											BigDecimal payamount = applyproject.getBigDecimal("payamount");
											String billno = applyproject.getString("billno");
											// Sums expnonpayamount over only the entries that
											// point to this source bill. A source split across
											// several entries is therefore returned once, as a
											// total.
											BigDecimal expnonpayamount = expenseCollection.stream()
													.filter(m -> m.getLong("wbsrcbillid") == (Long) applyproject.getPkValue())
													.map(n -> n.getBigDecimal("expnonpayamount"))
													.reduce(BigDecimal.ZERO, BigDecimal::add);
											logger.info(billno + "关闭前---nonPayAmount---" + nonPayAmount
													+ "---notPayAmount---" + notPayAmount + "---availableamount---"
													+ availableamount + "---expnonpayamount---" + expnonpayamount);
											// Worked example: nonpayamount 500, notpayamount 600,
											// payamount 200 and a summed 150 give 350, 450 and
											// 350. availableamount is only logged and stays
											// unchanged.
											nonPayAmount = nonPayAmount.subtract(expnonpayamount);
											payamount = payamount.add(expnonpayamount);
											notPayAmount = notPayAmount.subtract(expnonpayamount);
											applyproject.set("nonpayamount", nonPayAmount);
											applyproject.set("payamount", payamount);
											applyproject.set("notpayamount", notPayAmount);
										}
										// 保存
										SaveServiceHelper.save(applyprojectList);
									}
								}
							} else if (wbsrcbillid != 0L && ("er_contractbill".equals(wbsrcbilltype)
									|| "contract".equals(wbsrcbilltype))) {
								// 如果没引入合同、或者框架协议合同，不应该走这里
								if (!frameworkcontract) {
									// This runs only when the bill is not a framework agreement
									// contract. The same id set is loaded as contracts instead of
									// apply-project bills.
									if (idList != null && idList.size() > 0) {
										// 查询合同信息
										DynamicObject[] contractList = BusinessDataServiceHelper.load(
												"er_contractbill",
												"id,notpayamount,nonpayamount,availableamount,billno",
												new QFilter[] {
														new QFilter("id", "in", idList) });
										if (contractList != null && contractList.length > 0) {
											for (DynamicObject contract : contractList) {
												BigDecimal notpayamount = contract.getBigDecimal("notpayamount");
												BigDecimal nonPayAmount = contract.getBigDecimal("nonpayamount");
												BigDecimal availableamount = contract
														.getBigDecimal("availableamount");
												String billno = contract.getString("billno");
												BigDecimal expnonpayamount = expenseCollection.stream()
														.filter(m -> m.getLong("wbsrcbillid") == (Long) contract.getPkValue())
														.map(n -> n.getBigDecimal("expnonpayamount"))
														.reduce(BigDecimal.ZERO, BigDecimal::add);
												logger.info(billno + "关闭前---nonPayAmount---" + nonPayAmount
														+ "---availableamount---" + availableamount + "---expnonpayamount---"
														+ expnonpayamount);
												nonPayAmount = nonPayAmount.subtract(expnonpayamount);
												// availableamount is recomputed from the reduced
												// nonpayamount rather than adjusted in step. With
												// notpayamount 1000, nonpayamount 300 and a summed
												// 120, nonpayamount becomes 180 and availableamount
												// becomes 820.
												availableamount = notpayamount.subtract(nonPayAmount);
												contract.set("nonpayamount", nonPayAmount);
												contract.set("availableamount", availableamount);
											}
											// 保存
											SaveServiceHelper.save(contractList);
										}
									}
								}
							}
						}
						// This runs after the expense-entry branch and apart from it, once for
						// each contract id in the contract entries. Framework agreement bills skip
						// it.
						if (contractCollection != null && !contractCollection.isEmpty() && !frameworkcontract) {
							Set<Long> idList = contractCollection.stream()
									.map(exp -> exp.getLong("contractsid"))
									.collect(Collectors.toSet());
							if (idList != null && idList.size() > 0) {
								// 查询合同信息
								DynamicObject[] contractList = BusinessDataServiceHelper.load("er_contractbill",
										"id,notpayamount,nonpayamount,availableamount,billno",
										new QFilter[] { new QFilter("id", "in", idList) });
								if (contractList != null && contractList.length > 0) {
									for (DynamicObject contract : contractList) {
										BigDecimal notpayamount = contract.getBigDecimal("notpayamount");
										BigDecimal nonPayAmount = contract.getBigDecimal("nonpayamount");
										BigDecimal availableamount = contract.getBigDecimal("availableamount");
										String billno = contract.getString("billno");
										BigDecimal contractnonpayamount = BigDecimal.ZERO;
										// Public reimburse bills give back each matching entry's
										// contractnonpayamount. Prepay bills, the only other type
										// on this path, give back contractcurrwriteoff instead.
										if (ErEntityTypeUtils
												.isPublicReimburseBill(dataEntity.getDataEntityType().getName())) {
											contractnonpayamount = contractCollection.stream()
													.filter(m -> m.getLong("contractsid") == (Long) contract.getPkValue())
													.map(n -> n.getBigDecimal("contractnonpayamount"))
													.reduce(BigDecimal.ZERO, BigDecimal::add);
										} else {
											contractnonpayamount = contractCollection.stream()
													.filter(m -> m.getLong("contractsid") == (Long) contract.getPkValue())
													.map(n -> n.getBigDecimal("contractcurrwriteoff"))
													.reduce(BigDecimal.ZERO, BigDecimal::add);
										}
										logger.info(billno + "关闭前---nonPayAmount---" + nonPayAmount
												+ "---availableamount---" + availableamount
												+ "---contractnonpayamount---" + contractnonpayamount);
										// This uses the same arithmetic as the expense-entry
										// contract branch: the summed amount comes off
										// nonpayamount, and availableamount becomes notpayamount
										// minus the new nonpayamount.
										nonPayAmount = nonPayAmount.subtract(contractnonpayamount);
										availableamount = notpayamount.subtract(nonPayAmount);
										contract.set("nonpayamount", nonPayAmount);
										contract.set("availableamount", availableamount);
									}
									// 保存
									SaveServiceHelper.save(contractList);
								}
							}
						}
					}
					// 框架协议合同不处理
					if (expenseCollection != null && !expenseCollection.isEmpty() && !frameworkcontract) {
						for (DynamicObject expense : expenseCollection) {
							expense.set("expnonpayamount", BigDecimal.ZERO);
						}
					}
					// Contract entries are zeroed under the same framework-agreement rule, which
					// matches the contract branch that consumed contractnonpayamount.
					if (contractCollection != null && !contractCollection.isEmpty() && !frameworkcontract) {
						for (DynamicObject contract : contractCollection) {
							contract.set("contractnonpayamount", BigDecimal.ZERO);
						}
					}
				} else if (ErEntityTypeUtils.isDailyLoanBill(dataEntity.getDataEntityType().getName())) {
					if (expenseCollection != null && !expenseCollection.isEmpty()) {
						// Here the source id comes from sourcebillid. The link is confirmed by a
						// non-empty applyprojectno on the first entry, not by a source type field.
						Long wbsrcbillid = expenseCollection.get(0).getLong("sourcebillid");
						String applyprojectno = expenseCollection.get(0).getString("applyprojectno");
						// Unlike the other path, the source link is checked before the status. A
						// zero id or a blank project number skips the whole adjustment.
						if (wbsrcbillid != 0L && !StringUtils.isEmpty(applyprojectno)) {
							if ("B".equals(billstatus) || "C".equals(billstatus) || "E".equals(billstatus)
									|| "F".equals(billstatus)) {
								Set<Long> idList = expenseCollection.stream()
										.map(exp -> exp.getLong("sourcebillid")).collect(Collectors.toSet());
								if (idList != null && idList.size() > 0) {
									// 查询项目/申请单信息
									DynamicObject[] applyprojectList = BusinessDataServiceHelper.load(
											"er_applyprojectbill",
											"id,payamount,acapproveamount,nonpayamount,notpayamount,availableamount,billno",
											new QFilter[] {
													new QFilter("id", "in", idList) });
									if (applyprojectList != null && applyprojectList.length > 0) {
										for (DynamicObject applyproject : applyprojectList) {
											BigDecimal nonPayAmount = applyproject.getBigDecimal("nonpayamount");
											BigDecimal notPayAmount = applyproject.getBigDecimal("notpayamount");
											BigDecimal availableamount = applyproject.getBigDecimal("availableamount");
											// 已支付金额
											BigDecimal payamount = applyproject.getBigDecimal("payamount");
											String billno = applyproject.getString("billno");
											// The amount given back is the summed
											// expeapprovecurramount of the matching entries, not
											// expnonpayamount. It then goes through the same
											// three-field arithmetic as the prepay path.
											BigDecimal expnonpayamount = expenseCollection.stream()
													.filter(m -> m.getLong("sourcebillid") == (Long) applyproject.getPkValue())
													.map(n -> n.getBigDecimal("expeapprovecurramount"))
													.reduce(BigDecimal.ZERO, BigDecimal::add);
											logger.info(billno + "----关闭前---nonPayAmount---" + nonPayAmount
													+ "---notPayAmount---" + notPayAmount + "---availableamount---"
													+ availableamount + "---expnonpayamount---" + expnonpayamount);
											nonPayAmount = nonPayAmount.subtract(expnonpayamount);
											payamount = payamount.add(expnonpayamount);
											// 未支付金额 = 未支付金额 - 已核销金额
											notPayAmount = notPayAmount.subtract(expnonpayamount);
											applyproject.set("nonpayamount", nonPayAmount);
											applyproject.set("payamount", payamount);
											applyproject.set("notpayamount", notPayAmount);
											// Logs the values after the change. availableamount is
											// printed unchanged because only the other three
											// fields are written.
											logger.info(billno + "----关闭后---nonPayAmount---" + nonPayAmount
													+ "---notPayAmount---" + notPayAmount + "---availableamount---"
													+ availableamount);
										}
										// 保存
										SaveServiceHelper.save(applyprojectList);
									}
								}
							}
						}
					}
				}
			}
		}
	}

}
