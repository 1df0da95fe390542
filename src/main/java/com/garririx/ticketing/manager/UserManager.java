/*
 * Wraps the user web service and the local user and passenger stores behind listener-based calls
 * for login, registration, password changes, profile edits, passenger maintenance, verification
 * codes, feedback and paged messages. Each call builds a result template and sends its request
 * through UserService with an HttpCallback. That callback unwraps the quoted reply, decodes it
 * with Gson, treats a status of "true" as success and reports to the HandleDataListener. Login and
 * registration store the user locally and put the user and token into the AccessInfo singleton;
 * the password-change, profile, passenger and message calls then need checkAuth to return that
 * user and send the stored token. Passenger lists come from the server until a DataSyncRecord
 * marks the sync done, after which the local copy is served.
 */
package com.garririx.ticketing.manager;

import android.text.TextUtils;

import com.garririx.ticketing.application.AccessInfo;
import com.garririx.ticketing.application.TicketingApplication;
import com.garririx.ticketing.common.utils.Constants;
import com.garririx.ticketing.common.utils.MD5Utils;
import com.garririx.ticketing.common.utils.StringUtils;
import com.garririx.ticketing.domain.model.DataSyncRecord;
import com.garririx.ticketing.domain.model.Passenger;
import com.garririx.ticketing.domain.model.User;
import com.garririx.ticketing.domain.model.UserMessage;
import com.garririx.ticketing.domain.repository.PassengerRepository;
import com.garririx.ticketing.domain.repository.UserRepository;
import com.garririx.ticketing.domain.repository.impl.PassengerRepositoryImpl;
import com.garririx.ticketing.domain.repository.impl.UserRepositoryImpl;
import com.garririx.ticketing.manager.common.HandleDataListener;
import com.garririx.ticketing.manager.common.PageListResultTemplate;
import com.garririx.ticketing.manager.common.ResultTemplate;
import com.garririx.ticketing.manager.common.VerifyCodeResultTemplate;
import com.garririx.ticketing.netservice.UserService;
import com.garririx.ticketing.netservice.common.HttpCallback;
import com.garririx.ticketing.netservice.common.result.PageListResult;
import com.garririx.ticketing.netservice.common.result.ResultCommon;
import com.garririx.ticketing.netservice.common.result.ResultListCommon;
import com.garririx.ticketing.netservice.impl.UserServiceImpl;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 乘客逻辑层
 */
public class UserManager extends BaseManager
{
    /**
     * Shared by every callback; caught exceptions and network failures are logged here and not
     * rethrown, so callers learn of problems only through the result template.
     */
    private final Logger logger = Logger.getLogger(getClass());

    /**
     * Sends every network request; each reply comes back through the HttpCallback passed as the
     * first argument of the call.
     */
    private UserService userService;

    /**
     * Local store of User rows keyed by the id returned from the server; login and registration
     * write to it and getUser reads from it.
     */
    private UserRepository userRepository;

    /**
     * Local store of Passenger rows; passenger adds, deletes and list syncs write to it, and
     * passenger-list calls read from it.
     */
    private PassengerRepository passengerRepository;

