/*
 * A loading dialog built entirely in code: a horizontal row holds the default spinner followed by
 * the message text, padded by 16dp. The Builder only carries the message into the constructor, and
 * onCreate builds the views when the dialog is first shown.
 */
package com.miririx.commonlib.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

/**
 * 加载中对话框：转圈 + 提示文字
 */
public class MessageDialog extends AppCompatDialog {

    /**
     * Fixed at construction. Nothing updates messageView after onCreate fills it.
     */
    private final String message;
    private TextView messageView;

    protected MessageDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the window rejects
        // the request.
        supportRequestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        int padding = dp(16);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(getContext()));
        messageView = new TextView(getContext());
        messageView.setPadding(padding, 0, 0, 0);
        messageView.setText(message);
        layout.addView(messageView);
        setContentView(layout);
    }

    public String getMessage() {
        return message;
    }

    /**
     * Converts dp to pixels for the current density and truncates the result, so 16dp at density
     * 2.75 becomes 44 pixels.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }

    public static class Builder {
        private final Context context;
        private String message;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public MessageDialog create() {
            return new MessageDialog(context, message);
        }
    }
}
