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
      Log.e(TAG,"Position overflows list");
    } else {
      DrawerItem row_pos = this.getItem(position);
      
        // A new row is inflated on every call and convertView is never reused. A recycled
        // separator can therefore never stand in for an item row, or the reverse.
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        if(row_pos.isSeparator())
            convertView = mInflater.inflate(R.layout.drawer_separator_layout, null);
        else
            convertView = mInflater.inflate(R.layout.drawer_item_layout, null);
      
      // Both row layouts must contain R.id.icon and R.id.title. Otherwise findViewById returns
      // null and the calls below throw.
      ImageView imgIcon = (ImageView) convertView.findViewById(R.id.icon);
      if(row_pos.showIcon()){
          imgIcon.setImageResource(row_pos.getIcon());
      }else{
          imgIcon.setVisibility(View.GONE);
      }
      
      // The row view carries the item's id, one of the DRAWER_ITEM_* values.
      convertView.setId(row_pos.getItemId());
      
      TextView txtTitle = (TextView) convertView.findViewById(R.id.title);
      // getTitle must not be null. An empty title hides the text view.
      if(!row_pos.getTitle().equals("")){
          txtTitle.setText(row_pos.getTitle());
      }else{
          txtTitle.setVisibility(View.GONE);
      }
      
      // Separator rows get no click or long-click handling.
      if(row_pos.isSeparator()){
        convertView.setOnClickListener(null);
        convertView.setOnLongClickListener(null);
        convertView.setLongClickable(false);
      }
    }

    return convertView;
  }
}