    public UserManager()
    {
        // All three collaborators are created here; if any constructor throws, the exception is
        // only logged and the fields not yet assigned stay null.
        try
        {
            userService = new UserServiceImpl();
            userRepository = new UserRepositoryImpl(TicketingApplication.getContext());
            passengerRepository = new PassengerRepositoryImpl(TicketingApplication.getContext());
        }
        catch (Exception e)
        {
            // Construction does not fail outward, so a caller cannot tell from the constructor
            // whether the service and repositories were created.
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * 登录
     */
    public void login(String userName, String password, final HandleDataListener<ResultTemplate<User>> listener)
    {
        // The raw password is not sent: only the value from MD5Utils.encode goes to the server,
        // and that same value is later stored on the User record.
        final String encrypPassword = MD5Utils.encode(password);
        // One template is shared by the success and failure branches below; any path that does not
        // set isSuccess reports it unsuccessful.
        final ResultTemplate<User> resultTemplate = getResultTemplate();
        userService.login(new HttpCallback()
        {

            @Override
            public void onSuccess(final String responseString)
            {
                // Parsing and repository writes are handed to runInBackGroud, and the listener is
                // reached only through callInMainThread at the end of the runnable.
                runInBackGroud(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        try
                        {
                            // A null or empty reply skips parsing and falls through to the
                            // listener call with the template unchanged, so it stays unsuccessful
                            // and carries no error code.
                            if (!TextUtils.isEmpty(responseString))
                            {
                                Gson gson = new GsonBuilder().create();
                                // the response is a quoted, escaped JSON string; unwrap it
                                String resultString = responseString.replace("\\", "");
                                // Worked example: a reply "{\"status\":\"true\"}" that includes
                                // its outer quotes loses every backslash and becomes
                                // "{"status":"true"}". Dropping the first and last character then
                                // leaves {"status":"true"} for Gson. If fewer than two characters
                                // remain after the replace, substring throws; the catch below logs
                                // it and the listener is still called.
                                resultString = resultString.substring(1, resultString.length() - 1);
                                ResultCommon<User> jsonResultData = gson.fromJson(resultString, new TypeToken<ResultCommon<User>>()
                                {
                                }.getType());
                                if (jsonResultData != null)
                                {
                                    // Success needs all three conditions: a status equal to the
                                    // exact string "true", a non-null user object and a non-empty
                                    // token. A missing status, "false" or an absent token all lead
                                    // to the error-code branch.
                                    if ("true".equals(jsonResultData.status)
                                            && jsonResultData.result != null && !TextUtils.isEmpty(jsonResultData.token))
                                    {
                                        User user = jsonResultData.result;

                                        // The server's user id decides whether the reply updates a
                                        // previously stored user or becomes a new local row.
                                        User dbUser = userRepository.getById(user.id);

                                        // For a known user, only the listed profile fields and the
                                        // new encoded password are copied onto the stored record,
                                        // so any other column already held locally is kept.
                                        if (dbUser != null)
                                        {
                                            dbUser.sex = user.sex;
                                            dbUser.nickname = user.nickname;
                                            dbUser.name = user.name;
                                            dbUser.email = user.email;
                                            dbUser.phone = user.phone;
                                            dbUser.birthday = user.birthday;
                                            dbUser.card = user.card;
                                            dbUser.province = user.province;
                                            dbUser.password = encrypPassword;
                                            dbUser.createTime = user.createTime;
                                            userRepository.addOrUpdate(dbUser);
                                        }
                                        else
                                        {
                                            // A first-time user is stored as received, with the
                                            // encoded password added before the write.
                                            user.password = encrypPassword;
                                            userRepository.addOrUpdate(user);
                                        }
                                        // Re-reading by id means AccessInfo and the listener
                                        // receive the stored record rather than the decoded
                                        // object. If the read returns null, session state is left
                                        // untouched while the template still reports success with
                                        // a null result.
                                        user = userRepository.getById(user.id);
                                        if (user != null)
                                        {
                                            // Setting the user and token here is what later lets
                                            // checkAuth and getToken serve the authenticated calls
                                            // in this class.
                                            AccessInfo.getInstance().setUser(user);
                                            AccessInfo.getInstance().setToken(jsonResultData.token);
                                        }
                                        resultTemplate.result = user;
                                        resultTemplate.isSuccess = true;
                                    }
                                    else
                                    {
                                        // The server's errorCode is passed through unchanged for
                                        // the caller to interpret.
                                        resultTemplate.errorCode = jsonResultData.errorCode;
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            logger.error(e.getMessage(), e);
                        }
                        // Reached whether parsing succeeded, failed or threw, so every reply that
                        // reaches onSuccess ends in one listener call.
                        callInMainThread(listener, resultTemplate);
                    }
                });
            }

            @Override
            public void onFailure()
            {
                logger.error("failed: login");
                // A transport failure is reported with Constants.ERROR_CODE_NETWORK, so callers
                // can tell it apart from server-side errors carried in errorCode.
                resultTemplate.errorCode = Constants.ERROR_CODE_NETWORK;
                callInMainThread(listener, resultTemplate);
            }
        }, userName, encrypPassword);
    }

    /**
     * 注册
     */
    public void register(String userName, String password, final HandleDataListener<ResultTemplate<User>> listener)
    {
        // Registration follows the same steps as login. The password is encoded once and sent with
        // the user name and Constants.SOURCE. On success the returned user is merged into the
        // local repository and becomes the session user with its token.
        final String encrypPassword = MD5Utils.encode(password);
        final ResultTemplate<User> resultTemplate = getResultTemplate();
        userService.register(new HttpCallback()
        {

            @Override
            public void onSuccess(final String responseString)
            {
                runInBackGroud(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        try
                        {
                            if (!TextUtils.isEmpty(responseString))
                            {
                                Gson gson = new GsonBuilder().create();
                                String resultString = responseString.replace("\\", "");
                                resultString = resultString.substring(1, resultString.length() - 1);
                                ResultCommon<User> jsonResultData = gson.fromJson(resultString, new TypeToken<ResultCommon<User>>()
                                {
                                }.getType());
                                if (jsonResultData != null)
                                {
                                    // Registration counts as successful only when status is "true"
                                    // and both a user and a token came back, because the new
                                    // account is then set as the session user at once.
                                    if ("true".equals(jsonResultData.status)
                                            && jsonResultData.result != null && !TextUtils.isEmpty(jsonResultData.token))
                                    {
                                        User user = jsonResultData.result;

                                        User dbUser = userRepository.getById(user.id);

                                        if (dbUser != null)
                                        {
                                            dbUser.sex = user.sex;
                                            dbUser.nickname = user.nickname;
                                            dbUser.name = user.name;
                                            dbUser.email = user.email;
                                            dbUser.phone = user.phone;
                                            dbUser.birthday = user.birthday;
                                            dbUser.card = user.card;
                                            dbUser.province = user.province;
                                            dbUser.password = encrypPassword;
                                            dbUser.createTime = user.createTime;
                                            userRepository.addOrUpdate(dbUser);
                                        }
                                        else
                                        {
                                            user.password = encrypPassword;
                                            userRepository.addOrUpdate(user);
                                        }
                                        // Re-reading the merged row keeps AccessInfo consistent
                                        // with what the repository holds.
                                        user = userRepository.getById(user.id);
                                        if (user != null)
                                        {
                                            AccessInfo.getInstance().setUser(user);
                                            AccessInfo.getInstance().setToken(jsonResultData.token);
                                        }
                                        resultTemplate.result = user;
                                        resultTemplate.isSuccess = true;
                                    }
                                    else
                                    {
                                        resultTemplate.errorCode = jsonResultData.errorCode;
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            logger.error(e.getMessage(), e);
                        }
                        callInMainThread(listener, resultTemplate);
                    }
                });
            }

            @Override
            public void onFailure()
            {
                logger.error("failed: login");
                resultTemplate.errorCode = Constants.ERROR_CODE_NETWORK;
                callInMainThread(listener, resultTemplate);
            }
        }, userName, encrypPassword, Constants.SOURCE);
    }

    /**
     * 修改密码
     */
    public void modifyPasswd(String oldPwd, String newPwd, String againPwd,
            final HandleDataListener<ResultTemplate> listener)
    {
        // This raw ResultTemplate carries only isSuccess and errorCode; no result object is ever
        // set on it.
        final ResultTemplate template = getResultTemplate();
        // Without a session user from checkAuth, the request is never sent and the listener is
        // called at once with ERROR_CODE_LOGOUT.
        final User user = checkAuth();
        if (user != null)
        {
            // All three inputs are encoded the same way, so the server receives only encoded
            // values for the old, new and repeated passwords.
            final String encrypOldPassword = MD5Utils.encode(oldPwd);
            final String encrypNewPassword = MD5Utils.encode(newPwd);
            final String encrypAgainPassword = MD5Utils.encode(againPwd);
            // The request identifies the account by userId rather than the id used for passengers,
            // and it authenticates with the token saved at login.
            userService.modifyPasswd(new HttpCallback()
            {

                @Override
                public void onSuccess(final String responseString)
                {
                    runInBackGroud(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            try
                            {
                                if (!TextUtils.isEmpty(responseString))
                                {
                                    logger.debug(responseString);
                                    Gson gson = new GsonBuilder().create();
                                    String resultString = responseString.replace("\\", "");
                                    resultString = resultString.substring(1, resultString.length() - 1);
                                    ResultCommon<User> jsonResultData =
                                            gson.fromJson(resultString, new TypeToken<ResultCommon<User>>()
                                            {
                                            }.getType());
                                    if (jsonResultData != null)
                                    {
                                        // Only the status decides success; any user object in the
                                        // reply is ignored.
                                        if ("true".equals(jsonResultData.status))
                                        {
                                            // Only the in-memory session user gets the new encoded
                                            // password. Nothing is written to userRepository here,
                                            // so the stored row keeps its previous value until the
                                            // next login or registration merge.
                                            user.password = encrypNewPassword;
                                            template.isSuccess = true;
                                        }
                                        else
                                        {
                                            template.errorCode = jsonResultData.errorCode;
                                        }
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                logger.error(e.getMessage(), e);
                            }
                            callInMainThread(listener, template);
                        }
                    });
                }

                @Override
                public void onFailure()
                {
                    logger.error("failed: login");
                    // On a transport failure the template is delivered as it was created, with
                    // isSuccess false and errorCode as getResultTemplate left it.
                    callInMainThread(listener, template);
                }
            }, user.userId, encrypOldPassword, encrypNewPassword, encrypAgainPassword,
                    AccessInfo.getInstance().getToken());
        }
        else
        {
            template.errorCode = Constants.ERROR_CODE_LOGOUT;
            // The logged-out case calls the listener directly rather than through
            // callInMainThread, so it runs on the caller's thread.
            listener.onHandleFinish(template);
        }

    }

    /**
     * 获取用户
     */
    public void getUser(final int id, final HandleDataListener<User> listener)
    {
        // Reads only the local repository, with no network call; an unknown id is delivered to the
        // listener as null.
        runInBackGroud(new Runnable()
        {

            @Override
            public void run()
            {
                User user = userRepository.getById(id);
                callInMainThread(listener, user);
            }
        });
    }

    /**
     * 更新用户信息
     */
    public void updateUser(final User updatedUser, final HandleDataListener<ResultTemplate<Boolean>> listener)
    {
        // Only isSuccess and errorCode are filled; the Boolean result stays unset.
        final ResultTemplate<Boolean> template = getResultTemplate();
        User user = checkAuth();
        if (user != null)
        {
            // The updated user object is sent as given, together with the token. The local
            // repository and AccessInfo are not changed by this call, even on success.
            userService.updateUserInfo(new HttpCallback()
            {

                @Override
                public void onSuccess(final String responseString)
                {
                    try
                    {
                        if (!TextUtils.isEmpty(responseString))
                        {
                            logger.debug(responseString);
                            Gson gson = new GsonBuilder().create();
                            String resultString = responseString.replace("\\", "");
                            resultString = resultString.substring(1, resultString.length() - 1);
                            logger.debug(responseString);
                            ResultCommon<User> jsonResultData =
                                    gson.fromJson(resultString, new TypeToken<ResultCommon<User>>()
                                    {
                                    }.getType());
                            // Only the status and errorCode of the decoded reply are read.
                            if ("true".equals(jsonResultData.status))
                            {
                                template.isSuccess = true;
                            }
                            else
                            {
                                template.errorCode = jsonResultData.errorCode;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        logger.error(e.getMessage(), e);
                    }
                    // This callback decodes the reply and calls the listener on whatever thread
                    // the HttpCallback runs on, without runInBackGroud or callInMainThread.
                    listener.onHandleFinish(template);
                }

                @Override
                public void onFailure()
                {
                    logger.error("failed: addOrUpdatePassenger");
                    // Transport failures carry ERROR_CODE_NETWORK, matching the other profile and
                    // passenger calls.
                    template.errorCode = Constants.ERROR_CODE_NETWORK;
                    listener.onHandleFinish(template);
                }
            }, updatedUser, AccessInfo.getInstance().getToken());
        }
        else
        {
            template.errorCode = Constants.ERROR_CODE_LOGOUT;
            listener.onHandleFinish(template);
        }
    }

    /**
     * 获取乘客列表
     */
    public void getPassengerList(final HandleDataListener<ResultTemplate<List<Passenger>>> listener)
    {
        // A session user is required because both the local lookup and the server request are
        // scoped by user.id.
        final User user = checkAuth();
        final ResultTemplate<List<Passenger>> template = getResultTemplate();
        if (user != null)
        {
            // The sync record for the passenger type decides the source. Once isExcuted is true
            // the list comes only from the local repository; otherwise the server is asked.
            DataSyncRecord dsr = DataSyncRecordManager.getInstance().getDataSyncTime(DataSyncRecord.TYPE_GET_PASSENGER);
            if (dsr.isExcuted)
            {
                runInBackGroud(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // Served straight from the local rows owned by user.id; an empty list
                        // still counts as success.
                        List<Passenger> resultList = passengerRepository.getList(user.id);
                        template.isSuccess = true;
                        template.result = resultList;
                        callInMainThread(listener, template);
                    }
                });
            }
            else
            {
                String token = AccessInfo.getInstance().getToken();
                // The record's syncDate is sent with the request. PassengerListCallback then
                // stores the reply and marks the record done.
                userService.getPassengerListWithAsync(new PassengerListCallback(listener, template, dsr, user),
                        user.id, dsr.syncDate, token);
            }
        }
        else
        {
            template.errorCode = Constants.ERROR_CODE_LOGOUT;
            callInMainThread(listener, template);
        }

    }

    /**
     * 获取乘客列表
     */
    public void getPassengerListWithSync(final HandleDataListener<ResultTemplate<List<Passenger>>> listener)
    {
        // Always asks the server, whatever isExcuted says, so it can refresh a list that
        // getPassengerList would otherwise serve from local storage.
        final User user = checkAuth();
        final ResultTemplate<List<Passenger>> template = getResultTemplate();
        if (user != null)
        {
            DataSyncRecord dsr = DataSyncRecordManager.getInstance().getDataSyncTime(DataSyncRecord.TYPE_GET_PASSENGER);
            String token = AccessInfo.getInstance().getToken();
            userService.getPassengerListWithSync(new PassengerListCallback(listener, template, dsr, user), user.id,
                    dsr.syncDate, token);
        }
        else
        {
            // Without a session user, the listener gets the fresh template with no error code set,
            // and it is called directly on the caller's thread.
            listener.onHandleFinish(template);
        }

    }

    /**
     * 添加乘客
     */
    public void addOrUpdatePassenger(Passenger passenger,
            final HandleDataListener<ResultTemplate<Boolean>> listener)
    {
        final ResultTemplate<Boolean> template = getResultTemplate();
        final User user = checkAuth();

        if (user != null)
        {
            // The given passenger is sent with the token. The template reports only success, and
            // the local row is written from the server's copy rather than from the argument.
            userService.addOrUpdatePassenger(new HttpCallback()
            {

                @Override
                public void onSuccess(final String responseString)
                {
                    try
                    {
                        if (!TextUtils.isEmpty(responseString))
                        {
                            logger.debug(responseString);
                            Gson gson = new GsonBuilder().create();
                            String resultString = responseString.replace("\\", "");
                            resultString = resultString.substring(1, resultString.length() - 1);
                            ResultCommon<Passenger> jsonResultData =
                                    gson.fromJson(resultString, new TypeToken<ResultCommon<Passenger>>()
                                    {
                                    }.getType());
                            // Success needs status "true" and a returned passenger. Any other
                            // reply leaves the template unsuccessful, and on this path no
                            // errorCode is copied from the reply.
                            if ("true".equals(jsonResultData.status)
                                    && jsonResultData.result != null)
                            {
                                // This local variable shadows the method parameter, so every step
                                // below works on the passenger returned by the server.
                                Passenger passenger = jsonResultData.result;

                                // Matching by the server-assigned id lets the same call both
                                // insert a new passenger and update an existing one.
                                Passenger dbPassenger = passengerRepository.getById(passenger.id);

                                if (dbPassenger != null)
                                {
                                    dbPassenger.name = passenger.name;
                                    dbPassenger.linkePhone = passenger.linkePhone;
                                    dbPassenger.card = passenger.card;
                                    // passengerId is set to the owning user's id, which is the
                                    // value getList(user.id) later filters on.
                                    dbPassenger.passengerId = user.id;
                                    passengerRepository.saveOrUpdate(dbPassenger);
                                }
                                else
                                {
                                    passenger.passengerId = user.id;
                                    passengerRepository.saveOrUpdate(passenger);
                                }

                                template.isSuccess = true;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        logger.error(e.getMessage(), e);
                    }
                    // Called once for every non-failure reply, including empty replies and replies
                    // that fail to parse.
                    listener.onHandleFinish(template);
                }

                @Override
                public void onFailure()
                {
                    logger.error("failed: addOrUpdatePassenger");
                    template.errorCode = Constants.ERROR_CODE_NETWORK;
                    listener.onHandleFinish(template);
                }
            }, AccessInfo.getInstance().getToken(), passenger);
        }
        else
        {
            template.errorCode = Constants.ERROR_CODE_LOGOUT;
            listener.onHandleFinish(template);
        }
    }

    /**
     * 删除乘客
     */
    public void delPassenger(final Passenger passenger, final HandleDataListener<ResultTemplate<Passenger>> listener)
    {
        // On success, result holds the same Passenger object the caller passed in.
        final ResultTemplate<Passenger> template = getResultTemplate();
        final User user = checkAuth();

        if (user != null)
        {
            // Only the passenger's id and the token are sent to the server.
            userService.delPassenger(new HttpCallback()
            {

                @Override
                public void onSuccess(final String responseString)
                {
                    try
                    {
                        if (!TextUtils.isEmpty(responseString))
                        {
                            logger.debug(responseString);
                            Gson gson = new GsonBuilder().create();
                            String resultString = responseString.replace("\\", "");
                            resultString = resultString.substring(1, resultString.length() - 1);
                            ResultCommon jsonResultData =
                                    gson.fromJson(resultString, new TypeToken<ResultCommon>()
                                    {
                                    }.getType());
                            // The local row is deleted only after the server confirms, so a
                            // rejected or failed request leaves the local list unchanged.
                            if ("true".equals(jsonResultData.status))
                            {
                                // The caller's passenger object is handed to the repository for
                                // the delete, not a row reloaded from it.
                                passengerRepository.delete(passenger);
                                template.result = passenger;
                                template.isSuccess = true;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        logger.error(e.getMessage(), e);
                    }
                    listener.onHandleFinish(template);
                }

                @Override
                public void onFailure()
                {
                    logger.error("failed: delPassenger");
                    template.errorCode = Constants.ERROR_CODE_NETWORK;
                    // Transport failures carry ERROR_CODE_NETWORK and leave the local row in
                    // place.
                    listener.onHandleFinish(template);
                }
            }, AccessInfo.getInstance().getToken(), passenger.id);
        }
        else
        {
            template.errorCode = Constants.ERROR_CODE_LOGOUT;
            listener.onHandleFinish(template);
        }
    }

    /**
     * 获取验证码
     */
    public void getVerificationCodeByUsername(String account,
            final HandleDataListener<VerifyCodeResultTemplate<User>> listener)
    {
        // Created directly rather than through getResultTemplate, because this template also
        // carries the code returned by the server.
        final VerifyCodeResultTemplate<User> template = new VerifyCodeResultTemplate<User>();
        // No session is needed; only the account string is sent.
        userService.getVerificationCodeByUsername(new HttpCallback()
        {

            @Override
            public void onSuccess(final String responseString)
            {
                try
                {
                    if (!TextUtils.isEmpty(responseString))
                    {
                        Gson gson = new GsonBuilder().create();
                        String resultString = responseString.replace("\\", "");
                        resultString = resultString.substring(1, resultString.length() - 1);
                        ResultCommon<User> jsonResultData =
                                gson.fromJson(resultString, new TypeToken<ResultCommon<User>>()
                                {
                                }.getType());
                        if ("true".equals(jsonResultData.status))
                        {
                            template.result = jsonResultData.result;
                            // Both the matching user and the code from the reply are handed to the
                            // caller.
                            template.code = jsonResultData.code;
                            template.isSuccess = true;
                        }
                        else
                        {
                            template.errorCode = jsonResultData.errorCode;
                        }
                    }
                }
                catch (Exception e)
                {
                    logger.error(e.getMessage(), e);
                }
                listener.onHandleFinish(template);
            }

            @Override
            public void onFailure()
            {
                template.errorCode = Constants.ERROR_CODE_NETWORK;
                listener.onHandleFinish(template);
            }
        }, account);
    }

    /**
     * 获取验证码
     */
    public void getVerificationCode(String account, final HandleDataListener<VerifyCodeResultTemplate> listener)
    {
        final VerifyCodeResultTemplate template = new VerifyCodeResultTemplate();
        User user = AccessInfo.getInstance().getUser();
        // Without a logged-in user, the id sent is 0 and the request still goes out with the
        // account.
        int userId = 0;
        if (user != null)
        {
            userId = user.id;
        }
        userService.getVerificationCode(new HttpCallback()
        {

            @Override
            public void onSuccess(final String responseString)
            {
                try
                {
                    if (!TextUtils.isEmpty(responseString))
                    {
                        Gson gson = new GsonBuilder().create();
                        String resultString = responseString.replace("\\", "");
                        resultString = resultString.substring(1, resultString.length() - 1);
                        ResultCommon jsonResultData =
                                gson.fromJson(resultString, new TypeToken<ResultCommon>()
                                {
                                }.getType());
                        // Only the code is taken from the reply; the raw ResultCommon type is
                        // used, so no user is decoded.
                        if ("true".equals(jsonResultData.status))
                        {
                            template.code = jsonResultData.code;
                            template.isSuccess = true;
                        }
                        else
                        {
                            template.errorCode = jsonResultData.errorCode;
                        }
                    }
                }
                catch (Exception e)
                {
                    logger.error(e.getMessage(), e);
                }
                listener.onHandleFinish(template);
            }

            @Override
            public void onFailure()
            {
                template.errorCode = Constants.ERROR_CODE_NETWORK;
                listener.onHandleFinish(template);
            }
        }, userId, account);
    }

    /**
     * 根据手机号或邮箱重置密码
     */
    public void refindPasswd(User user, String newPasswd, final HandleDataListener<ResultTemplate> listener)
    {
        // No checkAuth is made; the request uses only the given User's userId and the new encoded
        // password.
        final ResultTemplate template = getResultTemplate();
        final String encrypNewPassword = MD5Utils.encode(newPasswd);
        // The User argument must be non-null, because user.userId is read when the call is built.
        userService.refindPasswd(new HttpCallback()
        {

            @Override
            public void onSuccess(final String responseString)
            {
                try
                {
                    if (!TextUtils.isEmpty(responseString))
                    {
                        Gson gson = new GsonBuilder().create();
                        String resultString = responseString.replace("\\", "");
                        resultString = resultString.substring(1, resultString.length() - 1);
                        logger.debug(responseString);
                        ResultCommon<User> jsonResultData =
                                gson.fromJson(resultString, new TypeToken<ResultCommon<User>>() {}.getType());
                        if (jsonResultData != null)
                        {
                            // A null decode leaves the template unsuccessful with no error code.
                            if ("true".equals(jsonResultData.status))
                            {
                                template.isSuccess = true;
                            }
                            else
                            {
                                template.errorCode = jsonResultData.errorCode;
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    logger.error(e.getMessage(), e);
                }
                listener.onHandleFinish(template);
            }

            @Override
            public void onFailure()
            {
                logger.error("failed: refindPasswd");
                // A transport failure is reported with the template unchanged, without
                // ERROR_CODE_NETWORK.
                listener.onHandleFinish(template);
            }
        }, user.userId, encrypNewPassword);
    }

    /**
     * 提交意见反馈
     */
    public void submitFeedback(String contact, String content,
            final HandleDataListener<ResultTemplate> listener)
    {
        final ResultTemplate template = getResultTemplate();
        // Empty strings are sent for mail and phone when nobody is logged in, so feedback goes out
        // with or without a session.
        String userMail = "";
        String userPhone = "";
        User loginedUser = AccessInfo.getInstance().getUser();
        if (loginedUser != null)
        {
            userMail = loginedUser.email;
            userPhone = loginedUser.phone;
        }
        // The device identifier from StringUtils.getPhoneIMEI is sent with every feedback request.
        String imei = StringUtils.getPhoneIMEI(TicketingApplication.getContext());
        userService.submitFeedback(new HttpCallback()
        {
            @Override
            public void onSuccess(final String responseString)
            {
                try
                {
                    if (!TextUtils.isEmpty(responseString))
                    {
                        Gson gson = new GsonBuilder().create();
                        String resultString = responseString.replace("\\", "");
                        resultString = resultString.substring(1, resultString.length() - 1);
                        logger.debug(responseString);
                        ResultCommon<User> jsonResultData =
                                gson.fromJson(resultString, new TypeToken<ResultCommon<User>>() {}.getType());
                        if (jsonResultData != null)
                        {
                            if ("true".equals(jsonResultData.status))
                            {
                                template.isSuccess = true;
                            }
                            else
                            {
                                template.errorCode = jsonResultData.errorCode;
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    logger.error(e.getMessage(), e);
                }
                listener.onHandleFinish(template);
            }

            @Override
            public void onFailure()
            {
                logger.error("failed: submitFeedback");
                listener.onHandleFinish(template);
            }
        }, contact, content, imei, userPhone, userMail);
    }

    /**
     * 分页读取消息列表
     */
    public void getMyMessageByPage(int currPage, int pageSize,
            final HandleDataListener<PageListResultTemplate<List<UserMessage>>> listener)
    {
        // Created directly because paged results add a count field to the usual result fields.
        final PageListResultTemplate<List<UserMessage>> template = new PageListResultTemplate<List<UserMessage>>();

        // Messages are fetched only for a session user; the current page and page size are passed
        // through unchecked.
        User user = checkAuth();
        // 认证合法
        if (user != null)
        {
            userService.getMyMessageByPage(new HttpCallback()
            {

                @Override
                public void onSuccess(final String responseString)
                {
                    try
                    {
                        if (!TextUtils.isEmpty(responseString))
                        {
                            Gson gson = new GsonBuilder().create();
                            String resultString = responseString.replace("\\", "");
                            resultString = resultString.substring(1, resultString.length() - 1);
                            logger.debug(responseString);
                            // PageListResult carries the total count alongside the page of
                            // messages.
                            PageListResult<UserMessage> jsonResultData =
                                    gson.fromJson(resultString,
                                            new TypeToken<PageListResult<UserMessage>>() {}.getType());
                            // The null check is part of the success test here, so an undecodable
                            // reply just leaves the template unsuccessful with no error code.
                            if (jsonResultData != null && "true".equals(jsonResultData.status))
                            {
                                template.isSuccess = true;
                                // The count and the page's messages are copied as returned, with
                                // no check of the page length against pageSize.
                                template.count = jsonResultData.count;
                                template.result = jsonResultData.result;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        logger.error(e.getMessage(), e);
                    }
                    listener.onHandleFinish(template);
                }

                @Override
                public void onFailure()
                {
                    template.errorCode = Constants.ERROR_CODE_NETWORK;
                    listener.onHandleFinish(template);
                }
            }, currPage, pageSize, AccessInfo.getInstance().getToken());
        }
        else
        {
            // The logged-out path sets no error code, so callers see only isSuccess false.
            listener.onHandleFinish(template);
        }
    }

    /**
     * HttpCallback shared by both passenger-list calls. It merges the server's list into the local
     * repository, marks the passenger sync record as done and answers the listener with the local
     * list.
     */
    class PassengerListCallback implements HttpCallback
    {
        private HandleDataListener<ResultTemplate<List<Passenger>>> listener;

        private ResultTemplate<List<Passenger>> template;

        /**
         * Sync record fetched by the caller; it is updated here only after a successful merge.
         */
        private DataSyncRecord dsr;

        /**
         * Session user whose id scopes every local passenger query in this callback.
         */
        private User user;

        public PassengerListCallback(HandleDataListener<ResultTemplate<List<Passenger>>> listener,
                ResultTemplate<List<Passenger>> template, DataSyncRecord dsr, User user)
        {
            super();
            this.listener = listener;
            this.template = template;
            this.dsr = dsr;
            this.user = user;
        }

        @Override
        public void onSuccess(final String responseString)
        {
            // An empty reply skips the merge and delivers the template as created.
            if (!TextUtils.isEmpty(responseString))
            {
                runInBackGroud(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        try
                        {
                            List<Passenger> resultList;
                            String resultString = responseString.replace("\\", "");
                            resultString = resultString.substring(1, resultString.length() - 1);
                            // Loaded before decoding, so server entries can be matched to rows
                            // already stored.
                            List<Passenger> dbList = passengerRepository.getList(user.id);
                            Gson gson = new GsonBuilder().create();
                            logger.debug(responseString);
                            ResultListCommon<Passenger> jsonResultData =
                                    gson.fromJson(resultString, new TypeToken<ResultListCommon<Passenger>>() {}.getType());
                            if ("true".equals(jsonResultData.status) && jsonResultData.result != null)
                            {
                                List<Passenger> tempList = new ArrayList<>(jsonResultData.result.size());
                                for (Passenger passenger : jsonResultData.result)
                                {
                                    // keep the local uid of passengers already stored
                                    if (dbList.contains(passenger))
                                    {
                                        // Matching uses Passenger.equals, so which entries count
                                        // as already stored depends on that method. A match copies
                                        // the local uid onto the server object, so
                                        // saveOrUpdateList updates that row instead of adding a
                                        // second one.
                                        Passenger dbPassenger = dbList.get(dbList.indexOf(passenger));
                                        passenger.uid = dbPassenger.uid;
                                        tempList.add(passenger);
                                    }
                                    else
                                    {
                                        tempList.add(passenger);
                                    }
                                }
                                // Server entries are saved, but local rows absent from the reply
                                // are not removed here.
                                passengerRepository.saveOrUpdateList(tempList);
                                // The answer is read back from the repository, so it holds every
                                // stored passenger of the user, both the newly merged ones and
                                // those kept from before.
                                resultList = passengerRepository.getList(user.id);

                                // Marking the record executed switches getPassengerList to the
                                // local path. syncDate is set to time zero of the epoch before the
                                // record is saved through DataSyncRecordManager.
                                dsr.isExcuted = true;
                                dsr.syncDate = new Date(0);
                                DataSyncRecordManager.getInstance().addOrUpdateDataSyncTime(dsr);
                            }
                            else
                            {
                                // A non-"true" status or a missing list still reports success,
                                // with whatever is stored locally.
                                resultList = passengerRepository.getList(user.id);
                            }
                            // Reached only when nothing above threw; if parsing throws, isSuccess
                            // stays false and result stays null.
                            template.isSuccess = true;
                            template.result = resultList;
                        }
                        catch (Exception e)
                        {
                            logger.error(e.getMessage(), e);
                        }
                        callInMainThread(listener, template);
                    }
                });
            }
            else
            {
                // Delivered through callInMainThread, like the other paths of this callback.
                callInMainThread(listener, template);
            }
        }

        @Override
        public void onFailure()
        {
            logger.error("failed: getPassengerList");
            // Transport failures report ERROR_CODE_NETWORK and leave the sync record unchanged, so
            // the next getPassengerList asks the server again.
            template.errorCode = Constants.ERROR_CODE_NETWORK;
            callInMainThread(listener, template);
        }
    }

}
