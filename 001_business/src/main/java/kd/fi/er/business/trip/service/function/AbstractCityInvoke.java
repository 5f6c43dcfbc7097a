/*
 * Fetches the supplier's country list and per-country city data over HTTP, matches those cities to
 * er_city records, and stamps each matched record's fullcityid with the supplier's city id.
 * process calls the country endpoint and keeps either China only or every country, depending on
 * the "all" parameter. It then requests city data one country at a time on a background thread and
 * returns the responses in a map under "data". convert flattens that map into city tuples, and
 * cityMatch matches them in batches of 500 on worker threads against all loaded er_city records.
 * saveInfos passes the matched records to TripCityUtil.
 */
package kd.fi.er.business.trip.service.function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCityUtil;

/**
 * Subclasses inherit the whole fetch, match and save flow; the Ctrip endpoints and auth come from
 * CorpSync.
 */
public abstract class AbstractCityInvoke extends InPutFunctionTemp<JSONObject> {
    private static Log logger = LogFactory.getLog(AbstractCityInvoke.class);

    /**
     * Requires params to hold "all" (read via toString, so a missing key throws); "true" keeps
     * every country, "false" keeps only China, and any other value yields an empty "data" map.
     */
    @Override
    protected JSONObject process(Map<String, ?> params) {
        JSONObject postJson = new JSONObject();
        postJson.put("Auth", CorpSync.getAuthentification());
        logger.info("商旅集成,携程获取国家,接口上送数据:" + postJson.toJSONString());
        // The shared tripSyncLogParam records only the country-list request and response; each
        // per-country request gets its own log object in queryCountryCityInfo.
        this.tripSyncLogParam.setRequesturl(CorpSync.getServerUrl() + "/switchAPI/basedata/v2/getcountry");
        this.tripSyncLogParam.setRequestdata(postJson);
        String result = HttpServiceHelper.PostData(CorpSync.getServerUrl() + "/switchAPI/basedata/v2/getcountry", postJson.toJSONString());
        String flag = params.get("all").toString();
        Map<Integer, String> countryIdAndNameMap = Maps.newHashMapWithExpectedSize(16);
        // Fills countryIdAndNameMap as a side effect so the city requests can build
        // "countryId#countryName" keys.
        List<Integer> countryIdList = dealCountryJson(JSONObject.parseObject(result), flag, countryIdAndNameMap);
        this.tripSyncLogParam.setResponsedata(result);
        JSONObject jsonObject = new JSONObject();
        // The map itself is stored under "data", not serialized JSON, which is why convert can
        // cast the value straight back to a Map.
        jsonObject.put("data", queryCountryCityInfo(postJson, countryIdList, countryIdAndNameMap));
        return jsonObject;
    }

