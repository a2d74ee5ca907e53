/*
 * Opens SecondActivity from a button and shows text that arrives on the default EventBus. It
 * subscribes in onCreate and unsubscribes in onDestroy, so StringHolder events reach it for its
 * whole life, even while another activity covers it.
 */
package com.miririx.baodai.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.miririx.baodai.R;
import com.miririx.baodai.model.StringHolder;
import com.miririx.commonlib.util.ToastUtils2;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FirstActivity extends AppCompatActivity {
    private TextView messageView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        
        messageView = findViewById(R.id.message);
        
        findViewById(R.id.toSecond).setOnClickListener(new View.OnClickListener() {
            @SensorsDataInstrumented
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FirstActivity.this, SecondActivity.class);
                startActivity(intent);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    
        // Registration comes after messageView is found, so a delivered event never finds it null.
        // Events posted before this point are not delivered.
        EventBus.getDefault().register(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Without this the bus would keep a reference to the destroyed activity and keep
        // delivering to it.
        EventBus.getDefault().unregister(this);
    }
    
    /**
     * MAIN mode moves delivery onto the main thread, so the TextView can be changed even when the
     * event is posted from a background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMoonEvent(StringHolder message) {
        ToastUtils2.show("收到消息了");
    
        messageView.setText(message.value);
    }
}
