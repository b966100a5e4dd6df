/*
 * Adapts a list of OptionIndex entries for an AdapterView: each position gets an adapter_index row
 * whose icon shows that option's bitmap. A ViewHolder kept in the row's tag lets a recycled row be
 * filled again without looking up its ImageView.
 */
package tallatro.coloring.view.index;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import tallatro.coloring.dto.OptionIndex;
import tallatro.coloring.partner.edition.R;

/**
 * Shows the image of each option in the index strip, in list order.
 */
public class IndexAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Held by reference, not copied, so changes to the caller's list show once the adapter is
	 * notified.
	 */
	private List<OptionIndex> mOptions;

	public IndexAdapter(Context context, List<OptionIndex> options) {
		mContext = context;
		mOptions = options;
	}

	@Override
	public int getCount() {
		return mOptions.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the OptionIndex itself; the activity casts the item to that type.
		return mOptions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item gets id 0, so listeners must tell items apart by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a fresh row needs inflating and a holder; a reused one already carries its holder
		// in the tag.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.adapter_index, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.iv_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.image.setImageBitmap(mOptions.get(position).getImage());
		return convertView;
	}

	private static class ViewHolder {
		ImageView image;
	}
}