    /**
     * Returns one entry per country whose response reported success, keyed "countryId#countryName"
     * (for example "1#中国"); countries whose request failed are simply absent.
     */
    private Map<String, JSONObject> queryCountryCityInfo(final JSONObject postJson, final List<Integer> countryIdList, final Map<Integer, String> countryIdAndNameMap) {
        if (CollectionUtils.isEmpty(countryIdList)) {
            return new HashMap<>();
        }
        logger.info("countryIdList{}", countryIdList);
        final Map<String, JSONObject> countryCityInfo = Maps.newHashMapWithExpectedSize(countryIdList.size());
        // The fixed pool is sized at twice the CPU count, while the country requests themselves
        // run on the single task started by executeOnce.
        int cpus = Runtime.getRuntime().availableProcessors();
        int fixedThreads = cpus << 1;
        ThreadPool executorService = ThreadPools.newFixedThreadPool("queryCountryCityInfo", fixedThreads);
        try {
            // A latch of 1 is enough because all countries are processed sequentially inside that
            // one task; the caller blocks until it finishes.
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            final int tmpCountryIdIndex = countryIdList.size();
            ThreadPools.executeOnce("", new Runnable() {
                @Override
                public void run() {
                    try {
                        // An exception thrown for one country is caught outside this loop, so the
                        // remaining countries are skipped and the map keeps only what was
                        // collected so far.
                        for (int i = 0; i < tmpCountryIdIndex; i++) {
                            int countryId = countryIdList.get(i);

                            long requestStartTime = System.currentTimeMillis();
                            List<TripSyncLogParam> logLists = Lists.newArrayListWithCapacity(1);

                            JSONObject newPostJson = new JSONObject();
                            // Copies the shared auth payload so adding countryId does not change
                            // postJson, which every iteration reuses.
                            newPostJson.putAll(postJson);

                            // Each country gets its own log record, tagged with the current trace
                            // id and this invoker's supplier and function, so a failure can be
                            // saved individually.
                            TripSyncLogParam tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), AbstractCityInvoke.this.supplier(), AbstractCityInvoke.this.function());

                            newPostJson.put("countryId", countryId);
                            tripSyncLogParam.setRequesturl(CorpSync.getServerUrl() + "/switchapi/basedata/v2/queryAllPOIInfo");
                            tripSyncLogParam.setRequestdata(newPostJson);

                            String result = HttpServiceHelper.PostData(CorpSync.getServerUrl() + "/switchapi/basedata/v2/queryAllPOIInfo", newPostJson.toJSONString());

                            tripSyncLogParam.setResponsedata(result);

                            JSONObject jsonObject = JSONObject.parseObject(result);
                            // Only errorCode "20000" counts as success. A response without
                            // "status" is logged as failed like any other, and the loop goes on.
                            if (jsonObject != null && jsonObject.getJSONObject("status") != null && "20000".equals(jsonObject.getJSONObject("status").getString("errorCode"))) {
                                // countryIdAndNameMap.get may return null for an id it never
                                // stored (such as the 0 placeholder from dealCountryJson), giving
                                // a key like "0#null".
                                countryCityInfo.put(countryId + "#" + countryIdAndNameMap.get(countryId), jsonObject);

                                long requestEndTime = System.currentTimeMillis();
                                AbstractCityInvoke.logger.info("request usedtime{}", requestEndTime - requestStartTime);
                            } else {
                                // A response that cannot be parsed, has no "status", or has any
                                // other errorCode is saved as an error log with status "B".
                                tripSyncLogParam.setStatus("B");
                                tripSyncLogParam.setMessage("商旅日志集成,获取携程城市返回数据错误.");

                                logLists.add(tripSyncLogParam);
                                TripSyncLogUtils.saveErrorLog(logLists);
                            }
                        }

                    } catch (Exception e) {
                        AbstractCityInvoke.logger.error("execute request sub thread error", e);
                    } finally {

                        // Counting down in finally releases the waiting caller even if the loop
                        // throws.
                        countDownLatch.countDown();
                    }
                }
            });
            countDownLatch.await();

        } catch (Exception e) {

            logger.error("execute thread error", e);
        } finally {
            // Closing the pool in finally runs whether or not the wait was interrupted.
            executorService.close();
        }
        logger.info("convert data size{}", countryCityInfo.size());
        return countryCityInfo;
    }

    /**
     * Returns the country ids to query and records each id's name in countryIdAndNameMap; a null
     * response or a missing "countryList" yields an empty list.
     */
    private List<Integer> dealCountryJson(JSONObject countryJson, String flag, Map<Integer, String> countryIdAndNameMap) {
        if (countryJson == null) {
            return new ArrayList<>();
        }
        List<Integer> resultList = Lists.newArrayListWithCapacity(countryJson.size());

        JSONArray countryList = countryJson.getJSONArray("countryList");
        if (countryList == null) {
            return new ArrayList<>();
        }
        int size = countryList.size();

        // The "false" branch looks for China either by the localized name resource or by a
        // case-insensitive English name "china"; if several entries match, the last one wins.
        if (flag.equals("false")) {

            int chinaCountryId = 0;
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = countryList.getJSONObject(i);
                if ((ResManager.loadKDString("中国", "AbstractCityInvoke_1", "fi-er-business").equals(jsonObject.get("name"))) || ("china".equalsIgnoreCase(jsonObject.getString("enName")))) {

                    chinaCountryId = jsonObject.getIntValue("countryId");
                    countryIdAndNameMap.put(chinaCountryId, jsonObject.getString("name"));
                }
            }
            // Exactly one id is added even when no entry matched, in which case it is 0 and the
            // city request is made for country id 0.
            resultList.add(chinaCountryId);
        } else if (flag.equals("true")) {
            // In the "true" branch every entry is kept in response order, and a duplicate
            // countryId overwrites its earlier name in the map.
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = countryList.getJSONObject(i);
                int countryId = jsonObject.getIntValue("countryId");
                resultList.add(countryId);
                countryIdAndNameMap.put(countryId, jsonObject.getString("name"));
            }
        }
        return resultList;
    }


    /**
     * Expects infos to be the List<DynamicObject> produced by cityMatch through convert; the
     * unchecked cast fails on anything else.
     */
    @Override
    protected void saveInfos(Object infos) throws TripException {
        logger.info("statrt time{}", System.currentTimeMillis());
        List<DynamicObject> tripCityDynamicObjectList = (List<DynamicObject>) infos;
        logger.info("saveInfos{}", tripCityDynamicObjectList.size());
        TripCityUtil.saveTripCityData(tripCityDynamicObjectList);
        logger.info("end time{}", System.currentTimeMillis());
    }

    @Override
    protected Object convert(JSONObject jsonObject) {
        // Returns null when process produced no "data" entry; otherwise the value is the Map built
        // by queryCountryCityInfo.
        Object data = jsonObject.get("data");
        if (data == null) {
            logger.info("convert data is null");
            return null;
        }
        Map<String, JSONObject> jsonData = (Map<String, JSONObject>) data;
        logger.info("jsonData keySet {}", jsonData.keySet());
        List<FourTuple<Integer, String, String, String>> resultDatas = Lists.newArrayListWithCapacity(jsonData.size());

        Set<Map.Entry<String, JSONObject>> entries = jsonData.entrySet();
        for (Map.Entry<String, JSONObject> entry : entries) {
            // Each country's tuples are gathered separately so their count can be logged per
            // country before being appended to the combined list.
            List<FourTuple<Integer, String, String, String>> datas = Lists.newArrayListWithCapacity(jsonData.size());
            JSONObject json = entry.getValue();
            String countryIdAndName = entry.getKey();
            // Responses without "dataList" are skipped; each dataList element contributes the
            // cities in its "prefectureLevelCityInfoList".
            JSONArray dataList = json.getJSONArray("dataList");
            if (dataList == null) {
                continue;
            }
            int size = dataList.size();
            for (int i = 0; i < size; i++) {
                JSONObject innerJson = dataList.getJSONObject(i);
                JSONArray prefectureLevelCityInfoList = innerJson.getJSONArray("prefectureLevelCityInfoList");
                convertDetailJson(prefectureLevelCityInfoList, datas, countryIdAndName);
            }
            logger.info("datas size {}countryid{}", datas.size(), countryIdAndName);
            resultDatas.addAll(datas);
        }
        logger.info("need match datas size {}", resultDatas.size());
        // The matching returns the er_city records whose fullcityid was set, ready for saveInfos.
        return cityMatch(resultDatas);
    }

    /**
     * Splits the tuples into batches of 500, for example 1,250 tuples give batches of 500, 500 and
     * 250, and runs one task per batch on a pool of CPU count plus one threads.
     */
    private List<DynamicObject> cityMatch(final List<FourTuple<Integer, String, String, String>> datas) {
        final List<List<FourTuple<Integer, String, String, String>>> partitionList = Lists.partition(datas, 500);

        int cpus = Runtime.getRuntime().availableProcessors();

        int fixedThreads = cpus + 1;
        logger.info("current thread nums {}", fixedThreads);

        ThreadPool executorService = ThreadPools.newFixedThreadPool("tripCityMatch", fixedThreads);


        String setectProperties = "id,nameen,admindivisionid.country.name,admindivisionid.fullspell,code,cityID,namePinyin,fullcityid";


        // Loads every er_city record once with the listed properties; all batches match against
        // this same array.
        DynamicObject[] cityObjMaps = BusinessDataServiceHelper.load("er_city", setectProperties, new QFilter[0]);

        // allDatas is shared by every batch task and collects their matched records.
        final List<DynamicObject> allDatas = Lists.newArrayListWithCapacity(1);
        try {
            int size = partitionList.size();
            // The latch counts one per batch, so the caller waits for all batches, including ones
            // that failed, because each counts down in finally.
            final CountDownLatch countDownLatch = new CountDownLatch(size);
            logger.info("partitionList size {}", size);

            // The caller's request context is passed to each submitted task.
            RequestContext context = RequestContext.get();
            for (int i = 0; i < size; i++) {
                final int finalI = i;
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            long startTime = System.currentTimeMillis();
                            List<AbstractCityInvoke.FourTuple<Integer, String, String, String>> fourTuples = partitionList.get(finalI);
                            // Each task works on its own copy of the array, because finalCityMatch
                            // removes matched elements from the array it is given.
                            DynamicObject[] tmpCityObjMaps = new DynamicObject[cityObjMaps.length];
                            long copyStartTime = System.currentTimeMillis();
                            System.arraycopy(cityObjMaps, 0, tmpCityObjMaps, 0, cityObjMaps.length);
                            long copyEndTime = System.currentTimeMillis();
                            AbstractCityInvoke.logger.info("currentThread{} copy usedtime{}", Thread.currentThread().getName(), copyEndTime - copyStartTime);
                            // Records already matched by batches that finished earlier are removed
                            // first, so they are not matched again by this batch.
                            if (CollectionUtils.isNotEmpty(allDatas)) {
                                long removeStartTime = System.currentTimeMillis();
                                tmpCityObjMaps = AbstractCityInvoke.this.removeArrEle(tmpCityObjMaps, allDatas);
                                long removeEndTime = System.currentTimeMillis();
                                AbstractCityInvoke.logger.info("currentThread{} remove usedtime{}", Thread.currentThread().getName(), removeEndTime - removeStartTime);
                            }

                            long matchStartTime = System.currentTimeMillis();
                            // finalCityMatch catches its own errors and returns whatever it
                            // matched before failing.
                            List<DynamicObject> dynamicObjects = AbstractCityInvoke.this.finalCityMatch(fourTuples, tmpCityObjMaps);
                            if ((allDatas != null) && (CollectionUtils.isNotEmpty(dynamicObjects))) {
                                // shared by all worker threads; same lock as removeArrEle
                                synchronized (AbstractCityInvoke.this) {
                                    allDatas.addAll(dynamicObjects);
                                }
                            }
                            long matchEndTime = System.currentTimeMillis();
                            AbstractCityInvoke.logger.info("currentThread{} match usedtime{}", Thread.currentThread().getName(), matchEndTime - matchStartTime);


                            long endTime = System.currentTimeMillis();
                            AbstractCityInvoke.logger.info("currentThread{} usedtime{}", Thread.currentThread().getName(), endTime - startTime);
                        } catch (Exception e) {
                            AbstractCityInvoke.logger.error("execute match sub thread error", e);
                        } finally {
                            countDownLatch.countDown();
                        }
                    }
                }, context);
            }
            // Exceptions from waiting are only logged, and the method still returns whatever
            // allDatas holds at that point.
            countDownLatch.await();
        } catch (Exception e) {
            logger.error("Line 274 cityMatch error", e);
        } finally {
            executorService.close();
        }
        logger.info("need update datas{}", allDatas.size());
        return allDatas;
    }

    /**
     * Matches one batch of supplier tuples against the remaining er_city records and returns every
     * record whose fullcityid it set; an empty record array returns an empty list at once.
     */
    private List<DynamicObject> finalCityMatch(final List<FourTuple<Integer, String, String, String>> fourTuples, DynamicObject[] tmpCityObjMaps) {
        List<DynamicObject> cityDynamicObjectList = new ArrayList<>();
        int length = tmpCityObjMaps.length;
        logger.info("rest match datas{}", length);
        try {
            if (length <= 0) {
                return cityDynamicObjectList;
            }
            int size = fourTuples.size();
            DynamicObject delEle = null;
// 系统城市全拼码（小写）集合
            HashSet<String> countryFullSpellSet = Sets.newHashSetWithExpectedSize(16);
// 全拼码 集合下标
            Map<String, List<Integer>> fullSpellAndIndexMap = Maps.newHashMapWithExpectedSize(tmpCityObjMaps.length);
            // Builds the per-record tuples together with the spelling set and the
            // spelling-to-index map; the stored indices point into needCycleDatas, so these three
            // must always be rebuilt together.
            List<FourTuple<String, String, DynamicObject, String>> needCycleDatas = dealRestMatchDatas(tmpCityObjMaps, countryFullSpellSet, fullSpellAndIndexMap);

            int cycleSize = needCycleDatas.size();
            logger.info("need cycle datas size{}", cycleSize);
// 已匹配数，用于控制重新计算待匹配数据
            int matchIndex = 0;
            // A rebuild happens after a match, but the new size is picked up at the start of the
            // next tuple, which keeps cycleSize consistent with needCycleDatas for the current
            // one.
            boolean updateCycleIndex = false;
            for (int i = 0; i < size; i++) {
                delEle = null;
                FourTuple<Integer, String, String, String> fourTuple = fourTuples.get(i);
                String countryIdAndCountryName = fourTuple.four;

                if (updateCycleIndex) {
                    cycleSize = needCycleDatas.size();
                    updateCycleIndex = false;
                }

                // The key is "countryId#countryName" from convert, so split[0] is the numeric id
                // and split[1] is the country name.
                String[] split = countryIdAndCountryName.split("#");
                String countryIdStr = split[0];
                int countryId = Integer.parseInt(countryIdStr);
                //是否是中国
                if (countryId == 1) {
                    // Country id 1 is matched by Chinese city name; only this branch can set
                    // delEle, so only Chinese matches shrink tmpCityObjMaps.
                    delEle = matchChinaCityData(cycleSize, needCycleDatas, delEle, fourTuple, cityDynamicObjectList);
                } else {
                    String cityEnName = fourTuple.third;
                    String cityEnNameLowerCase = cityEnName.toLowerCase();
                    // Fast rejection: the city's lower-cased English name must equal some record's
                    // cleaned full spelling, such as "paris" for a record spelled "Paris City".
                    if (!countryFullSpellSet.contains(cityEnNameLowerCase)) {
                        continue;
                    }
                    if (fullSpellAndIndexMap.containsKey(cityEnNameLowerCase)) {
                        String countryName = split[1];
                        List<Integer> matchDataIndex = fullSpellAndIndexMap.get(cityEnNameLowerCase);
                        Integer cityId = fourTuple.first;
                        int indexSize = matchDataIndex.size();
                        for (int index = 0; index < indexSize; index++) {
                            FourTuple<String, String, DynamicObject, String> matchData = needCycleDatas.get(matchDataIndex.get(index));
                            String tmpCountryName = matchData.four;
                            // Every record with that spelling and the same country name is stamped
                            // and added, so one supplier city can match several records.
                            if (countryName.equals(tmpCountryName)) {
                                DynamicObject third = matchData.third;
                                third.set("fullcityid", cityId);
                                cityDynamicObjectList.add(third);
                            }
                        }
                    }
                }
                // Removing the matched record lets later batches skip it, but needCycleDatas keeps
                // it until the next rebuild, so up to 49 removed records can still be matched
                // here.
                tmpCityObjMaps = removeArrEle(tmpCityObjMaps, delEle);
                if (delEle != null) {
                    matchIndex++;
                }
                //已匹配数为50的倍数时重新计算待匹配数据
                if (delEle != null && matchIndex % 50 == 0) {
                    // After every 50th Chinese match the lists are rebuilt from the shrunken
                    // array; for example, after 50 matches they cover the original records minus
                    // those 50.
                    needCycleDatas = dealRestMatchDatas(tmpCityObjMaps, countryFullSpellSet, fullSpellAndIndexMap);
                    updateCycleIndex = true;
                }
            }
        } catch (Exception e) {
            logger.error("cityMatch error", e);
        }
        logger.info("need add data {}", cityDynamicObjectList.size());
        return cityDynamicObjectList;
    }

    /**
     * Scans the first cycleSize tuples for a full spelling equal to the city's English name,
     * ignoring case, and stamps and returns only the first hit; a non-null delEle passed in is
     * returned unchanged.
     */
    private DynamicObject matchOtherCountryCityData(int cycleSize, List<FourTuple<String, String, DynamicObject, Object>> needCycleDatas, DynamicObject delEle, FourTuple<Integer, String, String, Integer> fourTuple, List<DynamicObject> cityDynamicObjectList) {

        String cityEnName = fourTuple.third;
        Integer cityId = fourTuple.first;
        for (int cycleIndex = 0; cycleIndex < cycleSize; cycleIndex++) {
            FourTuple<String, String, DynamicObject, Object> value = needCycleDatas.get(cycleIndex);
            if (delEle != null) {
                break;
            }

            String fullspell = value.second;
            if ((fullspell.equalsIgnoreCase(cityEnName)) && (fullspell.equalsIgnoreCase(cityEnName))) {
                DynamicObject third = value.third;
                third.set("fullcityid", cityId);
                cityDynamicObjectList.add(third);
                delEle = third;
            }
        }
        return delEle;
    }

    /**
     * Compares the supplier's Chinese name with each record's division name after dropping the
     * last character when judgeCityName matches, so "上海市" and "上海" both become "上海".
     */
    private DynamicObject matchChinaCityData(int cycleSize, List<FourTuple<String, String, DynamicObject, String>> needCycleDatas, DynamicObject delEle, FourTuple<Integer, String, String, String> fourTuple, List<DynamicObject> cityDynamicObjectList) {

        Integer cityId = fourTuple.first;
        String name = fourTuple.second;
        for (int cycleIndex = 0; cycleIndex < cycleSize; cycleIndex++) {
            FourTuple<String, String, DynamicObject, String> value = needCycleDatas.get(cycleIndex);
            String adminName = value.first;
            DynamicObject third = value.third;
            if (judgeCityName(name)) {
                name = name.substring(0, name.length() - 1);
            }
            if ((adminName != null) && (judgeCityName(adminName))) {
                adminName = adminName.substring(0, adminName.length() - 1);
            }
            // Every matching record is stamped and added, but only the last one is returned as
            // delEle, so only that one is removed from the array.
            if (name.equals(adminName)) {
                third.set("fullcityid", cityId);
                cityDynamicObjectList.add(third);
                delEle = third;
            }
        }
        return delEle;
    }

    /**
     * Clears and refills the passed set and map in place, so callers holding them see the new
     * contents.
     */
    private List<FourTuple<String, String, DynamicObject, String>> dealRestMatchDatas(DynamicObject[] tmpCityObjMaps, HashSet<String> countryFullSpellSet, Map<String, List<Integer>> fullSpellAndIndexMap) {
        int length = tmpCityObjMaps.length;
        countryFullSpellSet.clear();
        fullSpellAndIndexMap.clear();
        List<FourTuple<String, String, DynamicObject, String>> needCycleData = Lists.newArrayListWithCapacity(16);
        for (int i = 0; i < length; i++) {
            DynamicObject dynamicObject = tmpCityObjMaps[i];
            String adminName = dynamicObject.getString("admindivisionid.name");
            // Removes the listed English suffixes in both cases, for example "Hangzhou City"
            // becomes "Hangzhou", so the spelling compares with the supplier's English city name.
            String fullspell = dynamicObject.getString("admindivisionid.fullspell").replaceAll(" City", "").replaceAll(" city", "").replaceAll(" Area", "").replaceAll(" area", "").replaceAll(" County", "").replaceAll(" county", "").replaceAll(" District", "").replaceAll(" district", "");
            String fullSpellLowerCase = fullspell.toLowerCase();
            countryFullSpellSet.add(fullSpellLowerCase);
            // Several records can share one spelling, so each key maps to a list of indices into
            // needCycleData.
            if (fullSpellAndIndexMap.containsKey(fullSpellLowerCase)) {
                List<Integer> dataIndexs = fullSpellAndIndexMap.get(fullSpellLowerCase);
                dataIndexs.add(i);
            } else {
                List<Integer> dataIndexs = Lists.newArrayListWithCapacity(16);
                dataIndexs.add(i);
                fullSpellAndIndexMap.put(fullSpellLowerCase, dataIndexs);
            }
            // Tuple order is division name, cleaned spelling, the record itself, and country name;
            // finalCityMatch and matchChinaCityData read these by position.
            FourTuple<String, String, DynamicObject, String> fourTuple = new FourTuple<>(adminName, fullspell, dynamicObject, dynamicObject.getString("admindivisionid.country.name"));

            needCycleData.add(fourTuple);
        }
        return needCycleData;
    }

    /**
     * Appends one tuple per city: supplier city id, Chinese name, English name, and the
     * "countryId#countryName" key.
     */
    private void convertDetailJson(JSONArray prefectureLevelCityInfoList, List<FourTuple<Integer, String, String, String>> datas, String countryIdAndName) {
        int size = prefectureLevelCityInfoList.size();
        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = prefectureLevelCityInfoList.getJSONObject(i);
            datas.add(new FourTuple<>(jsonObject.getIntValue("cityId"), jsonObject.getString("cityName"), jsonObject.getString("cityEnName"), countryIdAndName));
        }
    }

    /**
     * Immutable four-value holder; what each slot means depends on the builder, either
     * convertDetailJson or dealRestMatchDatas.
     */
    static class FourTuple<A, B, C, D> {
        public final A first;
        public final B second;
        public final C third;
        public final D four;

        public FourTuple(A first, B second, C three, D four) {
            this.first = first;
            this.second = second;
            this.third = three;
            this.four = four;
        }
    }

    /**
     * The two suffixes come from localized resources, so the check follows the loaded resource
     * text.
     */
    private static boolean judgeCityName(String cityName) {
        return (cityName.endsWith(ResManager.loadKDString("市", "CitySuffix_0", "fi-er-business"))) || (cityName.endsWith(ResManager.loadKDString("自治州", "CitySuffix_3", "fi-er-business")));
    }

    /**
     * A null element means nothing matched, so the same array is returned without copying.
     */
    private DynamicObject[] removeArrEle(DynamicObject[] cityObjMaps, DynamicObject delEle) {
        if (delEle == null) {
            return cityObjMaps;
        }
        return removeArrEle(cityObjMaps, Collections.singletonList(delEle));
    }

    /**
     * Returns a new array without the elements of cityObjMaps that List.removeAll finds in delEle;
     * the input array is left unchanged.
     */
    private synchronized DynamicObject[] removeArrEle(DynamicObject[] cityObjMaps, List<DynamicObject> delEle) {
        List<DynamicObject> list = new ArrayList<>(Arrays.asList(cityObjMaps));
        list.removeAll(delEle);
        return list.toArray(new DynamicObject[0]);
    }
}
