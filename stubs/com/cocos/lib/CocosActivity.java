// Stand-in for the Cocos engine's activity, which no registry serves: it has no renderer and no
// script runtime, and only hands itself to GlobalObject when it is created.
package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;

public class CocosActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalObject.init(this, this);
    }
}
