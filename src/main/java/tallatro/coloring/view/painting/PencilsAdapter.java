/*
 * Binds an array of BrushesData to swatch rows: each row inflates adapter_pencils, shows the
 * swatch's mBitmap and gets the highlight drawable as background only at mSelectedIndex. The
 * selection is plain state set by callers, and setSelectedIndex does not redraw anything. The
 * highlight moves only when getView runs again, for example after notifyDataSetChanged.
 */
package tallatro.coloring.view.painting;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import tallatro.coloring.dto.BrushesData;
import tallatro.coloring.partner.edition.R;

/**
 * Shows the swatches of one stroke set, with the selected one highlighted.
 */
public class PencilsAdapter extends BaseAdapter {
	private Context mContext;
	private BrushesData[] mItems;
	private final Drawable mHighlightedItem;
	/**
	 * Starts at 0, so the first swatch is highlighted until a caller picks another.
	 */
	private int mSelectedIndex;

	public PencilsAdapter(Context ctx, BrushesData[] items) {
		mHighlightedItem = ctx.getResources().getDrawable(R.drawable.item_selected_bg);
		mContext = ctx;
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public Object getItem(int pos) {
		return mItems[pos];
	}

	@Override
	public long getItemId(int pos) {
		// The id is the array index, so position 2 reports id 2.
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.adapter_pencils, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.imgIcon);
			holder.background = convertView.findViewById(R.id.llIcon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Both branches are needed because rows are reused: without clearing, a recycled row would
		// keep the highlight of the position it showed before.
		if (position == mSelectedIndex) {
			holder.background.setBackgroundDrawable(mHighlightedItem);
		} else {
			holder.background.setBackgroundDrawable(null);
		}
		holder.image.setImageBitmap(mItems[position].mBitmap);
		return convertView;
	}

	public void setSelectedIndex(int position) {
		mSelectedIndex = position;
	}

	public int getSelectedIndex() {
		return mSelectedIndex;
	}

	private static class ViewHolder {
		private ImageView image;
		private View background;
	}
}
