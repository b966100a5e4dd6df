/*
 * Supplies the rows of a store list of coloring books. The constructor wraps each book in a
 * StoreItem and loads its thumbnail from assets once, up front, so getView only reads bitmaps
 * already held in memory. getView reuses recycled rows through a ViewHolder kept in the row's tag,
 * then shows either a "more coming soon" layout or a normal one with localized text, colors and
 * buy and preview buttons. Button taps go to the StoreListener given to the constructor.
 */
package tallatro.coloring.view.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tallatro.coloring.BitmapManager;
import tallatro.coloring.Utils;
import tallatro.coloring.dto.ColoringBook;
import tallatro.coloring.partner.edition.R;

public class StoreAdapter extends BaseAdapter {

	private BitmapManager mBitmapManager;

	private StoreListener mStoreListener;
	
	private Typeface mTitleTypeface;

	private StoreItem[] storeItems;

	private LayoutInflater mInflater;

	private Context mContext;

	public StoreAdapter(Context context, List<ColoringBook> items,
			StoreListener listener) {

		mContext = context;
		mInflater = LayoutInflater.from(context);
		mStoreListener = listener;

		// Filled by index inside the loop, so rows keep the list's order even though the loop runs
		// from the end.
		storeItems = new StoreItem[items.size()];

		// Loaded once and shared by the title, details and coming-soon text of every row.
		mTitleTypeface = Typeface.createFromAsset(mContext.getAssets(), "trashhand.ttf");

		mBitmapManager = new BitmapManager();
		// Each book has its own try, so a thumbnail that fails to load leaves only its own row
		// without a picture.
		for (int i = items.size() - 1; i >= 0; i--) {
			StoreItem storeItem = new StoreItem();
			ColoringBook book = items.get(i);
			storeItem.setData(book);
			storeItems[i] = storeItem;
			try {
				// "More coming soon" items get no thumbnail loaded; getView shows a drawable for them
				// instead.
				if (!book.getItemType().equals(ColoringBook.MORE_COMING_SOON)) {
					Bitmap thumb = mBitmapManager.getBitmapFromAssets(
							mContext, book.getThumbImagePath());
					storeItem.setThumb(thumb);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

	}

	@Override
	public int getCount() {
		return storeItems.length;
	}

	@Override
	public Object getItem(int position) {
		return storeItems[position];
	}

	@Override
	public long getItemId(int position) {
		// Every position reports the same id, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StoreItem storeItem = storeItems[position];
		final ColoringBook item = storeItem.getData();

		ViewHolder holder;
		// Lookups are done only when a row is first inflated and cached in the holder through
		// setTag, so recycled rows skip findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_store_item, null);

			holder = new ViewHolder();

			holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
			holder.txtTitle.setTypeface(mTitleTypeface);

			holder.ivThumb = (ImageView) convertView.findViewById(R.id.ivThumb);

			holder.itemDetailContainer = convertView.findViewById(R.id.itemsDetailContainer);

			holder.btnBuy = convertView.findViewById(R.id.ivBuy);

			holder.btnDetails = convertView.findViewById(R.id.ivPreview);

			holder.txtDetails = (TextView) convertView.findViewById(R.id.txtDetails);
			holder.txtDetails.setTypeface(mTitleTypeface);

			holder.llMoreComingSoon = convertView.findViewById(R.id.llMoreComingSoon);
			
			holder.tvMoreComingSoon = (TextView)convertView.findViewById(R.id.tvMoreComingSoon);
			holder.tvMoreComingSoon.setTypeface(mTitleTypeface);
			
			holder.llBuy = convertView.findViewById(R.id.llBuy);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A recycled row may last have shown the other kind of item, so each branch sets every
		// visibility it depends on rather than relying on the layout's defaults.
		try {

			if (item.getItemType().equals(ColoringBook.MORE_COMING_SOON)) {
				holder.llBuy.setVisibility(View.GONE);
				holder.ivThumb.setImageResource(R.drawable.more_thumb);
				holder.llMoreComingSoon.setVisibility(View.VISIBLE);
				holder.txtTitle.setVisibility(View.GONE);
				holder.txtDetails.setVisibility(View.GONE);
				// The title background is not set here because the title is hidden in this layout.
				holder.itemDetailContainer.setBackgroundColor(item.getDetailsBackground());
				
				
			} else {

				holder.llBuy.setVisibility(View.VISIBLE);
				
				holder.llMoreComingSoon.setVisibility(View.GONE);
				holder.txtTitle.setVisibility(View.VISIBLE);
				holder.txtDetails.setVisibility(View.VISIBLE);
				// The language check runs on every bind, so rows follow whatever Utils.inSpanish
				// returns when they are drawn.
				if (Utils.inSpanish()) {
					holder.txtTitle.setText(item.getTitleSpanish());
					holder.txtDetails.setText(item.getDetailsSpanish());
				} else {
					holder.txtTitle.setText(item.getTitle());
					holder.txtDetails.setText(item.getDetails());
				}
				holder.txtTitle.setBackgroundColor(item.getTitleBackground());
				holder.itemDetailContainer.setBackgroundColor(item.getDetailsBackground());
				
				// The thumb is null when its load failed, and a null bitmap clears the image so a
				// recycled row does not keep another book's picture.
				holder.ivThumb.setImageBitmap(storeItem.getThumb());

				// Listeners are replaced on each bind and capture the final item, so a recycled
				// row's buttons act on the book it now shows.
				holder.btnBuy.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mStoreListener.onBuy(item);
					}
				});
				holder.btnDetails.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mStoreListener.onShowDetails(item);
					}
				});
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder {
		TextView txtTitle;
		ImageView ivThumb;
		View itemDetailContainer;
		View llBuy;
		View btnBuy;
		View btnDetails;
		TextView txtDetails;
		View llMoreComingSoon;
		TextView tvMoreComingSoon;
	}

	/**
	 * Pairs a book with its preloaded thumbnail; the thumb stays null for coming-soon items and
	 * for failed loads.
	 */
	private class StoreItem {
		ColoringBook data;

		public void setData(ColoringBook data) {
			this.data = data;
		}

		public ColoringBook getData() {
			return data;
		}

		Bitmap thumb;

		public void setThumb(Bitmap image) {
			this.thumb = image;
		}

		public Bitmap getThumb() {
			return thumb;
		}
	}
}
