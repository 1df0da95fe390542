/*
 * Coordinates station lookups, ticket search history, bus-run searches and order operations
 * between UI listeners, the local station and history repositories, and the TicketService network
 * calls. Station lists check the cache first and then the network: a DataSyncRecord tells whether
 * a sync has already run. When it has and the database holds rows, those rows answer the request.
 * Otherwise a request goes out, and its callback parses the JSON, writes the stations back, marks
 * the record executed and re-reads the database. Every other network method builds a
 * ResultTemplate and passes an HttpCallback that parses the reply with Gson, fills isSuccess,
 * result or errorCode, and hands the template to the listener. Order operations first need
 * checkAuth to return a user, and they send the token held by AccessInfo.
 */
package com.garririx.ticketing.manager;

import android.text.TextUtils;

import com.garririx.ticketing.application.AccessInfo;
import com.garririx.ticketing.application.TicketingApplication;
import com.garririx.ticketing.common.utils.Constants;
import com.garririx.ticketing.common.utils.DateUtils;
import com.garririx.ticketing.common.utils.StringUtils;
import com.garririx.ticketing.domain.model.BusRunInfo;
import com.garririx.ticketing.domain.model.DataSyncRecord;
import com.garririx.ticketing.domain.model.OrderInfo;
import com.garririx.ticketing.domain.model.Passenger;
import com.garririx.ticketing.domain.model.RegionStation;
import com.garririx.ticketing.domain.model.TicketSearchHistory;
import com.garririx.ticketing.domain.model.User;
import com.garririx.ticketing.domain.repository.RegionStationRepository;
import com.garririx.ticketing.domain.repository.TicketSearchHistoryRepository;
import com.garririx.ticketing.domain.repository.impl.RegionStationRepositoryImpl;
import com.garririx.ticketing.domain.repository.impl.TicketSearchHistoryRepositoryImpl;
import com.garririx.ticketing.manager.common.HandleDataListener;
import com.garririx.ticketing.manager.common.ResultTemplate;
import com.garririx.ticketing.netservice.TicketService;
import com.garririx.ticketing.netservice.common.HttpCallback;
import com.garririx.ticketing.netservice.common.result.ResultBusInfoList;
import com.garririx.ticketing.netservice.common.result.ResultBusRunInfoDetail;
import com.garririx.ticketing.netservice.common.result.ResultCommon;
import com.garririx.ticketing.netservice.common.result.ResultListCommon;
import com.garririx.ticketing.netservice.common.result.ResultOrderInfo;
import com.garririx.ticketing.netservice.common.result.ResultOrderInfoBean;
import com.garririx.ticketing.netservice.common.result.ResultRegionStationList;
import com.garririx.ticketing.netservice.impl.TicketServiceImpl;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Extends BaseManager, which supplies runInBackGroud, callInMainThread, getResultTemplate and
 * checkAuth. The two repository fields and the service field are shared by every public method and
 * by both inner callback classes.
 */
public class TicketManager extends BaseManager {
    private final Logger logger = Logger.getLogger(this.getClass());

    private RegionStationRepository regionStationRepository = null;
    private TicketSearchHistoryRepository ticketSearchHistoryRepository;
    private TicketService ticketService;

