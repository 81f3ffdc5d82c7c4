/*
 * Bridges Cocos script calls to Android: push notification setup and status, dark mode and package
 * name, random hex strings and the signing certificate's SHA-256. Most public methods fetch the
 * Context or Activity from GlobalObject. When it is null they return "", "0", "denied" or
 * "unavailable", or simply return. Push state sits in one private preferences file: pushInit and
 * WppPushService store the FCM token there for pushToken, and requestPushPermission sets the
 * "asked" flag that pushPermission reads. A link from a notification Intent waits in pendingLink
 * until takePushLink hands it out once.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.cocos.lib.GlobalObject;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Cocos 调用的系统能力桥接。
 *
 * 本类的 public 静态方法：
 *   签名校验 → signatureSha256
 *   推送通道 → pushInit / pushToken / pushPermission / requestPushPermission / openPushSettings / takePushLink
 *   应用信息 → isDarkMode / packageName
 *   随机串   → randomHex
 */
public class WppNative {

    // ---------------------------------------------------------------- push

    static final String CHANNEL_ID = "wpp_push";
    private static final String TAG = "WppPush";
    /**
     * Name of the private preferences file that holds both the "token" string and the "asked"
     * flag.
     */
    private static final String PREFS = "wpp_push";
    private static final int PERMISSION_REQUEST = 7301;

    /** 推送点击带入的跳转码，取一次清空一次。 */
    private static volatile String pendingLink = "";

    /** 采集推送点击带入的跳转码。 */
    static void captureIntent(Intent intent) {
        // A null Intent, or one without a non-empty "wpp_link" extra, leaves pendingLink
        // unchanged, so a link not yet taken is kept.
        if (intent == null) return;
        String link = intent.getStringExtra("wpp_link");
        if (link != null && !link.isEmpty()) {
            pendingLink = link;
            // Removing the extra means a second pass over the same Intent finds nothing, so a link
            // already taken is not stored again.
            intent.removeExtra("wpp_link");
        }
    }

    /** 确保通知通道存在（Android 8+ 必须；低版本为 no-op）。 */
    static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is only created when it is missing, so calling this on every pushInit is
        // harmless.
        if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = ChannelFactory.create(CHANNEL_ID, "消息通知", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("带入审批、入会、充值到账、轮到行动等提醒");
        nm.createNotificationChannel(channel);
    }

