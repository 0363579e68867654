/*
 * Builds one ready-to-run network call per server operation. Each public method fills a WebRequest
 * with named parameters, then newWebRunnable pairs it with a relative endpoint, the caller's
 * Script and the JSON key under which results sit. The static BASE_URL is shared by every method:
 * WebService sets it in onBind, and getHTTP overwrites it, so anything built afterwards uses the
 * new value. The returned Runnable does its request when run, on whatever thread the caller
 * chooses, and its results reach the Script through the one WebHandler this binder owns.
 * guangGaoRequest and upLoadHead are different: they do their work synchronously on the calling
 * thread.
 */
package com.ralrelix.octopus.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Binder;

import com.ralrelix.octopus.listener.ArrayScript;
import com.ralrelix.octopus.listener.ObjectScript;
import com.ralrelix.octopus.listener.PageScript;
import com.ralrelix.octopus.listener.Script;
import com.ralrelix.octopus2.R;
import com.ralrelix.pdm.PDM;
import com.ralrelix.pdm.net.WebRequest;
import com.ralrelix.pdm.util.Util;

import org.json.JSONObject;

public class WebBinder extends Binder {
    /**
     * Prefix for every endpoint path. The request builders read it at call time, and each runnable
     * copies it when created, so a change affects only runnables built after it.
     */
    public static String BASE_URL;
    /**
     * Created together with the binder, so it posts to the looper of the thread that constructs
     * the binder; every runnable from this binder shares it.
     */
    private WebHandler handler = new WebHandler();

    /**
     * Copies BASE_URL now, not when run, and later appends url to it, so getContentList requests
     * BASE_URL + "label.do?method=myChannelBriefListV2". key tells the handler where the result
     * array sits inside the response.
     */
    protected WebRunnable newWebRunnable(WebRequest request, String url, Script script, String key) {
        WebRunnable runnable = new WebRunnable(BASE_URL, request, handler);
        runnable.setScript(script);
        runnable.setUrl(url);
        runnable.setKey(key);
        return runnable;
    }

    /**
     * Same as the four-argument form, but isSpecial routes the response through the special
     * dispatch, which for a PageScript also delivers the response's special object as an extra
     * item.
     */
    protected WebRunnable newWebRunnable(WebRequest request, String url, Script script, String key, boolean isSpecial) {
        WebRunnable runnable = new WebRunnable(BASE_URL, request, handler, isSpecial);
        runnable.setScript(script);
        runnable.setUrl(url);
        runnable.setKey(key);
        return runnable;
    }

    /**
     * 获取http地址
     */
    public Runnable getHTTP(Script listener) {
        // Replaces the shared base for every call built later; because the path passed below is
        // empty, this runnable requests exactly this address.
        BASE_URL = "https://api.example/json/server_config.json";
        WebRequest request = new WebRequest("");
        return newWebRunnable(request, "", listener, "");
    }

    /**
     * 首页
     */
    public Runnable getContentList(String uid, String tags, int current, int pagesize, PageScript pagelistner, String channel_brief_info_date, Resources res) {
        WebRequest request = WebRequest.getInstance(BASE_URL);
        request.setParameter("uid", uid);
        // A tag list equal to the app name plus a trailing comma is swapped for the fixed
        // subscription tag before encoding; any other list is encoded as given. tags and res must
        // be non-null, since equals and getString are called on them.
        request.setParameter("tags", Util.encode(tags.equals(res.getString(R.string.app_name) + ",") ? "我的订阅," : tags));
        request.setParameter("current", current);
        request.setParameter("pagesize", pagesize);
        // The date cursor is sent only for later pages: current 1 or a null date both send an
        // empty string, so current 3 with a stored date sends that date, while current 1 with the
        // same date sends "".
        request.setParameter("last_channel_brief_info_date", channel_brief_info_date == null || current == 1 ? "" : channel_brief_info_date);
        // Because the key is not "data", the items are read from data.channel_brief_infos in the
        // response.
        return newWebRunnable(request, "label.do?method=myChannelBriefListV2", pagelistner, "channel_brief_infos");
    }

    /**
     * 首页（特殊时代--载入第一页时使用）
     */
    public Runnable getSpecialContentList(String uid, String tags, int current, int pagesize, PageScript pagelistner, String channel_brief_info_date, Resources res) {
        WebRequest request = WebRequest.getInstance(BASE_URL);
        request.setParameter("uid", uid);
        request.setParameter("tags", Util.encode(tags.equals(res.getString(R.string.app_name) + ",") ? "我的订阅," : tags));
        // The first page is always requested; the current and channel_brief_info_date arguments
        // are never read by this method.
        request.setParameter("current", 1);
        request.setParameter("pagesize", pagesize);
        request.setParameter("last_channel_brief_info_date", "");
        // The true flag makes WebRunnable use the special dispatch, so the page listener receives
        // the response's special object before the list items.
        return newWebRunnable(request, "label.do?method=myChannelBriefListV2", pagelistner, "channel_brief_infos", true);
    }

