/*
 * Holds one coloring book's display and location data as plain fields with getters and setters,
 * and can be written with Java serialization. Nothing is checked or derived: each setter stores
 * its argument as given. Until they are set, the strings stay null, the two background ints stay 0
 * and both flags stay false. English and Spanish titles and details are kept in separate fields,
 * and the caller chooses which of them to read.
 */
package tallatro.coloring.dto;

import java.io.Serializable;

public class ColoringBook implements Serializable {

    /**
     * Public constant whose value is "more"; nothing in this class compares against it, so its
     * meaning lies with the callers.
     */
    public static final String MORE_COMING_SOON = "more";
    /**
     * Fixed serialization version id: copies written earlier can only be read back while this
     * value stays the same, so changing it makes those stored copies unreadable.
     */
    private static final long serialVersionUID = -4391008596520343448L;

    private String mText;
    private String mTitle;
    private String mTitleSpanish;
    private String mItemType;
    /**
     * Plain ints with no range check; what the numbers stand for is decided by whoever sets them.
     */
    private int mTitleBackground;
    private int mDetailsBackground;
    private String mThumbImagePath;

    private String mId;
    private String mFolder;
    /**
     * Stays false until setEnabled is called.
     */
    private boolean mEnabled;
    private String mDetails;
    private String mDetailsSpanish;
    private String mInfoPath;
    private String mIconIndex;
    private boolean fromStore;
    private String mStickersInfoPath;
    private String mStoreIcon;

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * Stores the argument unchanged as the title; getTitle returns exactly this value, whatever
     * the parameter name suggests.
     */
    public void setTitle(String titleImagePath) {
        mTitle = titleImagePath;
    }

    public String getItemType() {
        return mItemType;
    }

    public void setItemType(String itemType) {
        mItemType = itemType;
    }

    public int getTitleBackground() {
        return mTitleBackground;
    }

    public void setTitleBackground(int mTitleBackground) {
        this.mTitleBackground = mTitleBackground;
    }

    public int getDetailsBackground() {
        return mDetailsBackground;
    }

    public void setDetailsBackground(int mDetailsBackground) {
        this.mDetailsBackground = mDetailsBackground;
    }

    public String getThumbImagePath() {
        return mThumbImagePath;
    }

    public void setThumbImagePath(String mThumbImagePath) {
        this.mThumbImagePath = mThumbImagePath;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getFolder() {
        return mFolder;
    }

    public void setFolder(String folder) {
        mFolder = folder;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public String getDetails() {
        return mDetails;
    }

    public void setDetails(String details) {
        mDetails = details;
    }

    public String getInfoPath() {
        return mInfoPath;
    }

    public void setInfoPath(String infoPath) {
        mInfoPath = infoPath;
    }

    public String getIconIndex() {
        return mIconIndex;
    }

    /**
     * Stores the argument as a string; nothing here parses it into a number.
     */
    public void setIconIndex(String iconPath) {
        mIconIndex = iconPath;
    }

    public boolean isFromStore() {
        return fromStore;
    }

    public void setFromStore(boolean fromStore) {
        this.fromStore = fromStore;
    }

    public void setStickersInfoPath(String path) {
        mStickersInfoPath = path;
    }

    public String getStickersInfoPath() {
        return mStickersInfoPath;
    }

    public void setStoreIcon(String storeIcon) {
        mStoreIcon = storeIcon;
    }

    public String getStoreIcon() {
        return mStoreIcon;
    }

    public String getTitleSpanish() {
        return mTitleSpanish;
    }

    /**
     * The Spanish title is kept beside the default title, not in its place, so getTitle is not
     * affected by this setter.
     */
    public void setTitleSpanish(String titleSpanish) {
        mTitleSpanish = titleSpanish;
    }

    public String getDetailsSpanish() {
        return mDetailsSpanish;
    }

    public void setDetailsSpanish(String mDetailsSpanish) {
        this.mDetailsSpanish = mDetailsSpanish;
    }
}
