package com.yarolegovich.lovelydialog;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Stand-in for LovelyDialog's LovelyChoiceDialog: a list of rows; picking one hands its position
 * and item to the listener and closes the dialog.
 */
public class LovelyChoiceDialog extends AbsLovelyDialog<LovelyChoiceDialog> {

    public interface OnItemSelectedListener<T> {
        void onItemSelected(int position, T item);
    }

    public LovelyChoiceDialog(Context context) {
        super(context);
    }

    public <T> LovelyChoiceDialog setItems(ArrayAdapter<T> adapter, OnItemSelectedListener<T> listener) {
        builder.setAdapter(adapter, (dialog, which) -> listener.onItemSelected(which, adapter.getItem(which)));
        return this;
    }
}