    /**
     * Builds both repositories from the application context, then the network service. Any
     * exception is only logged, so every field from the failing step onward stays null for the
     * life of this manager.
     */
    public TicketManager() {
        try {
            regionStationRepository = new RegionStationRepositoryImpl(TicketingApplication.getContext());
            ticketSearchHistoryRepository = new TicketSearchHistoryRepositoryImpl(TicketingApplication.getContext());
            ticketService = new TicketServiceImpl();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * 获取起点城市列表
     *
     * @param listener
     */
    public void getOriginRegionStationCityList(final HandleDataListener<ResultTemplate<List<RegionStation>>> listener) {
        // The origin sync record picks the path. When isExcuted is set, an earlier sync finished
        // and the database is read first. In every case this same record and its syncDate go with
        // the request, and the callback updates the record.
        final DataSyncRecord dsr = DataSyncRecordManager.getInstance().getDataSyncTime(DataSyncRecord.TYPE_GET_ORIGIN_REGION_STATION); /** 所有起点城市*/
        final ResultTemplate<List<RegionStation>> template = getResultTemplate();
        if (dsr.isExcuted) {
            runInBackGroud(new Runnable() {
                @Override
                public void run() {
                    // getCity supplies the cached origin cities. A null or empty list counts as no
                    // cached data and falls through to a network request.
                    List<RegionStation> resultList = regionStationRepository.getCity();  // 直接从数据库获取

                    if (resultList != null && resultList.size() > 0) {  // 数据库中有数据
                        template.isSuccess = true;
                        template.result = resultList;
                        callInMainThread(listener, template); // 回调
                    } else {  // 数据库中无数据，则重新发送请求，获取数据 [同步]
                        // Inside the runnable the Sync-named service variant is used. The
                        // never-synced path below uses the Async-named variant straight from the
                        // caller.
                        ticketService.getOriginRegionStationListWithSync(new OriginRegionStationCallback(listener, template, dsr)
                                , dsr.syncDate);
                    }
                }
            });
        } else {  // 数据未曾一次同步请求
            // Never synced: the database is not read at all. The callback saves the response and
            // then returns getCity, so this first call fills the cache.
            ticketService.getOriginRegionStationListWithAsync(new OriginRegionStationCallback(listener, template, dsr)
                    , dsr.syncDate);
        }
    }

    /**
     * 网络请求获取起点城市列表 同步请求
     *
     * @param listener
     */
    public void getOriginRegionStationCityListWithSync(final HandleDataListener<ResultTemplate<List<RegionStation>>> listener) {
        // Skips the isExcuted check and the database read, and always requests the origin list
        // with the Sync variant from the caller's thread. The shared OriginRegionStationCallback
        // still saves the result and updates the sync record.
        final DataSyncRecord dsr = DataSyncRecordManager.getInstance().getDataSyncTime(DataSyncRecord.TYPE_GET_ORIGIN_REGION_STATION); /** 所有起点城市*/
        final ResultTemplate<List<RegionStation>> template = getResultTemplate();
        ticketService.getOriginRegionStationListWithSync(new OriginRegionStationCallback(listener, template, dsr)
                , dsr.syncDate);

    }

    /**
     * 获取始发车站的终点站
     *
     * @param listener
     * @param parentId
     */
    public void getDestRegionStation(final HandleDataListener<ResultTemplate<List<RegionStation>>> listener
            , final int parentId/*起点城市ID*/) {
        // One sync record covers destinations for all origin cities. Once any city's destinations
        // were synced, isExcuted is true for every parentId, and a city with no stored rows falls
        // back to a request.
        final DataSyncRecord dsr = DataSyncRecordManager.getInstance().getDataSyncTime(DataSyncRecord.TYPE_GET_DEST_REGION_STATION);  /** 所有终点城市*/
        final ResultTemplate<List<RegionStation>> template = getResultTemplate();
        if (dsr.isExcuted) {  // 是否之前有数据请求
            runInBackGroud(new Runnable() {
                @Override
                public void run() {
                    // getDestList is queried with the ids of the stations stored under the city,
                    // not with parentId itself. For example, a city whose stations have ids 11 and
                    // 12 yields parentIds {11, 12}, and the destinations under both are returned
                    // together.
                    List<RegionStation> list = regionStationRepository.getRegionStationByCity(parentId);  // 获取城市下的车站
                    if (list != null && list.size() > 0) {   // 数据库中有车站
                        int[] parentIds = new int[list.size()];
                        for (int i = 0; i < list.size(); i++) {
                            RegionStation rs = list.get(i);
                            parentIds[i] = rs.id;
                        }
                        template.result = regionStationRepository.getDestList(parentIds);
                        template.isSuccess = true;
                        callInMainThread(listener, template);
                    } else {   // 数据库中无数据，进行网络请求
                        // A city without stored stations triggers a request. The callback looks up
                        // the city's stations again after parsing, so if the city still has none,
                        // the delivered result is null.
                        ticketService.getDestRegionStationListWithSync(new DestRegionStationCallback(listener, template, dsr, parentId)
                                , dsr.syncDate);
                    }
                }
            });
        } else {  // 终点站 之前未进行请求
            ticketService.getDestRegionStationListWithAsync(new DestRegionStationCallback(listener, template, dsr, parentId)
                    , dsr.syncDate);
        }
    }

    /**
     * 根据code获取车站对象
     *
     * @param code
     * @param listener
     */
    public void getRegionStation(final String code, final HandleDataListener<RegionStation> listener) {
        // Whatever getByCode returns, null included, is passed to the listener unchanged through
        // callInMainThread.
        runInBackGroud(new Runnable() {
            @Override
            public void run() {
                RegionStation rs = regionStationRepository.getByCode(code);  // 根据code 获取车站
                callInMainThread(listener, rs);
            }
        });
    }

    /**
     * 获取某个城市下面的车站列表
     *
     * @param id
     * @param listener
     */
    public void getRegionStationByCity(final int id, final HandleDataListener<List<RegionStation>> listener) {
        // Returns the stations stored under city id as the repository gives them, with no network
        // fallback.
        runInBackGroud(new Runnable() {
            @Override
            public void run() {
                List<RegionStation> rsList = regionStationRepository.getRegionStationByCity(id);
                callInMainThread(listener, rsList);
            }
        });
    }

    /**
     * 获取车站列表
     *
     * @param listener
     */
    public void getRegionStationList(final HandleDataListener<List<RegionStation>> listener) {
        // Reads the full station list from the database only; it never triggers a sync.
        runInBackGroud(new Runnable() {
            @Override
            public void run() {
                List<RegionStation> rsList = regionStationRepository.getRegionStationList();
                callInMainThread(listener, rsList);
            }
        });
    }


    /**
     * 保存查询历史记录
     *
     * @param history
     * @param listener
     */
    public void saveTicketSearchHistory(final TicketSearchHistory history, final HandleDataListener<Boolean> listener) {
        runInBackGroud(new Runnable() {
            @Override
            public void run() {
                // Without a logged-in user the history is not saved and the listener is never
                // called. Callers must not wait on the callback to move on.
                User user = checkAuth();
                if (user != null) {
                    // Stamps the current user's id before saving, overwriting any userId the
                    // caller set on history.
                    history.userId = user.id;
                    boolean isSuccess = ticketSearchHistoryRepository.save(history);
                    callInMainThread(listener, isSuccess);
                }
            }
        });
    }

    /**
     * 获取【车票查询】历史记录
     *
     * @param limit
     * @param listener
     */
    public void getTicketSearchHistoryList(final int limit, final HandleDataListener<List<TicketSearchHistory>> listener) {
        runInBackGroud(new Runnable() {
            @Override
            public void run() {
                // As with saving, a missing user means the listener is never called.
                User user = checkAuth();  // 检测是否已登录
                if (user != null) {
                    // limit is passed straight to the repository together with the user's id.
                    List<TicketSearchHistory> historyList = ticketSearchHistoryRepository.getList(user.id, limit);  // 数据库
                    callInMainThread(listener, historyList);
                }
            }
        });
    }

    /**
     * 查询获取车票列表 [网络请求]
     *
     * @param listener
     * @param originRS
     * @param destRS
     * @param startTime
     * @param endTime
     */
    public void getRunInfoList(final RegionStation originRS, final RegionStation destRS
            , final String startTime, final String endTime
            , final HandleDataListener<ResultTemplate<List<BusRunInfo>>> listener) {
        final ResultTemplate<List<BusRunInfo>> template = getResultTemplate();
        ticketService.getRunInfoList(new HttpCallback() {
            @Override
            public void onSuccess(final String responseString) {  // 请求得到响应
                // Parsing, date filtering and sorting happen inside this runnable, and the result
                // reaches the listener through callInMainThread. onFailure below calls the
                // listener directly instead.
                runInBackGroud(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An empty body skips all parsing, and the template is delivered as
                            // getResultTemplate created it.
                            if (!TextUtils.isEmpty(responseString)) {
                                logger.debug(responseString);
                                Gson gson = new GsonBuilder().create();
                                ResultBusInfoList jsonResultData = gson.fromJson(responseString, new TypeToken<ResultBusInfoList>() {
                                }.getType());  // json 解析
                                if (jsonResultData != null) { // 解析成功
                                    // A status other than the exact string true, or a missing
                                    // busRunList, counts as a refusal, and only the server's
                                    // errorCode is copied.
                                    if ("true".equals(jsonResultData.status) && jsonResultData.busRunList != null) { // 数据有效性检查
                                        List<BusRunInfo> newList = null;
                                        Date date = null;
                                        if (!TextUtils.isEmpty(jsonResultData.serverTime)) {
                                            date = DateUtils.strToDate(jsonResultData.serverTime, "yyyy-MM-dd HH:mm:ss");
                                        }

                                        // The server time is stored in AccessInfo even when
                                        // serverTime was empty and date is null, replacing any
                                        // earlier value. The same-day filter below reads it back
                                        // from there.
                                        AccessInfo.getInstance().setServerTime(date);  // 设置服务器时间

                                        // startTime must follow the yyyy-MM-dd HH:mm:ss pattern,
                                        // because it is parsed with that pattern to find the
                                        // searched day.
                                        Date startDate = DateUtils.strToDate(startTime, "yyyy-MM-dd HH:mm:ss");
                                        newList = new ArrayList<>();
                                        for (BusRunInfo info : jsonResultData.busRunList) {
                                            // When the searched day is the server's day, a run is
                                            // kept only if it departs strictly later than server
                                            // time plus two hours and has seats. For example, with
                                            // server time 10:00 the cutoff is 12:00: a 12:30 run
                                            // with 3 seats stays, while a 12:00 run, or a 13:00
                                            // run with 0 seats, is dropped.
                                            if (DateUtils.isSameDay(date, startDate) && AccessInfo.getInstance().getServerTime() != null) { // 是同一天
                                                // info.startDate carries no seconds, so :00 is
                                                // appended to fit the full pattern.
                                                Date actualStartDate = DateUtils.strToDate(info.startDate + ":00", "yyyy-MM-dd HH:mm:ss");
                                                Date cutoff = DateUtils.getAfterHour(date, 2); // 服务器的时间 往后加2个小时
                                                if (actualStartDate.getTime() > cutoff.getTime() && info.seatsLeft > 0) {
                                                    //过滤已经走了和还车票剩余为0的车次
                                                    newList.add(info);
                                                }
                                            } else if (!DateUtils.isSameDay(date, startDate) && info.seatsLeft > 0) { // 非同一天
                                                newList.add(info);
                                            }
                                        }

                                        // Sorts the kept runs in place, ascending by the natural
                                        // order of actualStarTime. A null actualStarTime can make
                                        // the comparison throw, and the catch below then delivers
                                        // the template with isSuccess not yet set.
                                        Collections.sort(newList, new Comparator<BusRunInfo>() { // 进行排序
                                            @Override
                                            public int compare(BusRunInfo br1, BusRunInfo br2) { // 根据出发时间 进行排序
                                                return br1.actualStarTime.compareTo(br2.actualStarTime);
                                            }
                                        });

                                        template.isSuccess = true;
                                        template.result = newList;  // 请求成功，封装结果列表
                                    } else { // 数据不符合要求，记录错误代码
                                        template.errorCode = jsonResultData.errorCode;

                                    }
                                }
                            }
                            // Runs for every non-empty and every empty body, so the listener hears
                            // back once whether or not the data was valid.
                            callInMainThread(listener, template);
                        } catch (Exception e) {
                            // Covers JSON, date-parsing and sorting failures. The template is
                            // delivered as far as it was filled, and isSuccess is set only after
                            // sorting completes.
                            logger.error(e.getMessage(), e);
                            callInMainThread(listener, template);
                        }
                    }
                });

            }

            @Override
            public void onFailure() {  // 车票查询请求失败
                // Network failure carries ERROR_CODE_NETWORK and is reported straight from the
                // callback, without callInMainThread.
                template.errorCode = Constants.ERROR_CODE_NETWORK;
                listener.onHandleFinish(template);
            }
        }, originRS, destRS, startTime, endTime);  // 发起网络请求
    }

    /**
     * 获取车次的timetable信息
     *
     * @param runInfo
     * @param listener
     */
    public void getRunInfoDetail(final BusRunInfo runInfo, final HandleDataListener<ResultTemplate<BusRunInfo>> listener) {
        final ResultTemplate<BusRunInfo> template = getResultTemplate();
        ticketService.getRunInfoDetails(new HttpCallback() {
            @Override
            public void onSuccess(String responseString) {
                // Unlike the run list, the detail response is parsed directly in the callback,
                // without runInBackGroud.
                try {
                    if (!TextUtils.isEmpty(responseString)) {
                        logger.debug(responseString);
                        Gson gson = new GsonBuilder().create();
                        ResultBusRunInfoDetail jsonResultData = gson.fromJson(responseString, new TypeToken<ResultBusRunInfoDetail>() {
                        }.getType());
                        if (jsonResultData != null) {
                            // Only a true status with a non-null busRunInfo marks success. Any
                            // other outcome goes out with no errorCode set.
                            if ("true".equals(jsonResultData.status)&& jsonResultData.busRunInfo != null) {
                                template.isSuccess = true;
                                template.result = jsonResultData.busRunInfo;
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                // Placed after the try so the listener always gets exactly one answer, including
                // after a parse exception.
                listener.onHandleFinish(template);
            }

            @Override
            public void onFailure() {
                template.errorCode = Constants.ERROR_CODE_NETWORK;
                listener.onHandleFinish(template);
            }
        }, runInfo);
    }

    /**
     * 提交订单
     *
     * @param runInfo
     * @param passenger
     * @param totalPrice
     * @param ticketNum
     * @param listener
     */
    public void submitTicketOrder(BusRunInfo runInfo, Passenger passenger, double totalPrice, int ticketNum
            , final HandleDataListener<ResultTemplate<OrderInfo>> listener) {
        final ResultTemplate<OrderInfo> template = getResultTemplate();
        // checkAuth runs on the caller's thread. Without a user no request is sent, and the
        // listener is called at once with Constants.ERROR_CODE_LOGOUT.
        User user = checkAuth();
        if (user != null) {
            // The user only decides whether the request is made. The order itself is sent with the
            // AccessInfo token, along with the run, passenger, price and count.
            ticketService.submitTicketOrder(new HttpCallback() {
                @Override
                public void onSuccess(String responseString) {
                    try {
                        if (!TextUtils.isEmpty(responseString)) {
                            logger.debug(responseString);
                            Gson gson = new GsonBuilder().create();
                            ResultOrderInfo<OrderInfo> jsonResultData = gson.fromJson(responseString, new TypeToken<ResultOrderInfo<OrderInfo>>() {
                            }.getType());
                            if (jsonResultData != null) {
                                // Success needs both a true status and an orderInfo body. A
                                // refusal leaves errorCode unset here, unlike returnTicket.
                                if ("true".equals(jsonResultData.status)
                                        && jsonResultData.orderInfo != null) {
                                    template.result = jsonResultData.orderInfo;
                                    template.isSuccess = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                    listener.onHandleFinish(template);
                }

                @Override
                public void onFailure() {
                    template.errorCode = Constants.ERROR_CODE_NETWORK;
                    listener.onHandleFinish(template);
                }
            }, runInfo, passenger, totalPrice, ticketNum, AccessInfo.getInstance().getToken());
        } else {
            template.errorCode = Constants.ERROR_CODE_LOGOUT;
            listener.onHandleFinish(template);
        }
    }

    /**
     * Cancels an order through the service. Without a logged-in user the listener is still called
     * once, but, unlike the sibling methods, no errorCode is set, so only isSuccess tells the
     * outcome.
     */
    public void cancelTicketOrder(ResultOrderInfoBean orderInfo, final HandleDataListener<ResultTemplate> listener) {
        final ResultTemplate template = getResultTemplate();
        User user = checkAuth();
        if (user != null) {
            ticketService.cancelTicketOrder(new HttpCallback() {
                @Override
                public void onSuccess(String responseString) {
                    try {
                        if (!TextUtils.isEmpty(responseString)) {
                            logger.debug(responseString);
                            Gson gson = new GsonBuilder().create();
                            ResultCommon jsonResultData = gson.fromJson(responseString, new TypeToken<ResultCommon>() {
                            }.getType());
                            if (jsonResultData != null) {
                                // Only the status field is read; ResultCommon is parsed without a
                                // type argument because no payload is used.
                                if ("true".equals(jsonResultData.status)) {
                                    template.isSuccess = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                    listener.onHandleFinish(template);
                }

                @Override
                public void onFailure() {
                    template.errorCode = Constants.ERROR_CODE_NETWORK;
                    listener.onHandleFinish(template);
                }
            }, orderInfo, AccessInfo.getInstance().getToken());
        } else {
            listener.onHandleFinish(template);
        }
    }

    /**
     * 退票
     *
     * @param orderInfo
     * @param listener
     */
    public void returnTicket(ResultOrderInfoBean orderInfo, final HandleDataListener<ResultTemplate> listener) {
        // Sends the order and the AccessInfo token to the return-ticket call after the login
        // check. A missing user is reported with ERROR_CODE_LOGOUT.
        final ResultTemplate template = getResultTemplate();
        User user = checkAuth();
        if (user != null) {
            ticketService.returnTicket(new HttpCallback() {
                @Override
                public void onSuccess(String responseString) {
                    try {
                        if (!TextUtils.isEmpty(responseString)) {
                            logger.debug(responseString);
                            Gson gson = new GsonBuilder().create();
                            ResultCommon jsonResultData = gson.fromJson(responseString, new TypeToken<ResultCommon>() {
                            }.getType());
                            if (jsonResultData != null) {
                                // A non-true status copies the server's errorCode. This lets
                                // callers tell a refused return from a network failure, which
                                // carries ERROR_CODE_NETWORK.
                                if ("true".equals(jsonResultData.status)) {
                                    template.isSuccess = true;
                                } else {
                                    template.errorCode = jsonResultData.errorCode;
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                    listener.onHandleFinish(template);
                }

                @Override
                public void onFailure() {
                    template.errorCode = Constants.ERROR_CODE_NETWORK;
                    listener.onHandleFinish(template);
                }
            }, orderInfo, AccessInfo.getInstance().getToken());
        } else {  // 校验不通过
            template.errorCode = Constants.ERROR_CODE_LOGOUT;
            listener.onHandleFinish(template);
        }
    }

    /**
     * Same login gate, request shape and status-only check as cancelTicketOrder, but a missing
     * user is reported with ERROR_CODE_LOGOUT. A refusal from the server sets no errorCode.
     */
    public void sellTicket(ResultOrderInfoBean orderInfo, final HandleDataListener<ResultTemplate> listener) {
        final ResultTemplate template = getResultTemplate();
        User user = checkAuth();
        if (user != null) {
            ticketService.sellTicket(new HttpCallback() {
                @Override
                public void onSuccess(String responseString) {
                    try {
                        if (!TextUtils.isEmpty(responseString)) {
                            logger.debug(responseString);
                            Gson gson = new GsonBuilder().create();
                            ResultCommon jsonResultData = gson.fromJson(responseString, new TypeToken<ResultCommon>() {
                            }.getType());
                            if (jsonResultData != null) {
                                if ("true".equals(jsonResultData.status)) {
                                    template.isSuccess = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                    listener.onHandleFinish(template);
                }

                @Override
                public void onFailure() {
                    template.errorCode = Constants.ERROR_CODE_NETWORK;
                    listener.onHandleFinish(template);
                }
            }, orderInfo, AccessInfo.getInstance().getToken());
        } else {
            template.errorCode = Constants.ERROR_CODE_LOGOUT;
            listener.onHandleFinish(template);
        }
    }

    /**
     * 获取订单列表
     *
     * @param listener
     */
    public void getOrderList(final HandleDataListener<ResultTemplate<List<ResultOrderInfoBean>>> listener) {
        // Built with new ResultTemplate instead of getResultTemplate, so it starts from that
        // class's own defaults.
        final ResultTemplate<List<ResultOrderInfoBean>> template = new ResultTemplate<>();
        User user = checkAuth();
        if (user != null) {
            ticketService.getOrderList(new HttpCallback() {
                @Override
                public void onSuccess(String responseString) {
                    try {
                        if (!TextUtils.isEmpty(responseString)) {
                            logger.debug(responseString);
                            Gson gson = new GsonBuilder().create();
                            // The body arrives as a quoted JSON string that wraps the real JSON.
                            // Every backslash is removed and the first and last characters are
                            // cut, so "{\"status\":\"true\"}", quotes included, becomes
                            // {"status":"true"}. Removing every backslash also strips escapes
                            // inside field values. A body of one character makes substring throw,
                            // and the catch logs it.
                            String resultString = responseString.replace("\\", "");
                            resultString = resultString.substring(1, resultString.length() - 1);
                            ResultListCommon<ResultOrderInfoBean> jsonResultData = gson.fromJson(resultString, new TypeToken<ResultListCommon<ResultOrderInfoBean>>() {
                            }.getType());
                            if (jsonResultData != null) {
                                if ("true".equals(jsonResultData.status) && jsonResultData.result != null) {
                                    template.isSuccess = true;
                                    template.result = jsonResultData.result;
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                    listener.onHandleFinish(template);
                }

                @Override
                public void onFailure() {
                    template.errorCode = Constants.ERROR_CODE_NETWORK;
                    listener.onHandleFinish(template);
                }
            }, user.id, AccessInfo.getInstance().getToken());
        } else {
            template.errorCode = Constants.ERROR_CODE_LOGOUT;
            listener.onHandleFinish(template);
        }

    }

    /**
     * 获取订单详情
     *
     * @param listener
     * @param orderId
     */
    public void getOrderInfo(final HandleDataListener<ResultTemplate<ResultOrderInfoBean>> listener, String orderId) {
        final ResultTemplate<ResultOrderInfoBean> template = getResultTemplate();
        User user = checkAuth();
        if (user != null) {
            ticketService.getOrderInfo(new HttpCallback() {
                @Override
                public void onSuccess(String responseString) {
                    try {
                        if (!TextUtils.isEmpty(responseString)) {
                            logger.debug(responseString);
                            Gson gson = new GsonBuilder().create();
                            String resultString = responseString.replace("\\", "");
                            // Same unwrapping as the order list: all backslashes removed, then the
                            // outer quote characters cut.
                            resultString = resultString.substring(1, resultString.length() - 1);
                            ResultCommon<ResultOrderInfoBean> jsonResultData = gson.fromJson(resultString, new TypeToken<ResultCommon<ResultOrderInfoBean>>() {
                            }.getType());
                            if (jsonResultData != null) {
                                if ("true".equals(jsonResultData.status) && jsonResultData.result != null) {
                                    // ableRefound becomes true only when the server time is
                                    // present and departure is strictly later than server time
                                    // plus two hours. For example, server time 08:15 gives a 10:15
                                    // cutoff, so a 10:15 departure is not marked and a 10:16 one
                                    // is. Without serverTime the flag keeps whatever Gson parsed.
                                    if (!TextUtils.isEmpty(jsonResultData.serverTime)) {
                                        jsonResultData.result.serverTime = DateUtils.strToDate(jsonResultData.serverTime, "yyyy-MM-dd HH:mm:ss");
                                        // startDateTime carries no seconds, so :00 is appended
                                        // before parsing with the full pattern.
                                        Date actualStartDate = DateUtils.strToDate(jsonResultData.result.startDateTime + ":00", "yyyy-MM-dd HH:mm:ss");
                                        Date cutoff = DateUtils.getAfterHour(jsonResultData.result.serverTime, 2);
                                        if (actualStartDate.compareTo(cutoff) > 0) {
                                            jsonResultData.result.ableRefound = true;
                                        }
                                    }
                                    template.isSuccess = true;
                                    template.result = jsonResultData.result;
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        // Any exception here happens before isSuccess and result are set, so the
                        // listener receives an unsuccessful template with no result.
                        template.isSuccess = false;
                    }
                    listener.onHandleFinish(template);
                }

                @Override
                public void onFailure() {
                    // Network failure here sets no errorCode, unlike the other order methods.
                    listener.onHandleFinish(template);
                }
            }, orderId, AccessInfo.getInstance().getToken());
        } else {
            template.errorCode = Constants.ERROR_CODE_LOGOUT;
            listener.onHandleFinish(template);
        }
    }


    /**
     * Sends orderNo and orderStatus with the token after the login check. The template is typed
     * for ResultOrderInfoBean, but only isSuccess or errorCode is ever set.
     */
    public void updateOrderStatus(final HandleDataListener<ResultTemplate> listener, String orderNo, int orderStatus) {
        final ResultTemplate<ResultOrderInfoBean> template = getResultTemplate();
        User user = checkAuth();
        if (user != null) {
            ticketService.updateOrderStatus(new HttpCallback() {
                @Override
                public void onSuccess(String responseString) {
                    try {
                        if (!TextUtils.isEmpty(responseString)) {
                            logger.debug(responseString);
                            Gson gson = new GsonBuilder().create();
                            // Uses the same quoted-string unwrapping as the order queries before
                            // parsing the status.
                            String resultString = responseString.replace("\\", "");
                            resultString = resultString.substring(1, resultString.length() - 1);
                            ResultCommon jsonResultData = gson.fromJson(resultString, new TypeToken<ResultCommon>() {
                            }.getType());
                            if (jsonResultData != null) {
                                if ("true".equals(jsonResultData.status)) {
                                    template.isSuccess = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                    listener.onHandleFinish(template);
                }

                @Override
                public void onFailure() {
                    template.errorCode = Constants.ERROR_CODE_NETWORK;
                    listener.onHandleFinish(template);
                }
            }, orderNo, orderStatus, AccessInfo.getInstance().getToken());
        } else {
            template.errorCode = Constants.ERROR_CODE_LOGOUT;
            listener.onHandleFinish(template);
        }
    }

    /**
     * 获取目的车站响应处理
     */
    private class DestRegionStationCallback implements HttpCallback {
        /**
         * Holds the caller's listener, the template to fill, the shared destination sync record
         * and the origin city id, all fixed at construction for one request.
         */
        private HandleDataListener<ResultTemplate<List<RegionStation>>> listener;
        private ResultTemplate<List<RegionStation>> template;
        private DataSyncRecord dsr;
        private int parentId;

        public DestRegionStationCallback(HandleDataListener<ResultTemplate<List<RegionStation>>> listener, ResultTemplate<List<RegionStation>> template, DataSyncRecord dsr, int parentId) {
            this.listener = listener;
            this.template = template;
            this.dsr = dsr;
            this.parentId = parentId;
        }

        @Override
        public void onSuccess(final String responseString) {
            // Parsing and all database work go through runInBackGroud. The raw response is logged
            // after the runnable is handed off.
            runInBackGroud(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<RegionStation> resultList = null;
                        if (!TextUtils.isEmpty(responseString)) {
                            Gson gson = new GsonBuilder().create();
                            ResultRegionStationList jsonResultData = gson.fromJson(responseString, new TypeToken<ResultRegionStationList>() {
                            }.getType());
                            if (jsonResultData != null && "true".equals(jsonResultData.status)
                                    && jsonResultData.regionList != null) {
                                List<RegionStation> tempList = new ArrayList<RegionStation>(jsonResultData.regionList.size());
                                // Each station's initial is the first character of its upper-case
                                // pinyin that appears in Constants.CHARS. A name with no such
                                // character keeps pinyinFirstChar as received.
                                for (RegionStation station : jsonResultData.regionList) {
                                    // 取拼音中的第一个字母
                                    for (Character c : StringUtils.getPinyinUpper(station.name).toCharArray()) {
                                        if (Constants.CHARS.contains(c.toString())) {
                                            station.pinyinFirstChar = c.toString();
                                            break;
                                        }
                                    }
                                    tempList.add(station);
                                }
                                // Saving depends on the city's stored stations. Their ids are
                                // collected, destinations under those ids are cleared, the new
                                // list is saved and the destinations are re-read. If the city has
                                // no stored stations, nothing is saved and the result stays null.
                                List<RegionStation> list = regionStationRepository.getRegionStationByCity(parentId);
                                if (list != null && list.size() > 0) {
                                    int[] parentIds = new int[list.size()];
                                    for (int i = 0; i < list.size(); i++) {
                                        RegionStation rs = list.get(i);
                                        parentIds[i] = rs.id;
                                    }
                                    regionStationRepository.clearDest(parentIds);
                                    regionStationRepository.saveOrUpdateList(tempList);
                                    resultList = regionStationRepository.getDestList(parentIds);
                                }

                                // The record is marked executed even when nothing was saved for
                                // this city. syncDate is reset to new Date(0), millisecond zero,
                                // and that is the value the next request will send.
                                dsr.isExcuted = true;
                                dsr.syncDate = new Date(0);
                                DataSyncRecordManager.getInstance().addOrUpdateDataSyncTime(dsr);
                            } else {
                                // A refused reply, or one without a region list, falls back to the
                                // destinations already stored under the city's stations.
                                List<RegionStation> list = regionStationRepository.getRegionStationByCity(parentId);
                                if (list != null && list.size() > 0) {
                                    int[] parentIds = new int[list.size()];
                                    for (int i = 0; i < list.size(); i++) {
                                        RegionStation rs = list.get(i);
                                        parentIds[i] = rs.id;
                                    }
                                    resultList = regionStationRepository.getDestList(parentIds);
                                }
                            }
                        }
                        // Success is reported for any outcome without an exception. That includes
                        // an empty body, in which case result is null.
                        template.isSuccess = true;
                        template.result = resultList;
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                    // Delivered after the try so an exception still produces exactly one callback,
                    // with isSuccess left as it stood.
                    callInMainThread(listener, template);
                }
            });

            logger.debug(responseString);
        }

        @Override
        public void onFailure() {
            logger.error("failed: getRegionStationList");
            // Both station callbacks log the same message on failure. The template gets
            // ERROR_CODE_NETWORK and, unlike the order methods, is delivered through
            // callInMainThread.
            template.errorCode = Constants.ERROR_CODE_NETWORK;
            callInMainThread(listener, template);
        }
    }

    /**
     * 获取起点车站 响应处理
     */
    private class OriginRegionStationCallback implements HttpCallback {
        /**
         * Holds the caller's listener, the template to fill and the shared origin sync record for
         * one request.
         */
        private HandleDataListener<ResultTemplate<List<RegionStation>>> listener;
        private ResultTemplate<List<RegionStation>> template;
        private DataSyncRecord dsr;

        public OriginRegionStationCallback(HandleDataListener<ResultTemplate<List<RegionStation>>> listener, ResultTemplate<List<RegionStation>> template, DataSyncRecord dsr) {
            this.listener = listener;
            this.template = template;
            this.dsr = dsr;
        }

        @Override
        public void onSuccess(final String responseString) {
            runInBackGroud(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<RegionStation> resultList = null;  // 结果车站
                        if (!TextUtils.isEmpty(responseString)) {
                            logger.debug(responseString);
                            // All stored stations are loaded once to match against incoming ones.
                            // Matching relies on RegionStation.equals through contains and
                            // indexOf, so when equal entries repeat, the first stored one supplies
                            // the uid.
                            List<RegionStation> dbList = regionStationRepository.getAll();  // 获取所有的车站信息（数据库）
                            Gson gson = new GsonBuilder().create();
                            ResultRegionStationList jsonResultData = gson.fromJson(responseString, new TypeToken<ResultRegionStationList>() {
                            }.getType());  // 对响应值进行json解析
                            if (jsonResultData != null && "true".equals(jsonResultData.status)
                                    && jsonResultData.regionList != null) {  // 解析成功且存在车站信息
                                List<RegionStation> tempList = new ArrayList<RegionStation>(jsonResultData.regionList.size());
                                for (RegionStation station : jsonResultData.regionList) {
                                    // Unlike the destination callback, the origin initial comes
                                    // directly from StringUtils.getPinyinFirstChar, with no
                                    // Constants.CHARS filter.
                                    station.pinyinFirstChar = StringUtils.getPinyinFirstChar(station.name); // 进行汉字转拼音
                                    if (dbList.contains(station)) {  // 依赖 equals 判断
                                        RegionStation dbStation = dbList.get(dbList.indexOf(station));
                                        // A station equal to a stored one takes over the stored
                                        // uid; the others keep the uid from the response. Both
                                        // kinds are saved.
                                        station.uid = dbStation.uid;
                                        tempList.add(station);
                                    } else {
                                        tempList.add(station);
                                    }
                                }
                                // Every station in the response is saved, not only cities; getCity
                                // then re-reads the city subset for the listener.
                                regionStationRepository.saveOrUpdateList(tempList);  // 数据保存（数据库）
                                resultList = regionStationRepository.getCity();   // 封装数据，返回给前端使用

                                // Marks the origin sync as done and resets syncDate to millisecond
                                // zero before persisting the record through DataSyncRecordManager.
                                dsr.isExcuted = true; // 设置更新
                                dsr.syncDate = new Date(0);
                                DataSyncRecordManager.getInstance().addOrUpdateDataSyncTime(dsr);
                            } else {
                                // A refused reply, or one without a region list, still succeeds,
                                // returning the cities already stored.
                                resultList = regionStationRepository.getCity();  // 返回数据库中的城市列表
                            }
                        }
                        // As with destinations, an empty body still sets isSuccess with a null
                        // result.
                        template.isSuccess = true;
                        template.result = resultList;
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                    callInMainThread(listener, template);
                }
            });

        }

        @Override
        public void onFailure() {
            logger.error("failed: getRegionStationList");
            // Network failure sets ERROR_CODE_NETWORK and leaves the sync record untouched, so the
            // next call takes the same path again.
            template.errorCode = Constants.ERROR_CODE_NETWORK;
            callInMainThread(listener, template);
        }
    }

}
