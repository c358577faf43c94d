/*
 * Adapter for the list of files queued for conversion. Each row shows a ConversionModel's display
 * name, and the row's delete button is tagged with that same model. A holder kept as the row's tag
 * saves looking up the child views again when a row is reused.
 */
package com.drarivio.ebookconverter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.drarivio.imageconverter.R;

import java.util.List;

public class ConvertListAdapter extends ArrayAdapter {
    private final Activity activity;
    private final List items;

    public ConvertListAdapter(Activity activity, List list) {
        super(activity, R.layout.row_list_convert, list);
        this.activity = activity;
        items = list;
    }

    static class ConvertRowHolder {
        protected TextView filenameView;
        protected ImageButton deleteButton;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ConvertRowHolder convertRowHolder;
        // A position past the end of items yields null, and the row is then returned without new
        // text or tag.
        ConversionModel conversionModel = position < items.size() ? (ConversionModel) items.get(position) : null;
        if (view == null) {
            view = this.activity.getLayoutInflater().inflate(R.layout.row_list_convert, null);
            convertRowHolder = new ConvertRowHolder();
            convertRowHolder.filenameView = (TextView) view.findViewById(R.id.filename);
            convertRowHolder.deleteButton = (ImageButton) view.findViewById(R.id.btn_delete);
            view.setTag(convertRowHolder);
            if (conversionModel != null) {
                // The button's tag is set again when a row is reused, so it always refers to the
                // model now shown in that row.
                convertRowHolder.deleteButton.setTag(conversionModel);
            }
        } else if (conversionModel != null) {
            convertRowHolder = (ConvertRowHolder) view.getTag();
            convertRowHolder.deleteButton.setTag(conversionModel);
        }
        convertRowHolder = (ConvertRowHolder) view.getTag();
        if (conversionModel != null) {
            convertRowHolder.filenameView.setText(conversionModel.getDisplayName());
        }
        return view;
    }
}
