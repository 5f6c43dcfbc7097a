/*
 * Keeps a month's release schedule sorted by day, filled through setAmountFreedEntry and read by
 * getHaveFeededAmount.
 */
package kd.fi.er.business.amount.control;

import java.util.Map;
import java.util.TreeMap;

/**
 * 额度释放: 每月到某一日期(31代表月末)时已释放的额度百分比
 */
public class AmountFreed {

    /**
     * 释放日期 -> 释放比例(%)
     */
    private final TreeMap<Integer, Integer> freedEntries = new TreeMap<>();

    public static AmountFreed buildAmountFreed() {
        return new AmountFreed();
    }

    public void setAmountFreedEntry(int freedDay, int freedRate) {
        freedEntries.put(freedDay, freedRate);
    }

    /**
     * 获取到指定日期已释放的比例(%): 取不晚于该日期的最近一个释放日期的比例, 还未到任何释放日期时为0
     */
    public int getHaveFeededAmount(int day) {
        // floorEntry picks the greatest scheduled day not after the given one: with entries 10→30
        // and 31→100, day 15 gives 30 and day 5 gives 0.
        Map.Entry<Integer, Integer> entry = freedEntries.floorEntry(day);
        return entry == null ? 0 : entry.getValue();
    }
}
