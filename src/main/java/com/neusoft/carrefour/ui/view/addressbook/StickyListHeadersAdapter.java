/*
 * Extends ListAdapter so each list position also supplies a header view and a header id.
 */
package com.neusoft.carrefour.ui.view.addressbook;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {

    View getHeaderView(int position, View convertView, ViewGroup parent);

    long getHeaderId(int position);

}
