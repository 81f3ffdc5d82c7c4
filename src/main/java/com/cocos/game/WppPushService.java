/*
 * Each token passed to onNewToken goes through WppNative.saveToken into the preferences entry that
 * pushToken reads, alongside the token pushInit fetches.
 */
package com.cocos.game;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * FCM 事件接收器。Token 刷新时落地缓存，收到的消息不做处理。
 */
public class WppPushService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        WppNative.saveToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
    }
}
