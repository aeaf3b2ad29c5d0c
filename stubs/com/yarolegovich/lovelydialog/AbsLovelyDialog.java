/*
 * The title area here is a custom AlertDialog title, and show() builds a fresh dialog from the
 * builder on each call, where the library makes its one dialog up front.
 */
package com.yarolegovich.lovelydialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for LovelyDialog's shared part, built on the platform's AlertDialog: the top colour,
 * the title in its colour and the tinted icon make the dialog's title area.
 */
@SuppressWarnings("unchecked")
public abstract class AbsLovelyDialog<D extends AbsLovelyDialog<D>> {
    protected final Context context;
    protected final AlertDialog.Builder builder;
    private final LinearLayout top;
    private final ImageView icon;
    private final TextView title;

    protected AbsLovelyDialog(Context context) {
        this.context = context;
        this.builder = new AlertDialog.Builder(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(padding, padding, padding, padding);
        icon = new ImageView(context);
        icon.setPadding(0, 0, padding, 0);
        title = new TextView(context);
        title.setTextSize(18);
        top.addView(icon);
        top.addView(title);
        builder.setCustomTitle(top);
    }

    public D setTopColor(int color) {
        top.setBackgroundColor(color);
        return (D) this;
    }

    public D setTopTitle(CharSequence text) {
        title.setText(text);
        return (D) this;
    }

    public D setTopTitleColor(int color) {
        title.setTextColor(color);
        return (D) this;
    }

    public D setIcon(int drawableRes) {
        icon.setImageResource(drawableRes);
        return (D) this;
    }

    public D setIconTintColor(int color) {
        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return (D) this;
    }

    public AlertDialog show() {
        return builder.show();
    }
}
