package com.miririx.baodai.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import com.miririx.baodai.R;
import com.miririx.baodai.AppPaths;
import com.miririx.baodai.base.BaseActivity;
import com.miririx.baodai.config.AdConfig;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.util.concurrent.TimeUnit;

public class ADActivity extends BaseActivity {
    private boolean navigated = false;

    @Override
    public void initViews() {

        ImageView imageView = findViewById(R.id.iv_splash);
        // decodeFile returns null when the file is missing or unreadable; the view then shows no
        // image, but the skip and timer paths still close the page.
        Bitmap bitmap = BitmapFactory.decodeFile(AppPaths.BASE_PATH + AdConfig.getAdImageName());
        imageView.setImageBitmap(bitmap);

        findViewById(R.id.ll_splash).setVisibility(View.VISIBLE);

        /**
         * "跳过"按钮点击
         */
        findViewById(R.id.ll_splash).setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                navigate(false);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });

        /**
         * 广告页面点击
         */
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View v) {
                // Only this path opens the ad URL; every path ends in finish().
                navigate(true);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
            }
        });
    }

    @SuppressLint("CheckResult")
    @Override
    public void startCountdown() {
        Observable.timer(3, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        navigate(false);
                    }
                });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_splash;
    }

    /**
     * Timer expiry, the skip area and the ad image all end here; the flag makes only the first of
     * them count.
     */
    private void navigate(boolean openAd) {
        if (navigated) {
            return;
        }
        // Set before starting WebActivity or finishing, so a later tick or second tap cannot open
        // the ad page twice or call finish again.
        navigated = true;
        if (openAd) {
            Intent intent = new Intent();
            intent.setClass(this, WebActivity.class);
            intent.putExtra("url", AdConfig.getAdUrl());
            intent.putExtra("type", AdConfig.getAdType());
            startActivity(intent);
        }
        finish();
    }
}
