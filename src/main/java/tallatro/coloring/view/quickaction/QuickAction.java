package tallatro.coloring.view.quickaction;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import tallatro.coloring.partner.edition.R;

/**
 * A small popup of action items shown next to an anchor view, with an arrow pointing at it. It
 * opens below the anchor, or above it when there is more room there. Tapping an item closes the
 * popup and reports the item's id to the listener.
 */
public class QuickAction {

	/**
	 * Animation styles for setAnimStyle. With REFLECT the animation follows the side the popup
	 * opens on.
	 */
	private static final int ANIM_GROW_FROM_CENTER = 3;
	private static final int ANIM_REFLECT = 4;

	/**
	 * Told which item was tapped: its position in the popup and its id.
	 */
	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private Context mContext;
	private LayoutInflater mInflater;
	private PopupWindow mWindow;
	private View mRootView;
	private LinearLayout mTrack;
	private ImageView mArrowUp;
	private ImageView mArrowDown;
	private OnActionItemClickListener mItemClickListener;
	private int mItemCount;
	private int mAnimStyle = ANIM_GROW_FROM_CENTER;

	/**
	 * @param orientation
	 *            how the items are lined up: LinearLayout.VERTICAL (1) or HORIZONTAL (0)
	 */
	public QuickAction(Context context, int orientation) {
		mContext = context;
		mInflater = LayoutInflater.from(context);

		mRootView = mInflater.inflate(R.layout.popup_vertical, null);
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mTrack = (LinearLayout) mRootView.findViewById(R.id.tracks);
		mTrack.setOrientation(orientation);
		mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);
		mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);

		mWindow = new PopupWindow(context);
		mWindow.setContentView(mRootView);
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background is needed for a touch outside the popup to close it; the bubble and arrows
		// draw their own.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action) {
		View container = mInflater.inflate(R.layout.action_item_vertical, mTrack, false);
		ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
		TextView text = (TextView) container.findViewById(R.id.tv_title);

		if (action.getIcon() != null) {
			img.setImageDrawable(action.getIcon());
		} else {
			img.setVisibility(View.GONE);
		}
		if (action.getTitle() != null && action.getTitle().length() > 0) {
			text.setText(action.getTitle());
		} else {
			text.setVisibility(View.GONE);
		}

		final int pos = mItemCount;
		final int actionId = action.getActionId();
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWindow.dismiss();
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
				}
			}
		});
		container.setClickable(true);
		container.setFocusable(true);

		mTrack.addView(container);
		mItemCount++;
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	/**
	 * Sets the animation used from the next show on: 4 to follow the side the popup opens on,
	 * anything else to grow from the center.
	 */
	public void setAnimStyle(int animStyle) {
		mAnimStyle = animStyle;
	}

	public void show(View anchor) {
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]
				+ anchor.getHeight());

		mRootView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int rootWidth = mRootView.getMeasuredWidth();
		int rootHeight = mRootView.getMeasuredHeight();

		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;

		// Centered on the anchor, but kept on the screen.
		int x = Math.max(0, Math.min(anchorRect.centerX() - rootWidth / 2, screenWidth - rootWidth));
		boolean onTop = anchorRect.top > screenHeight - anchorRect.bottom;
		int y = onTop ? anchorRect.top - rootHeight : anchorRect.bottom;

		showArrow(onTop ? mArrowDown : mArrowUp, onTop ? mArrowUp : mArrowDown, anchorRect.centerX() - x);
		mWindow.setAnimationStyle(getAnimationStyle(onTop));
		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	/**
	 * Shows the arrow on the anchor's side with its tip at the given distance from the popup's left
	 * edge, and hides the other one while keeping its room.
	 */
	private void showArrow(ImageView shown, ImageView hidden, int tipX) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) shown.getLayoutParams();
		params.leftMargin = tipX - shown.getMeasuredWidth() / 2;
		shown.setVisibility(View.VISIBLE);
		hidden.setVisibility(View.INVISIBLE);
	}

	private int getAnimationStyle(boolean onTop) {
		if (mAnimStyle == ANIM_REFLECT) {
			return onTop ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect;
		}
		return onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center;
	}
}
