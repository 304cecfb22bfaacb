/*
 * Holds app-wide static configuration: server base addresses, chat host and port settings, string
 * keys for actions, and message-type tags. All fields are static, so callers read them through the
 * class directly, and the object from getInstance carries no state of its own. Some fields are not
 * final and can be reassigned at runtime.
 */
package com.zentaria.baselib.config;

/**
 * @desc 静态数据
 **/
public class Constants {
    private static Constants mConstants;
    /**
     * The nested holder class creates the object on first access, and the cached field returns
     * that same object on later calls.
     */
    public static Constants getInstance() {
        if (mConstants == null) {
            mConstants = ConstantsHolder.INSTANCE;
        }
        return mConstants;
    }
    private static class ConstantsHolder {
        private static Constants INSTANCE = new Constants();
    }
    /**
     * A boxed, non-final flag that any caller may change at runtime; unboxing it in a condition
     * would throw if it were set to null.
     */
    public static Boolean isShowNetLog = true;  // 是否打印请求和返回接口

    // 正式
    public static String TestInnerOuterUrl = "https://www.baidu.com/";
    /**
     * The inner and outer base addresses hold the same value, so either choice reaches one server.
     * Both end in a slash, so relative paths such as the avatar path join without adding one.
     */
    public final static String INNER_BASE_URL = "https://portal.example/eportal-app/";
    public final static String OUTER_BASE_URL = "https://portal.example/eportal-app/";
    public final static String DOWNLOAD_APP_URL = "http://downloads.example:8081/pic/app/juhui/download.html";
    /**
     * Both map-image prefixes end with an open center parameter that the caller completes with
     * coordinates; the small one requests 320 by 240 and the large one 480 by 800.
     */
    public final static String LOCATION_URL_S = "http://api.map.baidu.com/staticimage?width=320&height=240&zoom=17&center=";
    public final static String LOCATION_URL_L = "http://api.map.baidu.com/staticimage?width=480&height=800&zoom=17&center=";
    /**
     * A relative path ending in an open username parameter, so a base address goes in front of it
     * and the user name after it.
     */
    public final static String AVARTARURL = "fileTransfer/getUserProfile?sysCode=eprotal&username=";// 用户头像接口
    public final static String OUTER_FILE_URL = "http://203.0.113.20:9086/";// 文件上传、下载接口

    /**
     * The inner and outer chat settings share one host and port, so either route connects to the
     * same server.
     */
    public final static String INNER_XMPP_HOST = "203.0.113.10";// 聊天后台 ip
    public final static int INNER_XMPP_PORT = 6222;// 端口
    public final static String OUTER_XMPP_HOST = "203.0.113.10";// 聊天后台 ip
    public final static int OUTER_XMPP_PORT = 6222;
    public final static String XMPP_URI = "openfire.main.server";
    /**
     * Not final, so it can be replaced at runtime.
     */
    public static String XMPP_PWD = "YOUR_XMPP_PASSWORD";  // 密码

    /**
     * One value used for both width and height.
     */
    public final static int DEFAULT_IMAGE_WIDTH_HEIGHT = 300;

    /** 智真系统的mediasoup服务器地址开始**/
    public final static String MEDIASOUP_INNER_URL = "http://10.157.37.234:9001/";// 智真系统地址
    /**
     * Differs from the inner address only by port.
     */
    public final static String MEDIASOUP_INNER_URL1 = "http://10.157.37.234:9002/";// 智真系统地址
    public final static String MEDIASOUP_OUTER_URL = "http://203.0.113.30/";// 智真系统地址
    /** 智真系统的mediasoup服务器地址结束**/

    /** Home**/
    public final static String CHANGE_FRIEND_REMARK = "com.android.qq.changefriendremark";//改变好友备注
    public final static String ACTION_MSG_OPER = "com.android.qq.msgoper";
    public final static String SEARCH_FRIEND = "com.android.qq.searchfriend";//搜索好友
    public final static String ACTION_UPDATE_USER = "com.android.qq.userchange.update";//更新名称及头像
    /**
     * Keys are compared as whole strings, so this key and ACTION_MSG_OPER are distinct even though
     * one begins with the other.
     */
    public final static String ACTION_MSG_UNREAD = "com.android.qq.msgoper.unread";
    public final static String ACTION_RECALLMSG = "com.android.qq.recallMsg";//撤回消息

