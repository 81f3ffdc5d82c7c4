package com.cocos.game;

import android.app.NotificationChannel;

/** 按参数创建通知通道（Android 8+）。 */
final class ChannelFactory {

    private ChannelFactory() {
    }

    static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
