package cn.m15.demo.wpalbum.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView with a header above its items. The header spans the grid and fills the first row, so
 * the grid's positions count that row first (as many positions as there are columns), then the
 * adapter's items.
 */
public class HeaderGridView extends GridView {

	/** Set from GridView's constructor through setNumColumns, so it has no initializer. */
	private int mColumns;
	private FrameLayout mHeader;

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setNumColumns(int numColumns) {
		mColumns = numColumns;
		super.setNumColumns(numColumns);
	}

	/** Must be called before setAdapter. */
	public void addHeaderView(View header) {
		mHeader = new FrameLayout(getContext()) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// The grid gives each cell a column's width; the header takes the whole row.
				int width = getColumnWidth() * mColumns + getHorizontalSpacing() * (mColumns - 1);
				super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		};
		mHeader.addView(header);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(mHeader == null ? adapter : new HeaderAdapter(adapter));
	}

	/** The header row (the header, then empty cells as high as it) before the items. */
	private class HeaderAdapter extends BaseAdapter {
		private final ListAdapter mAdapter;

		HeaderAdapter(ListAdapter adapter) {
			mAdapter = adapter;
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getCount() {
			return mColumns + mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position < mColumns ? null : mAdapter.getItem(position - mColumns);
		}

		@Override
		public long getItemId(int position) {
			return position < mColumns ? -1 : mAdapter.getItemId(position - mColumns);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			// The header row's views are never recycled into items.
			return position < mColumns ? ITEM_VIEW_TYPE_IGNORE : mAdapter.getItemViewType(position - mColumns);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {
				return mHeader;
			}
			if (position < mColumns) {
				return new View(getContext()) {
					@Override
					protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
						setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mHeader.getMeasuredHeight());
					}
				};
			}
			return mAdapter.getView(position - mColumns, convertView, parent);
		}
	}
}
