package tallatro.coloring.view.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import tallatro.coloring.dto.SaveData;
import tallatro.coloring.partner.edition.R;

/**
 * Shows the thumbnail of each saved drawing, and of the paging arrows the activity puts in the
 * list.
 */
public class GalleryAdapter extends BaseAdapter {

	private Context mContext;
	private List<SaveData> mItems;

	public GalleryAdapter(Context context, List<SaveData> items) {
		mContext = context;
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the SaveData itself; the activity reads its id to tell arrows from drawings.
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.adapter_gallery, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.ivImage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.image.setImageBitmap(mItems.get(position).getThumbnail());
		return convertView;
	}

	private static class ViewHolder {
		ImageView image;
	}

	/**
	 * Releases every thumbnail and clears the reference. Calling it again skips thumbnails that
	 * were already released.
	 */
	public void recycle() {
		for (SaveData item : mItems) {
			Bitmap bitmap = item.getThumbnail();
			if (bitmap != null) {
				bitmap.recycle();
				item.setThumbnail(null);
			}
		}
	}
}
