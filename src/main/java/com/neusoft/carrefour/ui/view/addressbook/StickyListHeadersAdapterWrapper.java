package com.neusoft.carrefour.ui.view.addressbook;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Wraps a StickyListHeadersAdapter and puts a section header row before the first item of every
 * header id, so the list shows [header A, a1, a2, header B, b1 ...]. Item rows keep the views of
 * the wrapped adapter, which gets its own item positions.
 */
public class StickyListHeadersAdapterWrapper extends BaseAdapter {

	private final StickyListHeadersAdapter mDelegate;

	/**
	 * One entry a row: the item position for an item row, -1 - position for the header row in
	 * front of that item.
	 */
	private final ArrayList<Integer> mRows = new ArrayList<Integer>();

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Rows are rebuilt before notifying, so the list reads the new count.
			buildRows();
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			buildRows();
			notifyDataSetInvalidated();
		}
	};

	public StickyListHeadersAdapterWrapper(StickyListHeadersAdapter delegate) {
		mDelegate = delegate;
		mDelegate.registerDataSetObserver(mDataSetObserver);
		buildRows();
	}

	private void buildRows() {
		mRows.clear();
		int iCount = mDelegate.getCount();
		// The start value does not matter, because item 0 always gets a header.
		long lLastHeaderId = 0;
		for (int i = 0; i < iCount; i++) {
			long lHeaderId = mDelegate.getHeaderId(i);
			// Only neighbouring equal ids share a header. An id that comes back later gets another
			// header. For ids [A, A, B], mRows is [-1, 0, 1, -3, 2].
			if (i == 0 || lHeaderId != lLastHeaderId) {
				mRows.add(-1 - i);
			}
			mRows.add(i);
			lLastHeaderId = lHeaderId;
		}
	}

	public StickyListHeadersAdapter getDelegate() {
		return mDelegate;
	}

	/**
	 * Number of real items, section header rows not counted.
	 */
	public int getItemsCount() {
		return mDelegate.getCount();
	}

	public boolean isHeader(int position) {
		return position >= 0 && position < mRows.size() && mRows.get(position) < 0;
	}

	/**
	 * The wrapped adapter's position of the item at this row (for a header row, of the item below
	 * it); -1 out of range.
	 */
	public int translatePosition(int position) {
		if (position < 0 || position >= mRows.size()) {
			return -1;
		}
		int iRow = mRows.get(position);
		return iRow < 0 ? -1 - iRow : iRow;
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	@Override
	public Object getItem(int position) {
		return isHeader(position) ? null : mDelegate.getItem(translatePosition(position));
	}

	@Override
	public long getItemId(int position) {
		int iItem = translatePosition(position);
		// A header row uses the header id, which may equal some item's id.
		return isHeader(position) ? mDelegate.getHeaderId(iItem) : mDelegate.getItemId(iItem);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Item rows follow the wrapped adapter's isEnabled, so not all rows are known to be
		// enabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return isHeader(position) || mDelegate.isEnabled(translatePosition(position));
	}

	@Override
	public int getViewTypeCount() {
		return mDelegate.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		if (isHeader(position)) {
			// The header type is one past the wrapped adapter's types. Its types must be 0 to
			// getViewTypeCount() - 1.
			return mDelegate.getViewTypeCount();
		}
		return mDelegate.getItemViewType(translatePosition(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isHeader(position)) {
			// convertView here only ever comes from another header row, because headers have their
			// own view type.
			return mDelegate.getHeaderView(translatePosition(position), convertView, parent);
		}
		return mDelegate.getView(translatePosition(position), convertView, parent);
	}
}