    /**
     * 订阅
     */
    public Runnable takeTag(String uid, String tags, int type, Script script) {
        WebRequest request = WebRequest.getInstance(BASE_URL);
        request.setParameter("uid", uid);
        request.setParameter("type", type);
        request.setParameter("tags", Util.encode(tags));
        return newWebRunnable(request, "user.do?method=userSubscription", script, "data");
    }

    /**
     * 广告
     */
    public void guangGaoRequest(Context context, String uid) {
        // The address comes from a string resource rather than BASE_URL, and nothing is sent
        // through the handler.
        WebRequest request = WebRequest.getInstance(context.getResources().getString(R.string.ggUrl));
        request.setParameter("appid", "YOUR_AD_APP_ID");
        request.setParameter("uid", uid);
        request.setParameter("platforms", 100);
        // The request is resolved here, on the calling thread, into a URL string, which is then
        // opened with an ACTION_VIEW intent.
        String ggUrl = request.guangGaoRequest();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ggUrl));
        context.startActivity(intent);
    }

    /**
     * 获取我的订阅列表
     */
    public Runnable getMyTags(String uid, ArrayScript listner) {
        WebRequest request = WebRequest.getInstance(BASE_URL);
        request.setParameter("uid", uid);
        // With key "data", the ArrayScript receives each element of the top-level data array.
        return newWebRunnable(request, "user.do?method=getUsetTags", listner, "data");
    }

    /**
     * 获取推荐订阅列表
     */
    public Runnable getCommandTags(String uid, ArrayScript listner) {
        WebRequest request = WebRequest.getInstance(BASE_URL);
        request.setParameter("uid", uid);
        return newWebRunnable(request, "label.do?method=recommendChannel", listner, "data");
    }

    /**
     * 获取文章正文
     */
    public Runnable getContent(String uid, String channel_id, String catecode, String tag, ObjectScript listner) {
        WebRequest request = WebRequest.getInstance(BASE_URL);
        request.setParameter("uid", uid);
        request.setParameter("tags", Util.encode(tag));
        request.setParameter("channel_brief_info_id", channel_id);
        request.setParameter("channel_brief_info_date", catecode);
        // catecode is sent under the name channel_brief_info_date. An ObjectScript gets the whole
        // data object, so the key only matters for page and array listeners.
        return newWebRunnable(request, "info.do?method=getBriefInfo", listner, "data");
    }

    /**
     * 推荐订阅
     */
    public Runnable getReCommentStar(String uid, String tags, ObjectScript listner) {
        WebRequest request = WebRequest.getInstance(BASE_URL);
        request.setParameter("tags", Util.encode(tags));
        request.setParameter("uid", uid);
        // Each *_c_p pair is sent as a fixed string.
        request.setParameter("star_c_p", "1,6");
        request.setParameter("them_c_p", "1,3");
        request.setParameter("topic_c_p", "1,6");
        return newWebRunnable(request, "label.do?method=recommendSubscription", listner, "data");
    }

    /**
     * 登录
     */
    public Runnable login(String email, String password, String name, int type, Script listner) {
        WebRequest request = WebRequest.getInstance(BASE_URL);
        // Only the display name is encoded; email and password are sent as given.
        request.setParameter("name", Util.encode(name));
        request.setParameter("email", email);
        request.setParameter("password", password);
        request.setParameter("type", type);
        return newWebRunnable(request, "user.do?method=login", listner, "data");
    }

    /**
     * 第三方登录
     */
    public Runnable loginThird(String uuid, String name, int bindType, String avatar_url, Script listner) {
        WebRequest request = WebRequest.getInstance(BASE_URL);
        request.setParameter("uuid", uuid);
        request.setParameter("name", Util.encode(name));
        request.setParameter("bind_type", bindType);
        request.setParameter("avatar_url", avatar_url);
        return newWebRunnable(request, "user.do?method=bindLogin", listner, "data");
    }

    /**
     * 获取评论列表
     */
    public Runnable getComment(String uid, String channel_brief_info_id, String channel_brief_info_date, int current, int pagesize, PageScript listner) {
        WebRequest request = WebRequest.getInstance(BASE_URL);
        request.setParameter("uid", uid);
        // The article id is encoded here, while getChildCom and deleteCom send it unencoded.
        request.setParameter("channel_brief_info_id", Util.encode(channel_brief_info_id));
        request.setParameter("channel_brief_info_date", channel_brief_info_date);
        request.setParameter("current", current);
        request.setParameter("pagesize", pagesize);
        // Key "data" means the page items are the top-level data array, not a field inside it.
        return newWebRunnable(request, "comment.do?method=getCommnetList", listner, "data");
    }

    /**
     * 回复
     */
    public Runnable reply(String uid, String decom_id, String channel_brief_info_date, String channel_brief_info_id, String comment_content, String byuid, Script listner) {
        WebRequest request = WebRequest.getInstance(BASE_URL);
        request.setParameter("uid", uid);
        request.setParameter("decomment_id", decom_id);
        request.setParameter("channel_brief_info_date", channel_brief_info_date);
        request.setParameter("channel_brief_info_id", Util.encode(channel_brief_info_id));
        // Both the article id and the comment text are encoded, and decom_id is sent under the
        // name decomment_id.
        request.setParameter("comment_content", Util.encode(comment_content));
        request.setParameter("byuid", byuid);
        return newWebRunnable(request, "comment.do?method=setComment", listner, "data");
    }

    /**
     * 赞
     */
    public Runnable zan(String uid, String decomment_id, String channel_brief_info_date, String channel_brief_info_id, String comment_id, String byuid, int type, String propstampid, Script listner) {
        WebRequest request = WebRequest.getInstance(BASE_URL);
        request.setParameter("uid", uid);
        request.setParameter("decomment_id", decomment_id);
        request.setParameter("channel_brief_info_date", channel_brief_info_date);
        request.setParameter("channel_brief_info_id", channel_brief_info_id);
        request.setParameter("comment_id", comment_id);
        request.setParameter("byuid", byuid);
        // type is sent as dctype; none of these values is encoded.
        request.setParameter("dctype", type);
        request.setParameter("propstampid", propstampid);
        return newWebRunnable(request, "user.do?method=propStamp", listner, "data");
    }

    /**
     * 收藏
     */
    public Runnable collect(String uid, String tag, String channel_brief_info_id, int type, Script listner) {
        WebRequest request = WebRequest.getInstance(BASE_URL);
        request.setParameter("uid", uid);
        // The tag is sent under the singular name tag, unlike the tags used by most other calls.
        request.setParameter("tag", Util.encode(tag));
        request.setParameter("channel_brief_info_id", channel_brief_info_id);
        request.setParameter("type", type);
        return newWebRunnable(request, "user.do?method=setCollectInfo", listner, "data");
    }

    /**
     * 获取收藏列表
     */
    public Runnable getCollectList(String uid, int current, int pagesize, PageScript listner) {
        WebRequest request = WebRequest.getInstance(BASE_URL);
        request.setParameter("uid", uid);
        request.setParameter("current", current);
        request.setParameter("pagesize", pagesize);
        return newWebRunnable(request, "user.do?method=getCollectList", listner, "data");
    }

    /**
     * 我的订阅
     */
    public Runnable coreList(String uid, int current, int pagesize, String tag, PageScript listner) {
        WebRequest request = WebRequest.getInstance(BASE_URL);
        request.setParameter("uid", uid);
        request.setParameter("current", current);
        request.setParameter("pagesize", pagesize);
        // A null tag leaves the parameter out entirely instead of sending an empty value.
        if (tag != null) request.setParameter("tag", Util.encode(tag));
        return newWebRunnable(request, "label.do?method=subscription", listner, "data");
    }

    /**
     * 我的评论
     */
    public Runnable getMyCom(String uid, int current, int pagesize, PageScript listner) {
        WebRequest request = WebRequest.getInstance(BASE_URL);
        request.setParameter("uid", uid);
        request.setParameter("current", current);
        request.setParameter("pagesize", pagesize);
        return newWebRunnable(request, "comment.do?method=getMyCommentList", listner, "data");
    }

    /**
     * 我收获的赞
     */
    public Runnable getMyZan(String uid, int current, int pagesize, PageScript listner) {
        WebRequest request = WebRequest.getInstance(BASE_URL);
        request.setParameter("uid", uid);
        request.setParameter("current", current);
        request.setParameter("pagesize", pagesize);
        return newWebRunnable(request, "user.do?method=getMyPropStamp", listner, "data");
    }

    /**
     * 获取推送消息列表
     */
    public Runnable getMsg(String uid, int current, int pagesize, PageScript listner) {
        WebRequest request = WebRequest.getInstance(BASE_URL);
        request.setParameter("uid", uid);
        // Type 1 with an empty message_id lists messages; deleteMsg calls the same endpoint with
        // type 2.
        request.setParameter("type", 1);
        request.setParameter("message_id", "");
        request.setParameter("current", current);
        request.setParameter("pagesize", pagesize);
        return newWebRunnable(request, "user.do?method=message", listner, "data");
    }

    /**
     * 讲已接收的消息删除
     */
    public Runnable deleteMsg(String uid, String mesid, Script listner) {
        WebRequest request = new WebRequest(BASE_URL);
        request.setParameter("uid", uid);
        // Type 2 with a message id on the same endpoint as getMsg; paging is pinned to page 1,
        // size 1.
        request.setParameter("type", 2);
        request.setParameter("message_id", mesid);
        request.setParameter("current", 1);
        request.setParameter("pagesize", 1);
        return newWebRunnable(request, "user.do?method=message", listner, "data");
    }

    /**
     * 修改头像
     */
    public JSONObject upLoadHead(Context context, String fileName, String uid, String password) {
        // Keeps the text after the last slash, so "/sdcard/a/b.jpg" gives "b.jpg". With no slash,
        // lastIndexOf returns -1, the start becomes 0, and the whole name is kept.
        String path = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
        WebRequest request = WebRequest.getInstance(BASE_URL);
        request.setParameter("uid", uid);
        request.setParameter("password", password);
        request.setParameter("fieldname", "pic");
        request.setParameter("path", path);
        // Uploads on the calling thread to the full URL built here, without a WebRunnable or the
        // handler. The result is the parsed JSON, or null when the upload returns null.
        String str = request.upLoadImg(context, BASE_URL + "user.do?method=upload", fileName, path);
        if (str == null)
            return null;
        else
            return Util.newJsonObject(str);
    }

    /**
     * 意见反馈
     */
    public Runnable sendfk(String uid, String contact, String content, Script listner) {
        WebRequest request = WebRequest.getInstance(BASE_URL);
        request.setParameter("uid", uid);
        // Only content is encoded; contact is sent as given.
        request.setParameter("content", Util.encode(content));
        request.setParameter("contact", contact);
        return newWebRunnable(request, "user.do?method=feedback", listner, "data");
    }

    /**
     * 检查版本
     */
    public Runnable version(Context context, Script listner) {
        WebRequest request = WebRequest.getInstance(BASE_URL);
        // Set before the lookup so it remains the default if the package lookup throws; a
        // successful lookup replaces it with the manifest meta-data value. This happens when the
        // runnable is built, not when it runs.
        PDM.CHANNEL = "umeng";
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            PDM.CHANNEL = info.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // platforms comes from a string resource here, while guangGaoRequest sends a fixed number.
        request.setParameter("platforms", context.getResources().getString(R.string.os_type));
        return newWebRunnable(request, "user.do?method=getVersion", listner, "data");
    }

    /**
     * 删除评论
     */
    public Runnable deleteCom(String uid, String comment_id, String decomment_id, String byuid, String channel_brief_info_date, String channel_brief_info_id, Script listner) {
        WebRequest request = WebRequest.getInstance(BASE_URL);
        request.setParameter("uid", uid);
        request.setParameter("comment_id", comment_id);
        request.setParameter("channel_brief_info_date", channel_brief_info_date);
        request.setParameter("channel_brief_info_id", channel_brief_info_id);
        request.setParameter("decomment_id", decomment_id);
        request.setParameter("byuid", byuid);
        return newWebRunnable(request, "comment.do?method=removeComment", listner, "data");
    }

    /**
     * 获取评论回复列表
     */
    public Runnable getChildCom(String uid, String channel_brief_info_id, String channel_brief_info_date, String decomment_id, int current, int pagesize, PageScript listner) {
        WebRequest request = WebRequest.getInstance(BASE_URL);
        request.setParameter("uid", uid);
        request.setParameter("channel_brief_info_id", channel_brief_info_id);
        request.setParameter("channel_brief_info_date", channel_brief_info_date);
        request.setParameter("decomment_id", decomment_id);
        request.setParameter("current", current);
        request.setParameter("pagesize", pagesize);
        // Replies are read from data.children_comments, whereas getComment reads the top-level
        // data array.
        return newWebRunnable(request, "comment.do?method=getChildrenCommnetList", listner, "children_comments");
    }

    /*
     * 获取系统配置信息
     */
    public Runnable getSystemConfigInfo(ArrayScript listner){
    	WebRequest request = WebRequest.getInstance(BASE_URL);
    	request.setParameter("appname", "optcus_app");
    	request.setParameter("appkey", "YOUR_APP_KEY");
    	// The ArrayScript receives the elements of data.config.
    	return newWebRunnable(request, "sys.do?method=getSystemConfigInfo", listner, "config");
    }
}
