/*
 * Runs the engine activity's setup first, then stores this activity in RateHelper's static
 * activity field so rating prompts have a host.
 */
package com.garsario.core;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

import com.nortefen.core.prompt.RateHelper;

public class AppActivity extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RateHelper.activity = this;
    }
}
