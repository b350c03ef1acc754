/*
 * Central constants: server base addresses, endpoint paths, request and result codes, broadcast
 * action strings, SharedPreferences keys and push configuration. Endpoint paths have no leading
 * slash and the production base ends in one. Appending a path to BASE_URL therefore gives a single
 * separator: the login path becomes the base followed by user/login. New paths should keep that
 * form.
 */
package com.quavoto.douservice;

public class Constant {

    /**
     * 项目正式地址
     */
    public static final String BASE_URL = "https://api.douservice.example/doukefu/";

    /**
     * 测试地址
     */
    public static final String BASE_URL_TEST = "http://api.test.example/";

    /**
     * 获取闪屏广告
     */
    public static final String URL_API_SPLASH_AD = "api/ad";


    // ------------------------------公共------------------------------
    /**
     * 获取服务器版本
     */
    public static final String URL_v1_CHECK_VERSION = "api/version";

    /**
     * 发送验证码
     */
    public static final String URL_COMMON_GET_CODE = "sms/sendcode";

    /**
     * 注册
     */
    public static final String URL_COMMON_REGISTER = "user/signup";

    /**
     * 登录
     */
    public static final String URL_COMMON_LOGIN = "user/login";

    /**
     * 修改密码
     */
    public static final String URL_COMMON_MODIFY_PASSWORD = "user/updatepassword";

    /**
     * 修改用户信息
     */
    public static final String URL_v1_UPDATE_USER_INFO = "user/updateinfo";

    /**
     * 获取用户信息
     */
    public static final String URL_v1_USER_DETAIL = "user/info";

    // ------------------------------列表（文章、视频等）------------------------------

    /**
     * 获取文章、视频分类
     */
    public static final String URL_API_TYPE_LIST = "api/typelist";

    /**
     * 获取文章、视频列表
     */
    public static final String URL_API_LIST = "api/list";

    /**
     * 获取文章、视频数据
     */
    public static final String URL_API_CONTENT = "api/content";

    /**
     * 添加浏览记录
     */
    public static final String URL_API_CONTENT_LOG = "common/log";

    // ------------------------------评论------------------------------

    /**
     * 添加评论
     */
    public static final String URL_v1_COMMENT = "comment/add";

    /**
     * 获取评论列表
     */
    public static final String URL_v1_COMMENT_LIST = "comment/list";

    // ------------------------------聊天------------------------------

    /**
     * 获取聊天频道列表
     */
    public static final String URL_API_CHANNEL_LIST = "talking/channels";

    /**
     * 发送消息
     */
    public static final String URL_API_SEND_MESSAGE = "talking/send";

    /**
     * 获取消息列表
     */
    public static final String URL_API_MESSAGE_LIST = "talking/list";


    /**
     * 删除指定ID的记录
     */
    public static final String URL_API_MESSAGE_DELETE = "talking/delete";

    /**
     * 获取最新未读数量
     */
    public static final String URL_API_MESSAGE_UNREAD = "talking/unread";

    /**
     * 提交意见
     */
    public static final String URL_v1_FEED_BACK = "common/feedback";


    /**
     * Store detail-page address for this app's own package, with the package name fixed in the
     * query string. It has to change together with APPLICATION_ID if the package name changes.
     */
    public static final String YYB_SEARCH_URL = "http://android.myapp.com/myapp/detail.htm?apkName=com.quavoto.douservice";

    // 用户协议
    public static final String USER_PROTOCOL_URL = "agreement.html";

    /**
     * The result codes 100 and 101 differ so a caller can tell a login return from a register
     * return. Keep them different from each other and from REQUEST_IMAGE.
     */
    public static final int RESULT_CODE_LOGIN = 100;
    public static final int RESULT_CODE_REGISTER = 101;

    public static final int REQUEST_IMAGE = 1009;

    /**
     * Broadcast action names. This one is just its own bare name, while the next is prefixed with
     * the package, so senders and receivers must use these constants rather than retype either
     * string.
     */
    public static final String Intent_Broadcast_Read_Status = "Intent_Broadcast_Read_Status";
    public static final String Intent_Broadcast_Load_Unread_Count = "com.quavoto.douservice.Intent_Broadcast_Load_Unread_Count";

    /**
     * 存储SharedPreferences
     */
    public static final String SP_MESSAGE_NOTIFY = "sp_message_notify";
    /**
     * Key names for SharedPreferences entries. Renaming either one leaves values saved under the
     * old key unreachable.
     */
    public static final String SP_USER_INFO = "sp_user_info";

    /**************************************小米push参数**************************************/

    public static final String MI_APP_ID = "YOUR_MI_APP_ID";
    public static final String MI_APP_KEY = "YOUR_MI_APP_KEY";
}
