/*
 * Turns each Element into a row of the menu's choice dialogs: getView reuses the recycled row when
 * the list passes one, and otherwise inflates row_element, then sets its icon and name from the
 * element at that position.
 */
package com.jalbeza.app.fireworks_lock_screen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the menu's choice dialogs: each element's icon and name.
 */
public class ViewAdapter extends ArrayAdapter<Element> {

    public ViewAdapter(Context context, List<Element> elements) {
        super(context, R.layout.row_element, elements);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // attachToRoot is false because the list adds the returned row itself; the parent is
            // passed only so the row's layout params resolve against it.
            row = LayoutInflater.from(getContext()).inflate(R.layout.row_element, parent, false);
        }
        Element element = getItem(position);
        ((ImageView) row.findViewById(R.id.imageViewElement)).setImageResource(element.getIconResource());
        ((TextView) row.findViewById(R.id.textViewElement)).setText(element.getStringName());
        return row;
    }
}
