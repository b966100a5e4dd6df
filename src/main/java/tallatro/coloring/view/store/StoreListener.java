package tallatro.coloring.view.store;

import tallatro.coloring.dto.ColoringBook;

/**
 * Actions taken on a book of the store list.
 */
public interface StoreListener {
	void onShowDetails(ColoringBook book);

	void onBuy(ColoringBook book);
}
