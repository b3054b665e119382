/*
 * Stand-in for the Cocos2d-x engine's activity. The engine is not rebuilt here: this plain
 * Activity only keeps the running activity for getContext(), as the engine's Java bridge does.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    /**
     * In this stub onCreate only records the context, while the engine's also starts its GL view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }
}
