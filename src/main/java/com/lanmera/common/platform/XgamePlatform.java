/*
 * Bridges game calls to a platform SDK layer. Each public method records its arguments into one
 * shared static PlatformBean, then passes an event code and that bean to Platform.handlePlatform.
 * Activity lifecycle, tourist check, float button, stop page, exit dialog and configuration events
 * are dispatched at once on the calling thread. Many game-driven events are instead posted to the
 * Globals handler, and their bean writes happen inside the posted task. The bean is never reset
 * here, so the charge URL and charge string builders read whatever the latest submit, update or
 * charge call left, and login verification reports a numeric outcome back to native code through
 * PlatformJni.
 */
package com.lanmera.common.platform;

import android.content.Intent;
import android.content.res.Configuration;

import com.lanmera.common.jni.PlatformJni;
import com.lanmera.common.utils.DeviceUuidFactory;
import com.lanmera.common.utils.FileUtils;
import com.lanmera.common.utils.HttpGetVisitor;
import com.lanmera.common.utils.HttpVisitorListener;
import com.lanmera.common.utils.XgameHelper;
import com.lanmera.platform.Platform;
import com.dorvaza.xgame.Globals;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 平台管理类
 */
public class XgamePlatform
{

    /**
     * Event codes passed to Platform.handlePlatform together with the shared bean, one per kind of
     * request; the bean's current fields are the request's parameters.
     */
    public static final int INIT = 256; // 初始化
    public static final int LOGIN = 257; // 登录
    public static final int CHARGE = 258; // 充值
    public static final int LOGOUT = 259; // 注销
    public static final int SUBMIT = 260; // 提交信息
    public static final int DESTROY = 261; /*退出*/
    public static final int FLOATBUTTON = 262;/*悬浮按钮*/
    public static final int UPDATE_SERVERID = 263; // 服务器id
    public static final int UPDATE_LEVEL = 264; // 角色等级
    public static final int UPDATE_NICKNAME = 265; // 角色昵称
    public static final int EXIT_SHOW_DIALOG = 276; // 是否直接退出
    public static final int SHOW_CENTER = 275;	/*显示个人中心*/
    public static final int CONFIGURATION_CHANGE = 294; //屏幕旋转
    public static final int POST_GAME_PARAM = 274;

    public static final int CREATE_ACTIVITY = 277; // activity的oncreat
    public static final int STOP_ACTIVITY = 278; // activity的OnStop
    public static final int START_ACTIVITY = 279; // activity的OnStart
    public static final int SHOW_STOP_PAGE = 280;
    public static final int PAUSE_ACTIVITY = 273;
    public static final int RESUME_ACTIVITY = 272;
    public static final int ISTOURISTSLOGIN = 292; /*是否是游客登录*/
    public static final int RESTART_ACTIVITY = 291; /*Act_restart时调用*/
    public static final int NEWINTENT_ACTIVITY = 289; /*newIntent时调用*/


    public static final String PLATFORM_NAME   = "Youai";
    /**
     * Outcome codes sent to native code by commonLoginVerify; VERIFY_LOGIN_ID is never sent alone
     * but inside a code=3|openid=...|token=... string.
     */
    public static final int VERIFY_LOGIN_FAIL = 1;
    public static final int VERIFY_LOGIN_SUCCESS = 2;
    public static final int VERIFY_LOGIN_ID = 3;
    public static final int VERIFY_CONNECT_FAIL = 4;
    public static final int SUBMIT_GAME_DATA = 290;// 提交游戏数据
    public static final int CREATE_PLAYER = 288; //请求建立角色信息
    public static final int LOGIN_VERIFY = 281; // 登录验证
    public static final int SHOWPLATFORMVIEW = 293; /*显示平台窗口*/

    /**
     * Read by showExitDialog: only while this is true is an exit request handed to the platform
     * handler.
     */
    public static boolean isShowPlatformExitDialog = false;
    public static boolean isPlatformExitFinish = false;
    public static boolean isClickHomeKey = false;

    public static boolean isLoginning = false;

    public static String charge_url = "";

    /**
     * Single parameter holder shared by every dispatched event; fields set by one call stay
     * visible to later calls, including the charge URL and charge string builders.
     */
    public static PlatformBean platformBean = new PlatformBean();

