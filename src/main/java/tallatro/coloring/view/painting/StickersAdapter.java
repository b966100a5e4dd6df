/*
 * Supplies a list widget with one image cell per sticker and draws a highlight background behind
 * the cell whose position equals the selected index. The widget asks for cells through getView,
 * which reuses recycled views through a holder kept in each view's tag. Callers swap the list with
 * setItems and move the highlight with setSelectedIndex, and must refresh the widget themselves
 * because neither call notifies it.
 */
package tallatro.coloring.view.painting;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import tallatro.coloring.dto.StickersData;
import tallatro.coloring.partner.edition.R;

public class StickersAdapter extends BaseAdapter {
	private Context mContext;
	private List<StickersData> items;
	/**
	 * Loaded once in the constructor and shared by every highlighted cell.
	 */
	private final Drawable HIGHLIGHTED_ITEM;
	/**
	 * An int field defaults to 0, so the first item is highlighted until setSelectedIndex is
	 * called.
	 */
	private int selectedIndex;
	
	public StickersAdapter(Context ctx, List<StickersData> items){
		HIGHLIGHTED_ITEM = ctx.getResources().getDrawable(R.drawable.item_selected_bg);
		mContext=ctx;
		this.items=items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
        // The first use of a slot inflates the layout and caches its two child views in a holder;
        // later calls take the holder from the tag and skip the lookups.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.stickers_adapter,
            		null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.imgIcon);
            holder.backGround = convertView.findViewById(R.id.llIcon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        StickersData item = items.get(position);
        // A null entry skips binding, so a recycled view keeps the background and image it last
        // showed.
        if (item != null) {
        	// Both branches are needed because views are recycled: without clearing, a reused cell
        	// would keep the highlight it had at another position.
        	if(position==selectedIndex){
        		holder.backGround.setBackgroundDrawable(HIGHLIGHTED_ITEM);
        	}else{
        		holder.backGround.setBackgroundDrawable(null);
        	}
            holder.image.setImageBitmap(item.mBitmap);
        }
        return convertView;
	}
	
	public void setItems(List<StickersData> items){
		this.items=items;
	}
	
	private static class ViewHolder{
		private ImageView image;
		private View backGround;
	}

	public void setSelectedIndex(int position) {
		this.selectedIndex=position;
	}
	
	public int getSelectedIndex(){
		return this.selectedIndex;
	}
}
