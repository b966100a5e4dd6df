/*
 * Shows one row per related app in a list: new rows are inflated from the adapter_settings layout,
 * recycled rows reuse the ViewHolder kept in their tag, and each row is filled with the app's
 * bitmap and title.
 */
package tallatro.coloring;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tallatro.coloring.dto.TallatroAppData;
import tallatro.coloring.partner.edition.R;

/**
 * Shows one related app per item: its icon, loaded beforehand by the caller, and its title.
 */
public class AppsAdapter extends BaseAdapter {

	private Context mContext;
	private List<TallatroAppData> mApps;

	public AppsAdapter(Context context, List<TallatroAppData> apps) {
		mContext = context;
		mApps = apps;
	}

	@Override
	public int getCount() {
		return mApps.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the TallatroAppData itself; Settings casts the item to that type.
		return mApps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.adapter_settings, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.imgAppIcon);
			holder.title = (TextView) convertView.findViewById(R.id.txtAppTitle);
			// The holder travels with the view, so a recycled row skips the findViewById lookups.
			convertView.setTag(holder);
		} else {
			// A convertView handed back here was made by the branch above, so its tag is always a
			// ViewHolder.
			holder = (ViewHolder) convertView.getTag();
		}

		TallatroAppData app = mApps.get(position);
		holder.icon.setImageBitmap(app.getBitmap());
		holder.title.setText(app.getTitle());
		return convertView;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView title;
	}
}