    /** ADDFRIEND**/
    public final static String ACTION_ADDFRIEND = "com.android.qq.addfriend";
    public final static String ACTION_ADDFRIEND_BYSUBSCRIBE = "com.android.qq.addfriend.subscribe";//扫码添加好友
    public final static String ACTION_ADDFRIEND_TIP = "com.android.qq.addfriend.tip";
    public final static String ACTION_USERCHANGE = "com.android.qq.userchange";//好友更新
    public final static String ACTION_USERINFO = "com.android.qq.userinfo";//查看好友详情


    /**MINE**/
    public final static String ACTION_PREVIEW_MM = "com.android.qq.preView";//查看个人信息
    public final static String ACTION_QR_PERMISSION = "com.android.qq.qrPermission";//名片权限

    /**UPDATE**/
    public final static String ACTION_RESTART_SERVICE = "com.android.qq.restart";//重启服务器
    public final static String ACTION_RESTART_SERVICE_SUCCESS = "com.android.qq.app.restart.success";//重启服务器成功
    /**ChatGroup**/
    public final static String ACTION_CHANGE_ALLOWS = "com.android.qq.changeallows";//修改群聊权限
    public final static String ACTION_CHATGROUPADDPEO = "com.android.qq.chatgroupaddpeo";//刷新聊天室数据
    public final static String ACTION_SELECTUSER_CHANGE = "com.android.qq.selectuserchange";//刷新聊天室数据

    public final static String ACTION_PROFILE_SEARCH_ALL_SELECT = "com.android.qq.profile.search.all.select";//全局搜索 选中的用户
    public final static String ACTION_PROFILE_SEARCH_ALL = "com.android.qq.profile.search.all";//全局搜索
    public final static String ACTION_PROFILE_SEARCH_ALL_SELECT_CHANGE = "com.android.qq.profile.search.all.select.change";//全局搜索 新群主

    public final static String ACTION_REFERSHVIEW = "com.android.qq.refershchatgrouppeo";//刷新当前的数据

    /** RN通信 **/
    public final static String ACTION_IS_LOGIN_SUCCESS = "com.android.qq.is_login_success";//RN登录是否成功


    /**安装应用**/
    public final static String ACTION_APP_INSTALL = "com.android.qq.app.install";//安装应用


    /**隐私政策**/
    public final static String ACTION_SHOW_PRIVACYDIALOG = "com.android.qq.showprivacydialog";

    /** 其他 **/
    public final static String XIAOHUISWICH = "com.android.qq.xiaohuiswich";//切换连接接口
    /**
     * Unlike the dotted keys above, these two use the constant's own name as their value, so they
     * must stay distinct from that set.
     */
    public final static String ACTION_UPDATE_NAME_BY_RELOGIN = "ACTION_UPDATE_NAME_BY_RELOGIN";// 重新登录后更新用户姓名
    public final static String ACTION_UPDATE_MSG_BY_RESEND = "ACTION_UPDATE_MSG_BY_RESEND";// 重发消息成功，表示验证成功，更改消息界面内容

    /**消息类型**/
    public final static String MSG_TYPE_TEXT = "msg_type_text";// 文本
    /**
     * Message-type tags are compared by exact string value, so each must differ from the others or
     * one type would be read as another.
     */
    public final static String MSG_TYPE_VOICE = "msg_type_voice";// 语音
    public final static String MSG_TYPE_FILE = "msg_type_file";// 文件
    public final static String MSG_TYPE_LOCATION = "msg_type_location";// 地址
    public final static String MSG_TYPE_SYSTEM = "msg_type_system";// 系统通知
    public final static String MSG_TYPE_ADD_FRIEND = "msg_type_add_friend";// 申请添加好友
    public final static String MSG_TYPE_GROUPCHAT = "msg_type_groupchat";// 群消息
    public final static String MSG_TYPE_ADD_FRIEND_SUCCESS = "msg_type_add_friend_success";// 添加好友成功
}
