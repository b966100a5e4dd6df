/*
 * Describes one entry of an options list: its kind as one of the TYPE_ codes, a title, a text, a
 * bitmap and, for book entries, the ColoringBook it stands for. Setters store values as given. The
 * type is a plain int that is never checked against the codes.
 */
package tallatro.coloring.dto;

import android.graphics.Bitmap;

public class OptionIndex {

    /**
     * Distinct codes from 0 to 5 that callers compare with getType; a new kind needs a value not
     * already in use.
     */
    public static final int TYPE_WHITE_CANVAS = 0;
    public static final int TYPE_BLACK_CANVAS = 1;
    public static final int TYPE_SETTINGS_OPTION = 2;
    public static final int TYPE_STORE_OPTION = 3;
    public static final int TYPE_COLORING_BOOK = 4;
    public static final int TYPE_IMPORT = 5;

    private String mTitle;
    private String mText;
    private Bitmap mImage;
    private int mType;
    /**
     * Stays null unless setColoringBook is called.
     */
    private ColoringBook mColoringBook;

    public ColoringBook getColoringBook() {
        return mColoringBook;
    }

    public void setColoringBook(ColoringBook coloringBook) {
        mColoringBook = coloringBook;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public void setImage(Bitmap bitmap) {
        mImage = bitmap;
    }

    public Bitmap getImage() {
        return mImage;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }
}
