package tallatro.coloring.horizontalListView;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list that shows its items side by side and scrolls sideways by dragging. The lists it serves
 * are short, so a view is made for every item; child i shows position i. A tap on an item is
 * reported to both the item click and the item selected listeners.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * How far the row is scrolled to the left, in pixels.
	 */
	private int mScrollX;
	/**
	 * Set when the item views must be made again from the adapter.
	 */
	private boolean mDataChanged;

	private int mTouchSlop;
	private float mDownX;
	private float mLastX;
	private boolean mIsDragging;
	private Rect mHitRect = new Rect();

	private DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			mScrollX = 0;
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		mScrollX = 0;
		mDataChanged = true;
		requestLayout();
		invalidate();
	}

	@Override
	public int getCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	/**
	 * Items are not kept selected; taps are only reported to the listeners.
	 */
	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/**
	 * Besides the item click listener, tells the item selected listener.
	 */
	@Override
	public boolean performItemClick(View view, int position, long id) {
		boolean handled = super.performItemClick(view, position, id);
		OnItemSelectedListener listener = getOnItemSelectedListener();
		if (listener != null) {
			listener.onItemSelected(this, view, position, id);
			handled = true;
		}
		return handled;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mDataChanged) {
			makeChildren();
		}
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		int childrenWidth = 0;
		int childrenHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			int childWidthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, verticalPadding, lp.height);
			child.measure(childWidthSpec, childHeightSpec);
			childrenWidth += child.getMeasuredWidth();
			childrenHeight = Math.max(childrenHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(
				resolveSize(childrenWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(childrenHeight + verticalPadding, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		positionChildren();
	}

	/**
	 * Replaces the item views with new ones from the adapter.
	 */
	private void makeChildren() {
		removeAllViewsInLayout();
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, null, this);
				LayoutParams lp = child.getLayoutParams();
				if (lp == null) {
					lp = generateDefaultLayoutParams();
				}
				addViewInLayout(child, -1, lp, true);
			}
		}
		mDataChanged = false;
	}

	/**
	 * Lays the measured children out in a row, moved left by the scroll, which is first kept
	 * within the row's length.
	 */
	private void positionChildren() {
		int childrenWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			childrenWidth += getChildAt(i).getMeasuredWidth();
		}
		int visibleWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		mScrollX = Math.max(0, Math.min(mScrollX, childrenWidth - visibleWidth));

		int childLeft = getPaddingLeft() - mScrollX;
		int childTop = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			child.layout(childLeft, childTop, childLeft + width, childTop + child.getMeasuredHeight());
			childLeft += width;
		}
	}

	/**
	 * Children still get the touches, but the row itself follows every touch: a drag scrolls it and
	 * a tap clicks the item under the finger.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mLastX = mDownX;
			mIsDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsDragging && Math.abs(event.getX() - mDownX) > mTouchSlop) {
				mIsDragging = true;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			if (mIsDragging) {
				mScrollX += (int) (mLastX - event.getX());
				positionChildren();
				invalidate();
			}
			mLastX = event.getX();
			break;
		}
		super.dispatchTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_UP && !mIsDragging) {
			clickChildAt((int) event.getX(), (int) event.getY());
		}
		return true;
	}

	/**
	 * Once the row is being dragged, the touched child gets a cancel instead of a click.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return mIsDragging;
	}

	private void clickChildAt(int x, int y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.getHitRect(mHitRect);
			if (mHitRect.contains(x, y)) {
				performItemClick(child, i, mAdapter.getItemId(i));
				return;
			}
		}
	}
}
