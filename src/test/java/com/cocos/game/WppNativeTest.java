package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.cocos.lib.GlobalObject;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WppNativeTest {

    private ActivityController<AppActivity> controller;

    @Before
    public void drainLink() {
        WppNative.takePushLink();
    }

    @After
    public void clearFirebase() {
        FirebaseApp.clearInstancesForTest();
    }

    private AppActivity start(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppActivity.class);
        if (link != null) intent.putExtra("wpp_link", link);
        controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        return controller.get();
    }

    private static Intent linkIntent(String link) {
        return new Intent(RuntimeEnvironment.getApplication(), AppActivity.class).putExtra("wpp_link", link);
    }

    private static void sign(Signature... signatures) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (signatures.length == 0) {
            info.signingInfo = null;
            return;
        }
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(signatures);
    }

    private static Signature cert(String bytes) {
        return new Signature(bytes.getBytes(StandardCharsets.US_ASCII));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static WppPushService pushService() {
        return Robolectric.buildService(WppPushService.class).create().get();
    }

    @Test
    public void signatureSha256HashesTheSigningCertificate() {
        start(null);
        sign(cert("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", WppNative.signatureSha256());
    }

    @Test
    public void signatureSha256HashesFirstSignerOrGivesEmpty() {
        start(null);
        sign(cert("abc"), cert("other"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", WppNative.signatureSha256());
        sign();
        assertEquals("", WppNative.signatureSha256());
    }

    @Test
    public void pushInitCreatesChannelOnceAndIsUnavailableWithoutFirebase() {
        start(null);
        assertEquals("unavailable", WppNative.pushInit());
        NotificationChannel channel = notifications().getNotificationChannel(WppNative.CHANNEL_ID);
        assertEquals("消息通知", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals("带入审批、入会、充值到账、轮到行动等提醒", channel.getDescription());

        notifications().createNotificationChannel(
                new NotificationChannel(WppNative.CHANNEL_ID, "renamed", NotificationManager.IMPORTANCE_LOW));
        WppNative.pushInit();
        assertEquals("renamed", notifications().getNotificationChannel(WppNative.CHANNEL_ID).getName());
    }

    @Test
    public void pushInitWithFirebaseStartsTokenRequestAndKeepsCachedTokenOnFailure() {
        Activity activity = start(null);
        pushService().onNewToken("cached");
        FirebaseApp.initializeApp(activity, new FirebaseOptions.Builder()
                .setApplicationId("1:1234567890:android:0123456789abcdef")
                .setApiKey("AIzaSyA0123456789abcdefghijklmnopqrstuv")
                .setProjectId("wpp-test")
                .setGcmSenderId("1234567890")
                .build());
        ShadowLog.clear();

        assertEquals("ok", WppNative.pushInit());

        boolean logged = false;
        for (int i = 0; i < 200 && !logged; i++) {
            ShadowLooper.idleMainLooper();
            logged = ShadowLog.getLogsForTag("WppPush").stream().anyMatch(
                    l -> l.throwable != null && l.throwable.getMessage().contains("MISSING_INSTANCEID_SERVICE"));
            if (!logged) sleep();
        }
        assertTrue("token request failure logged", logged);
        assertEquals("cached", WppNative.pushToken());
    }

    @Test
    public void pushTokenGivesTheLatestTokenFromThePushService() {
        start(null);
        assertEquals("", WppNative.pushToken());
        WppPushService service = pushService();
        service.onNewToken("a");
        assertEquals("a", WppNative.pushToken());
        service.onNewToken("b");
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        assertEquals("b", WppNative.pushToken());
    }

    @Test
    public void pushPermissionFollowsRequestGrantAndSystemSwitch() {
        Activity activity = start(null);
        assertEquals("prompt", WppNative.pushPermission());

        WppNative.requestPushPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        assertEquals("denied", WppNative.pushPermission());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", WppNative.pushPermission());

        shadowOf(notifications()).setNotificationsEnabled(false);
        assertEquals("denied", WppNative.pushPermission());
    }

    @Test
    public void openPushSettingsStartsTheAppNotificationPage() {
        Activity activity = start(null);
        WppNative.openPushSettings();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals("com.cocos.game", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void pushLinkFromStartIsTakenOnce() {
        AppActivity activity = start("room/42");
        assertEquals("room/42", WppNative.takePushLink());
        assertEquals("", WppNative.takePushLink());
        assertFalse(activity.getIntent().hasExtra("wpp_link"));
    }

    @Test
    public void pushLinkFromNewIntentAndEmptyLinkKeepsPending() {
        start(null);
        controller.newIntent(linkIntent("room/7"));
        controller.newIntent(linkIntent(""));
        assertEquals("room/7", WppNative.takePushLink());
        assertEquals("", WppNative.takePushLink());
    }

    @Test
    @Config(qualifiers = "night")
    public void isDarkModeUnderNightQualifier() {
        start(null);
        assertEquals("1", WppNative.isDarkMode());
    }

    @Test
    public void isDarkModeOffByDefault() {
        start(null);
        assertEquals("0", WppNative.isDarkMode());
    }

    @Test
    public void packageNameIsTheManifestPackage() {
        start(null);
        assertEquals("com.cocos.game", WppNative.packageName());
    }

    @Test
    public void randomHexGivesTwoLowercaseHexCharsPerByte() {
        String a = WppNative.randomHex(16);
        assertTrue(a, a.matches("[0-9a-f]{32}"));
        assertNotEquals(a, WppNative.randomHex(16));
        assertEquals("", WppNative.randomHex(0));
    }

    @Test
    public void beforeTheEngineHandsOverAContext() {
        GlobalObject.init(null, null);
        assertEquals("unavailable", WppNative.pushInit());
        assertEquals("", WppNative.pushToken());
        assertEquals("denied", WppNative.pushPermission());
        assertEquals("0", WppNative.isDarkMode());
        assertEquals("", WppNative.packageName());
        assertEquals("", WppNative.signatureSha256());
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
