/*
 * Holds the state of one drawer row that DrawerAdapter renders: title, icon resource, whether to
 * show the icon, separator flag, row id and hidden flag, all settable after construction. The
 * DRAWER_ITEM_* constants are integer ids from 0 to 10.
 */
package com.altevel.altevel;

public class DrawerItem {

  public static final int DRAWER_ITEM_UNDEFINED = 0;
  public static final int DRAWER_ITEM_TEST = 1;
  public static final int DRAWER_ITEM_CALCULATOR = 2;
  public static final int DRAWER_ITEM_CAB = 3;
  public static final int DRAWER_ITEM_RESTAURANTS = 4;
  public static final int DRAWER_ITEM_DESIGNATED_DRIVER = 5;
  public static final int DRAWER_ITEM_CALL_FRIEND = 6;
  public static final int DRAWER_ITEM_SHARE_APP = 7;
  public static final int DRAWER_ITEM_BUY_DEVICE = 8;
  public static final int DRAWER_ITEM_UBER = 9;
  public static final int DRAWER_ITEM_ABOUT = 10;

  // 1 menu item is composed of icon, title and separator value
  private String mTitle;
  /**
   * Resource id handed to ImageView.setImageResource, and ignored when mShowIcon is false.
   */
  private int mIcon;
  private boolean mIsSeparator;
  /**
   * DrawerAdapter copies this onto the row view with setId.
   */
  private int mItemId;
  private boolean mShowIcon;
  /**
   * Stored only; DrawerAdapter does not read it.
   */
  private boolean mHidden;
  
  /**
   * The booleans come as showIcon before isSeparator, unlike the field order, so swapping them
   * still compiles.
   */
  public DrawerItem(String title, int icon, boolean showIcon, boolean isSeparator, int itemId, boolean hidden){
      mTitle = title;
      mIcon = icon;
      mIsSeparator = isSeparator;
      mItemId = itemId;
      mShowIcon = showIcon;
      mHidden = hidden;
  }
  
  public String getTitle() {
      return mTitle;
  }

  public void setTitle(String title) {
      this.mTitle = title;
  }

  public int getIcon() {
      return mIcon;
  }

  public void setIcon(int icon) {
      this.mIcon = icon;
  }

  public boolean isSeparator() {
      return mIsSeparator;
  }

  public void setSeparator(boolean isSeparator) {
      this.mIsSeparator = isSeparator;
  }

  public boolean showIcon() {
      return mShowIcon;
  }

  public void setShowIcon(boolean showIcon) {
      this.mShowIcon = showIcon;
  }

  public int getItemId() {
      return mItemId;
  }

  public void setItemId(int id) {
      this.mItemId = id;
  }
  
  public boolean isHidden() {
    return mHidden;
  }

  public void setHidden(boolean mHidden) {
    this.mHidden = mHidden;
  }
}
