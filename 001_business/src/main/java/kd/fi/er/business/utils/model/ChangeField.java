/*
 * Passed to AmountChangeUtil.updateInOutAmount to name the change that triggered a recalculation.
 */
package kd.fi.er.business.utils.model;

/**
 * 引起价外费用(出入项金额)重算的字段: 全部、税额、确认增值税
 */
public enum ChangeField {
    All, TAX_AMOUNT, APPROVE_TAX
}
