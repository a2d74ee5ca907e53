/*
 * Builds WeChat share messages of several kinds and funnels them through send. send stamps a
 * transaction id, applies the scene chosen by getScene and hands the request to the application's
 * WeChat API. Thumbnails are shrunk by createThumb, and web-page thumbnails are downloaded on a
 * new thread because the download blocks. SMS and PDF sharing skip WeChat and start system
 * activities instead.
 */
package com.miririx.baodai.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.miririx.baodai.BDApplication;
import com.miririx.commonlib.callback.HttpManager;
import com.miririx.commonlib.util.LogUtils;
import com.miririx.commonlib.util.ToastUtils2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 分享：微信（文字、图片、网页、小程序）、短信、文件
 * <p>
 * 页面传的 type："1" 分享到朋友圈，其他值分享给微信好友（与微信 SDK 的场景值 0/1 对应）
 */
public class ShareHelper {

    /**
     * 小程序原始ID
     */
    private static final String MINI_PROGRAM_USER_NAME = "YOUR_MINI_PROGRAM_ID";
    /**
     * Authority passed to FileProvider; getUriForFile fails unless a provider with this authority
     * is declared.
     */
    private static final String FILE_PROVIDER = "com.miririx.baodai.fileprovider";
    /**
     * 缩略图边长
     */
    private static final int THUMB_SIZE = 150;

    /**
     * 分享文字
     */
    public static void shareText(String text, String type) {
        // The same text doubles as the description.
        WXMediaMessage msg = new WXMediaMessage(new WXTextObject(text));
        msg.description = text;
        send(msg, "text", getScene(type));
    }

    /**
     * 分享图片
     *
     * @param img Base64 图片
     */
    public static void sharePicture(Activity activity, String img, String type) {
        // Null here covers empty input, malformed Base64 and bytes that are not an image; the user
        // sees a toast and nothing is sent.
        Bitmap bitmap = BitmapUtil.base64ToBitmap(img);
        if (bitmap == null) {
            ToastUtils2.show("图片有误，分享失败");
            return;
        }
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
        // The full bitmap goes into the image object, and the thumbnail is a scaled copy.
        msg.setThumbImage(createThumb(bitmap));
        send(msg, "img", getScene(type));
    }

    /**
     * 分享网页，缩略图从 imgUrl 下载（子线程），下载失败时不带缩略图
     */
    public static void shareWebPage(final String title, final String description, final String imgUrl, final String linkUrl, final String type) {
        // A new raw thread per call, so for web pages only, send runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = linkUrl;
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = title;
                msg.description = description;
                // A null thumbnail still sends the card, just without an image.
                Bitmap thumb = downloadBitmap(imgUrl);
                if (thumb != null) {
                    msg.setThumbImage(createThumb(thumb));
                }
                send(msg, "webpage", getScene(type));
            }
        }).start();
    }

    /**
     * 分享小程序（只能分享给好友）
     *
     * @param qrCode Base64 图片（已去掉 data URL 前缀），作小程序卡片的图片，可为空（为空时用应用图标）
     */
    public static void shareMiniProgram(String title, String description, String webpageUrl, String path, String qrCode) {
        WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        miniProgram.webpageUrl = webpageUrl;
        miniProgram.userName = MINI_PROGRAM_USER_NAME;
        miniProgram.path = path;
        miniProgram.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
        WXMediaMessage msg = new WXMediaMessage(miniProgram);
        msg.title = title;
        msg.description = description;
        // The decoded qrCode is set without going through createThumb, so its size is not capped;
        // only the app-icon fallback is scaled to 150 pixels.
        Bitmap bitmap = BitmapUtil.base64ToBitmap(qrCode);
        // 微信要求小程序卡片带缩略图：没有 qrCode 时用应用图标
        msg.setThumbImage(bitmap != null ? bitmap : createThumb(ImageUtils.drawable2Bitmap(AppUtils.getAppIcon())));
        // The scene is fixed to a chat session, which is why this method takes no type.
        send(msg, "miniProgram", SendMessageToWX.Req.WXSceneSession);
    }

    /**
     * 发短信
     */
    public static void shareSms(Activity activity, String mobile, String text) {
        // The "smsto:" URI fills in the recipient, and sms_body pre-fills the message text.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobile));
        intent.putExtra("sms_body", text);
        activity.startActivity(intent);
    }

    /**
     * 用系统分享发送 PDF 文件
     */
    public static void sharePdf(Activity activity, String path) {
        File file = new File(path);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, FILE_PROVIDER, file);
        } else {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "分享文件"));
    }

    private static int getScene(String type) {
        // "1" goes to the timeline; null, "0" or any other value goes to a chat session.
        return "1".equals(type) ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
    }

    private static void send(WXMediaMessage msg, String kind, int scene) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is the kind followed by the current time in milliseconds.
        req.transaction = kind + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        // The boolean only says whether the request was handed to WeChat; it is logged and not
        // returned to callers.
        boolean sent = BDApplication.getInstance().getWxApi().sendReq(req);
        LogUtils.debug("ShareHelper", "微信分享 " + kind + " scene=" + scene + " sent=" + sent);
    }

    private static Bitmap createThumb(Bitmap bitmap) {
        // The long side is capped at 150 without upscaling: 600x400 gives scale 0.25 and 150x100,
        // while 100x80 keeps scale 1 and its size.
        float scale = Math.min(1f, THUMB_SIZE / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static Bitmap downloadBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Synchronous fetch. An empty URL, a non-2xx status, a missing body, any exception or
        // undecodable bytes all give null.
        try (Response response = HttpManager.getClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            byte[] data = response.body().bytes();
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