    /**
     * 初始化平台
     * @return
     */
    public static int initPlatform()
    {
        // A zero delay still queues the INIT dispatch on the handler's thread, so the method
        // returns 1 before initialisation has run.
        Globals.getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Platform.handlePlatform(INIT, platformBean);
            }
        }, 0);

        return 1;
    }

    /**是否是游客登录*/
    public static boolean isTouristsLogin() {
        // The query is dispatched synchronously, but the method always returns false regardless of
        // what the handler does.
        Platform.handlePlatform(ISTOURISTSLOGIN, platformBean);
        return false;
    }

    /**
     * activity中onCreat方法
     */
    public static void createPlatform() {
        Platform.handlePlatform(CREATE_ACTIVITY, platformBean);
    }
    /**
     * activity中onPause方法
     */
    public static void pausePlatform() {
        Platform.handlePlatform(PAUSE_ACTIVITY, platformBean);
    }

    /**
     * activity中onResume方法
     */
    public static void resumePlatform() {
        Platform.handlePlatform(RESUME_ACTIVITY, platformBean);
    }

    public static void startPlatform() {
        Platform.handlePlatform(START_ACTIVITY, platformBean);
    }

    public static void reStartPlatform() {
        Platform.handlePlatform(RESTART_ACTIVITY, platformBean);
    }

    public static void stopPlatform()
    {
        Platform.handlePlatform(STOP_ACTIVITY, platformBean);
    }

    public static void newIntentPlatform(Intent intent) {
        // The intent must be stored before dispatch so the handler can read it from the bean.
        platformBean.setIntent(intent);
        Platform.handlePlatform(NEWINTENT_ACTIVITY, platformBean);
    }

    public static void destroyPlatform() {
        Globals.getHandler().post(new Runnable() {

            @Override
            public void run() {
                Platform.handlePlatform(DESTROY, platformBean);
            }
        });
    }
    public static void updateNickName(final String nickName) {
        Globals.getHandler().post(new Runnable() {

            @Override
            public void run() {
                // Writing the bean inside the posted task keeps this update ordered with the other
                // events posted to the same handler.
                platformBean.setRoleName(nickName);
                Platform.handlePlatform(UPDATE_NICKNAME, platformBean);
            }
        });


    }
    public static void updateLevel(final int level) {
        Globals.getHandler().post(new Runnable() {

            @Override
            public void run() {
                platformBean.setRoleLevel(level);
                Platform.handlePlatform(UPDATE_LEVEL, platformBean);
            }
        });
    }

    public static void setPlatformToken(String token)
    {
        platformBean.setToken(token);
    }

    public static void setOpenId(String openId)
    {
        platformBean.setOpenId(openId);
    }

    public static void loginServer(final int serverid) {
        Globals.getHandler().post(new Runnable() {

            @Override
            public void run() {
                // The int id is stored as a string, e.g. 12 becomes "12", the same string form
                // submitData and chargePlatform store.
                platformBean.setServerId(serverid+"");
                Platform.handlePlatform(UPDATE_SERVERID, platformBean);
            }
        });

    }

    public static void submitData(
            final String roleId,
            final String roleName,
            final String severId,
            final String severName) {
        Globals.getHandler().post(new Runnable() {

            @Override
            public void run() {
                // All four role and server fields are overwritten together, so later charge URLs
                // use these values until another call replaces them.
                platformBean.setRoleId(roleId);
                platformBean.setRoleName(roleName);
                platformBean.setServerId(severId);
                platformBean.setServerName(severName);
                Platform.handlePlatform(SUBMIT, platformBean);
            }
        });
    }

    public static void submitGameData(final String jsonParam){
        FileUtils.prints("XgamePlatform -> submitGameData ()");
        Globals.getHandler().post(new Runnable() {
            @Override
            public void run(){
                FileUtils.prints("FileUtils.prints(msg);");
                platformBean.setSubmitGameData(jsonParam);
                Platform.handlePlatform(SUBMIT_GAME_DATA,platformBean);
            }
        });
    }
    // 登录
    public static int loginPlatform() {
        // LOGIN is dispatched 100 ms later on the handler thread; the returned 1 says nothing
        // about the login result.
        Globals.getHandler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Platform.handlePlatform(LOGIN, platformBean);
            }
        }, 100);

        return 1;
    }

    public static String getChargePlatfromUrl()
    {
        String platform = "";
        String loginname = "";
        String sign = "";
        String unixtime = "";
        try
        {
            // Reads four keys from the JSON stored by chargePlatform; a JSONException stops
            // reading, so keys not yet read stay empty strings in the URL.
            JSONObject json = new JSONObject(platformBean.getJsonParam());
            platform = json.getString("platform");
            loginname = json.getString("loginname");
            sign = json.getString("sign");
            unixtime = json.getString("unixtime");
        }
        catch (JSONException e)
        {

        }
        String playerid = platformBean.getRoleId();
        String nickname = platformBean.getRoleName();
        String serverId = platformBean.getServerId();
        // Role and server values come from the most recent charge, submitData or update call. The
        // nickname is URL-encoded; the others are appended as-is.
        return new StringBuffer(XgameHelper.getChargeUrl("charge_url"))
                .append("/charge.php/charge/create")
                .append("?playerId="+playerid)
                .append("&nickname="+URLEncoder.encode(nickname))
                .append("&platform="+platform)
                .append("&serverId="+serverId)
                .append("&loginname="+loginname)
                .append("&sign="+sign)
                .append("&unixtime="+unixtime)
                .toString();
    }

    /**
     * Extends the charge URL with the device id, the channel read from the ZQB_AD platform string
     * and the grade stored by the last chargePlatform call.
     */
    public static String getReyunChargePlatfromUrl()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(getChargePlatfromUrl());
        builder.append("&deviceid=");
        builder.append(DeviceUuidFactory.getUUID());
        builder.append("&channelid=");
        builder.append(FileUtils.getPlatformString("ZQB_AD"));
        builder.append("&playerLevel=");
        builder.append(platformBean.getGrade());
        FileUtils.prints(String.format(" ReyunChargePlatfromUrl = %s", builder.toString()));
        return builder.toString();
    }

    /**
     * Same as the overload above, except the caller supplies the channel id instead of it being
     * read from the ZQB_AD platform string.
     */
    public static String getReyunChargePlatfromUrl(String channelId)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(getChargePlatfromUrl());
        builder.append("&deviceid=");
        builder.append(DeviceUuidFactory.getUUID());
        builder.append("&channelid=");
        builder.append(channelId);
        builder.append("&playerLevel=");
        builder.append(platformBean.getGrade());
        FileUtils.prints(String.format(" ReyunChargePlatfromUrl = %s", builder.toString()));
        return builder.toString();
    }

    /**
     * 用户支付时传入配置值
     */
    public static String getChargStr()
    {
        // Only platform and loginname come from the stored JSON; on a parse error the message is
        // logged and any field not yet read stays empty.
        String platform = "";
        String loginname = "";
        try
        {
            JSONObject json = new JSONObject(platformBean.getJsonParam());
            platform = json.getString("platform");
            loginname = json.getString("loginname");
        }
        catch (JSONException e)
        {
            FileUtils.prints(e.getMessage());
        }

        // Produces five pipe-joined fields roleId|roleName|platform|serverId|loginname, e.g.
        // 1001|Hero|p1|7|u1, with nothing encoded.
        return new StringBuffer()
                .append(platformBean.getRoleId())
                .append("|")
                .append(platformBean.getRoleName())
                .append("|")
                .append(platform)
                .append("|")
                .append(platformBean.getServerId())
                .append("|")
                .append(loginname)
                .toString();

    }

    /**
     * Appends device id, the ZQB_AD channel and grade to the charge string, giving eight
     * pipe-separated fields in total.
     */
    public static String getReyunChargStr()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(getChargStr());
        builder.append("|");
        builder.append(DeviceUuidFactory.getUUID());
        builder.append("|");
        builder.append(FileUtils.getPlatformString("ZQB_AD"));
        builder.append("|");
        builder.append(platformBean.getGrade());
        FileUtils.prints(String.format(" ReyunChargStr = %s", builder.toString()));
        return builder.toString();
    }

    public static int chargePlatform(
            final String serverId,
            final String nickName,
            final int payAmount,
            final String callback,
            final String roleid,
            final String grade,
            final String jsonParam
    ) {

        Globals.getHandler().post(new Runnable() {

            @Override
            public void run() {
                // The bean is filled and CHARGE dispatched only when XgameHelper.getChargeUrl_
                // succeeds on the JSON; on failure nothing is stored, so earlier values remain for
                // the URL builders.
                if(!XgameHelper.getChargeUrl_(jsonParam,"chargeurl"))
                    FileUtils.prints("获取chargeurl失败");
                else {
                    platformBean.setServerId(serverId);
                    platformBean.setRoleName(nickName);
                    platformBean.setPayAmount(payAmount);
                    platformBean.setCallback(callback);
                    platformBean.setRoleId(roleid);
                    platformBean.setGrade(grade);
                    platformBean.setJsonParam(jsonParam);
                    Platform.handlePlatform(CHARGE, platformBean);
                }
            }
        });

        // Returns 1 immediately; the charge itself runs later on the handler thread.
        return 1;
    }
    public static void exitGame() {
        FileUtils.prints("------->>> exitGame");
        Globals.getHandler().post(new Runnable() {

            @Override
            public void run() {
                // Posted first with no delay, so on the same handler the native exit runs before
                // the delayed task below.
                PlatformJni.nativeExitXGame();
            }
        });
        Globals.getHandler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // After 2000 ms the home screen is brought forward, the activity is finished and
                // the process ends with exit code 0.
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Globals.getContext().startActivity(i);
                Globals.getContext().finish();
                System.exit(0);
            }
        }, 2000);
    }
    public static boolean showExitDialog() {
        // Returns true only after handing EXIT_SHOW_DIALOG to the handler; with the flag unset
        // nothing is dispatched and false is returned.
        boolean isShow = true;
        if(isShowPlatformExitDialog)
        {
            Platform.handlePlatform(EXIT_SHOW_DIALOG, platformBean);
        }
        else
        {
            isShow = false;
        }
        return isShow;
    }

    public static void showFloatButton(boolean isShow)
    {
        // The flag must be on the bean before dispatch, since the FLOATBUTTON handler receives
        // only the bean.
        platformBean.setFloatButton(isShow);
        Platform.handlePlatform(FLOATBUTTON, platformBean);
    }

    public static void loginVerify(final String msg) {
        Globals.getHandler().post(new Runnable() {

            @Override
            public void run() {
                platformBean.setVerifyMsg(msg);
                Platform.handlePlatform(LOGIN_VERIFY, platformBean);
            }
        });
    }

    public static void createPlayerSubmit(final String msg) {
        Globals.getHandler().post(new Runnable() {

            @Override
            public void run() {
                FileUtils.prints(msg);
                platformBean.setCreatePlayerMsg(msg);
                Platform.handlePlatform(CREATE_PLAYER, platformBean);
            }
        });
    }

    public static void logoutPlatform()
    {
        Globals.getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Platform.handlePlatform(LOGOUT, platformBean);
            }
        }, 0);

    }
    public static void showPlatformView(int userId)
    {
        Globals.getHandler().post(new Runnable()
        {

            @Override
            public void run()
            {
                Platform.handlePlatform(SHOWPLATFORMVIEW, platformBean);
            }
        });
    }

    public static void showCeneter() {
        Globals.getHandler().post(new Runnable() {

            @Override
            public void run() {
                Platform.handlePlatform(SHOW_CENTER, platformBean);
            }
        });
    }

    public static void showStopPage()
    {
        Platform.handlePlatform(SHOW_STOP_PAGE, platformBean);
    }

    public static void commonLoginVerify()
    {
        // Verifies with no extra query parameters.
        commonLoginVerify(null);
    }

    public static void commonLoginVerify(String[] str)
    {
        String verifyMsg = platformBean.getVerifyMsg();
        FileUtils.prints("======> verifyStr : " + verifyMsg);
        StringBuilder stringBuilder = new StringBuilder();
        // The verify message stored by loginVerify must split on | into at least eleven fields: 0
        // url, 1 platform, 2 platform_id, 3 openId, 4 timestamp, 6 imei, 7 phone type, 8 net type,
        // 9 os, 10 debug. Fewer throws ArrayIndexOutOfBoundsException, and Java's split drops
        // trailing empty fields, so the final fields must be non-empty.
        String[] strings = verifyMsg.split("\\|");
        String url = strings[0];
        final String openId = strings[3];
        stringBuilder.append(url).append("/index.php?r=verifylogin")
        .append("&platform=").append(strings[1])
        .append("&platform_id=").append(strings[2])
        .append("&openId=").append(strings[3])
        .append("&timestamp=").append(strings[4])
        .append("&token=");
        // The token comes from setPlatformToken rather than field 5 of the message, and it is
        // URL-encoded while the other fields are appended raw.
        String token = URLEncoder.encode(platformBean.getToken());
        stringBuilder.append(token)
        .append("&imei=").append(strings[6])
        .append("&phone_type=").append(strings[7])
        .append("&net_type=").append(strings[8])
        .append("&os=").append(strings[9])
        .append("&debug=").append(strings[10]);
        // Extra parameters come in pairs joined with no separator, e.g. {"&sid=", "9"} appends
        // &sid=9; the loop reads str[i+1], so the array length must be even.
        if (str != null) {
            for (int i = 0; i < str.length; i += 2) {
                stringBuilder.append(str[i])
                .append(str[i+1]);
            }
        }

        // Sends the request through HttpGetVisitor; every response path and the cancel path each
        // end in one nativePostLoginVerify call.
        new HttpGetVisitor(Globals.getContext()).doGet(new HttpVisitorListener()
        {

            @Override
            public void onResponse(String response)
            {
                // A null or blank body counts as a failed login.
                if (response == null || response.trim().equals(""))
                {
                    PlatformJni.nativePostLoginVerify(VERIFY_LOGIN_FAIL + "");
                }
                else
                {
                    FileUtils.prints("login response = " + response);
                    // Plain-text bodies are matched exactly: success, server_closed, and the two
                    // failure texts; anything else is parsed as JSON.
                    if (response.equals("success"))
                    {
                        PlatformJni.nativePostLoginVerify(VERIFY_LOGIN_SUCCESS + "");
                    }
                    else if (response.equals("server_closed"))
                    {
                        PlatformJni.nativePostLoginVerify(VERIFY_CONNECT_FAIL + "");
                    }
                    else if(response.equals("login faile") || response.equals("account locked"))
                    {
                        PlatformJni.nativePostLoginVerify(VERIFY_LOGIN_FAIL + "");
                    }
                    else
                    {
                        // A JSON body with no readable result counts as a failure; result success
                        // yields the id message, server_closed a connect failure, and any other
                        // result a failure.
                        String result = FileUtils.getVarFromJson(response, "result");
                        if(result == null)
                        {
                            PlatformJni.nativePostLoginVerify(VERIFY_LOGIN_FAIL + "");
                        }
                        else if (result.equals("success"))
                        {
                            String data = FileUtils.getVarFromJson(response, "data");
                            // A non-empty openId from the verify message wins; only an empty one
                            // is replaced by data.accountid. For openId "" and accountid "a1",
                            // "a1" is stored in the bean and sent back.
                            String accountId = openId;
                            if(openId.equals(""))
                                accountId = FileUtils.getVarFromJson(data, "accountid");
                            platformBean.setOpenId(accountId);
                            String token = FileUtils.getVarFromJson(data, "session_id");
                            FileUtils.prints("=============> data : " + data);
                            FileUtils.prints("=============> openId : " + accountId);
                            //code=3|openid=xxx|token=xxx
                            PlatformJni.nativePostLoginVerify("code="+VERIFY_LOGIN_ID+"|openid="+accountId+"|token="+token);
                        }
                        else if (result.equals("server_closed"))
                        {
                            PlatformJni.nativePostLoginVerify(VERIFY_CONNECT_FAIL + "");
                        }
                        else
                        {
                            PlatformJni.nativePostLoginVerify(VERIFY_LOGIN_FAIL + "");
                        }
                    }
                }
            }

            @Override
            public void onCancelled()
            {
                // A cancelled request is reported the same way as a failed login.
                PlatformJni.nativePostLoginVerify(VERIFY_LOGIN_FAIL + "");
            }

        }, stringBuilder.toString());
    }

    //屏幕旋转
    public static void configirationChange(Configuration config){
        // The new configuration must be stored before dispatch so the handler reads the current
        // one from the bean.
        platformBean.setConfiguration(config);
        Platform.handlePlatform(CONFIGURATION_CHANGE, platformBean);
    }


}
