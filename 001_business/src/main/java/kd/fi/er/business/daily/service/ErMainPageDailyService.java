package kd.fi.er.business.daily.service;

/**
 * 费用首页日常服务
 */
public interface ErMainPageDailyService {
}
