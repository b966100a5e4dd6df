/*
 * Backs the coloring book grid. The constructor decodes every page's thumbnail from the book's
 * asset folder up front and stores it with its page in a fixed array at the same index. getView
 * only binds these stored bitmaps, reusing cell views through a holder, and shows a lock on every
 * cell when the book isn't enabled. After recycle, cells get null images, so a new adapter is
 * needed to show them again.
 */
package tallatro.coloring.view.coloringbook;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import tallatro.coloring.BitmapManager;
import tallatro.coloring.dto.ColoringBook;
import tallatro.coloring.dto.ColoringPage;
import tallatro.coloring.partner.edition.R;

public class ColoringBookAdapter extends BaseAdapter {

	private BitmapManager mBitmapManager;
	
	private Context mContext;
	/**
	 * Index i holds page i of the list passed in, so getItem(position) matches the grid position.
	 */
	private ColoringBookItem[] items;
	
	private ColoringBook mColoringBook;
	private boolean isColoringBookEnabled;
	
	public ColoringBookAdapter(Context context, ColoringBook book, ArrayList<ColoringPage> mColoringBookData, boolean enabled){
		this.mContext = context;
		this.isColoringBookEnabled = enabled;
		this.mColoringBook= book;
		this.items = new ColoringBookItem[mColoringBookData.size()];
		
		mBitmapManager = new BitmapManager();
		

		// Each slot i is filled from page i, so walking backwards gives the same order as walking
		// forwards.
		for (int i = mColoringBookData.size() - 1; i >= 0; i--) {
			ColoringBookItem item = new ColoringBookItem();
			ColoringPage page = mColoringBookData.get(i);
			
			item.setData(page);
			item.setImage(getAssetBitmap(page.getThumbFile()));
			items[i] = item;
		}
		
	}

	/* get bitmap from the coloring book's assets folder */
	private Bitmap getAssetBitmap(String file) {		
		// The thumbnail name is resolved within the book's own folder.
		return mBitmapManager.getBitmapFromAssets(this.mContext, mColoringBook.getFolder(), file);
	}
	
	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int index) {
		return items[index].getData();
	}

	@Override
	public long getItemId(int position) {
		// Every cell reports id 0; the activity's click handler only uses the position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.adapter_coloring_book_item, null);
			holder = new ViewHolder();

			holder.image = (ImageView) convertView.findViewById(R.id.ivImage);
			holder.lockIcon = (ImageView) convertView.findViewById(R.id.lock);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ColoringBookItem item = items[position];

		// A slot holds null only if the constructor didn't fill it; such a cell keeps whatever
		// image the reused view had.
		if (item != null) {
			holder.image.setImageBitmap(item.getImage());
			// Locking applies to the whole book, not to single pages.
			if (isColoringBookEnabled){
				holder.lockIcon.setVisibility(View.GONE);
			} else {
				holder.lockIcon.setVisibility(View.VISIBLE);
			}
		}

		return convertView;

	}

	private class ColoringBookItem { 
		ColoringPage data;
		Bitmap image;
		
		public void setData(ColoringPage data){
			this.data = data;
		}

		public ColoringPage getData() {
			return data;
		}

		public void setImage(Bitmap image) {
			this.image = image;
		}

		public Bitmap getImage() {
			return image;
		}
	}
	
	private static class ViewHolder {
		ImageView image;
		ImageView lockIcon;		
	}
	
	public void recycle(){
		for (ColoringBookItem item: this.items){
			Bitmap bitmap = item.getImage();
			if (bitmap != null){
				item.getImage().recycle();
				// Clearing the reference makes a second recycle call skip bitmaps that were
				// already freed.
				item.setImage(null);
			}
		}
	}

}
