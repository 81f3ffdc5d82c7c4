// Stand-in for the Cocos engine's GlobalObject, which no registry serves: it only holds the
// context and activity that the engine's activity hands over, so that the bridge code can run.
package com.cocos.lib;

import android.app.Activity;
import android.content.Context;

public final class GlobalObject {
    private static Context context;
    private static Activity activity;

    private GlobalObject() {
    }

    public static void init(Context context, Activity activity) {
        GlobalObject.context = context;
        GlobalObject.activity = activity;
    }

    public static Context getContext() {
        return context;
    }

    public static Activity getActivity() {
        return activity;
    }
}