    /** 初始化 FCM 并异步取回 token。项目没配 FCM 时返回 "unavailable"，不抛异常。 */
    public static String pushInit() {
        Context ctx = GlobalObject.getContext();
        if (ctx == null) return "unavailable";
        ensureChannel(ctx);
        // With no FirebaseApp initialized, the method returns before FirebaseMessaging is touched.
        if (FirebaseApp.getApps(ctx).isEmpty()) return "unavailable";
        try {
            // The token arrives later on this listener and is only persisted via saveToken, so
            // until then pushToken returns the token cached from an earlier run, or "".
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    saveToken(ctx, task.getResult());
                } else {
                    Log.w(TAG, "获取 FCM 令牌失败", task.getException());
                }
            });
            return "ok";
        } catch (Exception e) {
            Log.w(TAG, "FCM 初始化失败", e);
            return "unavailable";
        }
    }

    /** 静默查询通知权限：granted / denied / prompt。 */
    public static String pushPermission() {
        Context ctx = GlobalObject.getContext();
        if (ctx == null) return "denied";
        int sdk = Build.VERSION.SDK_INT;
        // Example on Android 13 with the permission not granted: before requestPushPermission has
        // run, "asked" is false and the result is "prompt". After it has run, the result is
        // "denied" for as long as the permission stays ungranted.
        if (sdk >= Build.VERSION_CODES.TIRAMISU) {
            if (ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                SharedPreferences p = prefs(ctx);
                return p.getBoolean("asked", false) ? "denied" : "prompt";
            }
        }
        // Even with the runtime permission, the user can switch notifications off in settings.
        // areNotificationsEnabled detects that from API 24, and below API 24 the answer is always
        // "granted".
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        return (sdk >= Build.VERSION_CODES.N && nm != null && !nm.areNotificationsEnabled())
                ? "denied" : "granted";
    }

    /** 当前缓存的 FCM token，没有就给空串。 */
    public static String pushToken() {
        Context ctx = GlobalObject.getContext();
        return ctx == null ? "" : prefs(ctx).getString("token", "");
    }

    /** Android 13+ 的系统权限弹窗。 */
    public static void requestPushPermission() {
        Activity act = GlobalObject.getActivity();
        if (act == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        // The flag is written before the dialog appears, so pushPermission moves from "prompt" to
        // "denied" even if the dialog is dismissed.
        prefs(act).edit().putBoolean("asked", true).apply();
        // requestPermissions must run on the UI thread, and its result is not read here, so
        // callers learn the outcome by calling pushPermission again.
        act.runOnUiThread(() -> act.requestPermissions(
                new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST));
    }

    /** 跳系统通知设置页。 */
    public static void openPushSettings() {
        Activity act = GlobalObject.getActivity();
        if (act == null) return;
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, act.getPackageName())
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + act.getPackageName()));
        act.runOnUiThread(() -> {
            try {
                act.startActivity(intent);
            } catch (Exception e) {
                Log.w(TAG, "打开通知设置失败", e);
            }
        });
    }

    /** 取一次跳转码，按"拿一次就清空"语义。 */
    public static String takePushLink() {
        // Example: after a notification carried "abc", the first call returns "abc" and later
        // calls return "" until another link is captured.
        String link = pendingLink;
        pendingLink = "";
        return link;
    }

    /**
     * Package-private so WppPushService writes refreshed tokens under the same key that pushToken
     * reads.
     */
    static void saveToken(Context ctx, String token) {
        prefs(ctx).edit().putString("token", token).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---------------------------------------------------------------- app

    /** 设备是否处于深色模式：返回 "1"/"0"。 */
    public static String isDarkMode() {
        try {
            Context ctx = GlobalObject.getContext();
            if (ctx == null) return "0";
            // Masking keeps only the night bits of uiMode, so both UI_MODE_NIGHT_NO and
            // UI_MODE_NIGHT_UNDEFINED give "0".
            int mode = ctx.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
            return mode == Configuration.UI_MODE_NIGHT_YES ? "1" : "0";
        } catch (Throwable t) {
            return "0";
        }
    }

    /** 应用包名。 */
    public static String packageName() {
        Context ctx = GlobalObject.getContext();
        return ctx == null ? "" : ctx.getPackageName();
    }

    // ---------------------------------------------------------------- misc

    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private static final SecureRandom RNG = new SecureRandom();

    /** 返回 byteLen 个随机字节的十六进制串。 */
    public static String randomHex(int byteLen) {
        // A byteLen of 0 gives "", and a negative byteLen throws NegativeArraySizeException.
        byte[] buf = new byte[byteLen];
        RNG.nextBytes(buf);
        char[] out = new char[byteLen * 2];
        for (int i = 0; i < byteLen; i++) {
            // Masking with 0xFF turns the signed byte into 0..255 before it is split into high and
            // low nibbles. Example: byte -1 gives v=255 and nibbles 15 and 15, so "ff"; byte 0x3A
            // gives v=58 and nibbles 3 and 10, so "3a".
            int v = buf[i] & 0xFF;
            out[i * 2] = HEX[v >>> 4];
            out[i * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(out);
    }

    // ---------------------------------------------------------------- signature

    /**
     * 当前安装包签名证书的 SHA-256，小写 hex；读取失败时返回空串。
     */
    public static String signatureSha256() {
        try {
            Context ctx = GlobalObject.getContext();
            if (ctx == null) return "";
            PackageManager pm = ctx.getPackageManager();
            String pkg = ctx.getPackageName();
            byte[] certBytes = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo si = info.signingInfo;
                if (si == null) return "";
                // With several signers, the current APK signers are used; otherwise the
                // certificate history is used. In both cases only the first entry is hashed.
                Signature[] sigs = si.hasMultipleSigners()
                        ? si.getApkContentsSigners()
                        : si.getSigningCertificateHistory();
                if (sigs == null || sigs.length == 0) return "";
                certBytes = sigs[0].toByteArray();
            } else {
                PackageInfo info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                Signature[] sigs = info.signatures;
                if (sigs == null || sigs.length == 0) return "";
                certBytes = sigs[0].toByteArray();
            }
            // A SHA-256 digest is 32 bytes, so the result is 64 lowercase hex characters, built
            // with the same HEX nibble mapping as randomHex.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(certBytes);
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                int v = digest[i] & 0xFF;
                out[i * 2] = HEX[v >>> 4];
                out[i * 2 + 1] = HEX[v & 0x0F];
            }
            return new String(out);
        } catch (Exception e) {
            // Any exception, such as the package lookup failing, yields "" after logging under a
            // separate tag from the push methods.
            Log.w("WppIntegrity", "读取签名失败", e);
            return "";
        }
    }
}
