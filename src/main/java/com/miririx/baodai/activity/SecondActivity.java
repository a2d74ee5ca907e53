/*
 * Posts one StringHolder on the default EventBus as soon as it is created, then finishes at once,
 * so nothing is shown. Only subscribers registered at that moment receive the message.
 */
package com.miririx.baodai.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.miririx.baodai.model.StringHolder;

import org.greenrobot.eventbus.EventBus;

/**
 * 发送一条消息给 FirstActivity 后关闭
 */
public class SecondActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().post(new StringHolder("来自SecondActivity的消息"));
        finish();
    }
}
