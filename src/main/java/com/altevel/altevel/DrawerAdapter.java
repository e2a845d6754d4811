/*
 * Builds drawer rows from DrawerItem objects. Each getView call inflates a new view, never reusing
 * convertView, and picks the separator or the item layout. The icon and title are hidden when the
 * item opts out, the row view takes the item's id, and separator rows lose their click listeners.
 * The hidden flag is not consulted here.
 */
package com.altevel.altevel;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DrawerAdapter extends ArrayAdapter<DrawerItem>{
  private static final String TAG = "DrawerAdapter";

  int mLayoutResourceId;
  
  Context mContext;
  
  public DrawerAdapter(Context context, int layoutResourceId, List<DrawerItem>data) {
      super(context, layoutResourceId, data);
      mLayoutResourceId = layoutResourceId;
      mContext = context;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Test if is overflowing the list
    if(position > this.getCount()){
      // When position exceeds getCount(), the method only logs and returns the passed convertView
      // unchanged, which may be null.
      Log.e(TAG,"Position overflows list");
    } else {
      DrawerItem rowItem = this.getItem(position);
      
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if(rowItem.isSeparator())
            convertView = inflater.inflate(R.layout.drawer_separator_layout, null);
        else
            convertView = inflater.inflate(R.layout.drawer_item_layout, null);
      
      ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
      if(rowItem.showIcon()){
          imgIcon.setImageResource(rowItem.getIcon());
      }else{
          imgIcon.setVisibility(View.GONE);
      }
      
      convertView.setId(rowItem.getItemId());
      
      TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
      // getTitle() must be non-null; an empty title collapses the TextView with GONE.
      if(!rowItem.getTitle().equals("")){
          txtTitle.setText(rowItem.getTitle());
      }else{
          txtTitle.setVisibility(View.GONE);
      }
      
      // Separator rows drop any click and long-click listeners and are made non-long-clickable.
      if(rowItem.isSeparator()){
        convertView.setOnClickListener(null);
        convertView.setOnLongClickListener(null);
        convertView.setLongClickable(false);
      }
    }

    return convertView;
  }
}
