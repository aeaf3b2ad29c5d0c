package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Flipboard's BottomSheetLayout: shows a sheet view at the bottom, over the content
 * and a dimmed backdrop; a tap on the backdrop or dismissSheet() takes it away and tells every
 * dismiss listener.
 */
public class BottomSheetLayout extends FrameLayout {

    public interface OnSheetDismissedListener {
        void onDismissed(BottomSheetLayout bottomSheetLayout);
    }

    private final List<OnSheetDismissedListener> dismissedListeners = new ArrayList<>();
    private final View backdrop;
    private View sheetView;
    private float peekSheetTranslation = Float.MAX_VALUE;

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        backdrop = new View(context);
        backdrop.setBackgroundColor(Color.argb(128, 0, 0, 0));
        backdrop.setOnClickListener(v -> dismissSheet());
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    public void showWithSheetView(View sheet) {
        if (sheetView != null) removeSheet();
        if (sheet.getParent() != null) ((ViewGroup) sheet.getParent()).removeView(sheet);
        sheetView = sheet;
        addView(backdrop, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(sheet, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /** How far the sheet rises from the bottom; it never rises past its own height. */
    public void setPeekSheetTranslation(float px) {
        peekSheetTranslation = px;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (sheetView != null) {
            sheetView.setTranslationY(Math.max(0f, sheetView.getHeight() - peekSheetTranslation));
        }
    }

    public void dismissSheet() {
        if (sheetView == null) return;
        removeSheet();
        for (OnSheetDismissedListener listener : new ArrayList<>(dismissedListeners)) {
            listener.onDismissed(this);
        }
    }

    private void removeSheet() {
        removeView(backdrop);
        removeView(sheetView);
        sheetView = null;
    }
}
