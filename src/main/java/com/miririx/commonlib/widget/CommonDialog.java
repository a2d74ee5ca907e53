/*
 * Builds an AlertDialog from values gathered in a fluent Builder. Each setter only stores its
 * value and returns the builder. create makes a fresh dialog and applies only the values that were
 * set, so one builder can call create again for another dialog with the same settings.
 */
package com.miririx.commonlib.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * 通用提示对话框：标题（setShowTitle(true) 时显示）、内容或自定义视图、确定/取消按钮
 */
public class CommonDialog extends AlertDialog {

    /**
     * Protected, so code outside the package and its subclasses gets a dialog through
     * Builder.create.
     */
    protected CommonDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String title;
        private boolean showTitle;
        private String message;
        private View contentView;
        private String positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private String negativeText;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setShowTitle(boolean showTitle) {
            this.showTitle = showTitle;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public CommonDialog create() {
            CommonDialog dialog = new CommonDialog(context);
            // A title is applied only when setShowTitle(true) was called and a title was given.
            // setTitle on its own leaves the dialog untitled.
            if (showTitle && title != null) {
                dialog.setTitle(title);
            }
            // message and contentView are applied independently, so setting both shows the text
            // together with the custom view.
            if (message != null) {
                dialog.setMessage(message);
            }
            if (contentView != null) {
                dialog.setView(contentView);
            }
            // 按钮点击后对话框自动关闭
            if (positiveText != null) {
                // A button is added only when its text is non-null. A null listener is allowed and
                // still gives a working button.
                dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            return dialog;
        }
    }
}
