package com.cocos.game;

import android.content.Intent;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start example, not a test: Robolectric plays the hosts. The launcher activity starts with a push
 * link, FCM hands the push service a token, and each public WppNative method is called by name, as
 * the game's scripts call it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), AppActivity.class)
                .putExtra("wpp_link", "room/1024");
        Robolectric.buildActivity(AppActivity.class, launch).setup();
        Robolectric.buildService(WppPushService.class).create().get().onNewToken("example-fcm-token");

        Class<?> bridge = Class.forName("com.cocos.game.WppNative");
        Method[] methods = bridge.getDeclaredMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method method : methods) {
            int mod = method.getModifiers();
            if (!Modifier.isPublic(mod) || !Modifier.isStatic(mod)) continue;
            Object[] args = method.getParameterCount() == 0 ? new Object[0] : new Object[]{16};
            Object result = method.invoke(null, args);
            System.out.println(method.getName() + " -> "
                    + (method.getReturnType() == void.class ? "(void)" : "\"" + result + "\""));
        }
    }
}
