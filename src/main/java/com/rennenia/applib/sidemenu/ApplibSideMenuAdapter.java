/*
 * Turns a SparseArray of side-menu items, keyed by menu id, into list rows, binding each row's
 * text, color, icon, shared font and divider. Row clicks go through a throttled listener to
 * onItemSideMenuClicked, an empty hook for subclasses to override. The array is kept by reference,
 * so addMenuItem, removeMenuItem and any outside change to it alter the rows; the two methods call
 * notifyDataSetChanged so the list redraws.
 */
package com.rennenia.applib.sidemenu;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The Class ApplibSideMenuAdapter adapter for ListView
 *
 */
public class ApplibSideMenuAdapter extends BaseAdapter {

    private SparseArray<ApplibSideMenuItem> items;
    private LayoutInflater mInflater;
    private Typeface font;

    public ApplibSideMenuAdapter (Activity activity, SparseArray<ApplibSideMenuItem> items) {
        this.mInflater = activity.getLayoutInflater();
        // The typeface is created once here and reused for every row, not on each getView call.
        this.font = Typeface.createFromAsset(activity.getAssets(), "Roboto-Regular.ttf");
        this.items = items;
    }

    public int getCount () {
        return items.size();
    }

    public ApplibSideMenuItem getItem (int position) {
        // SparseArray keeps its keys sorted, so positions follow ascending menu id; with keys 3
        // and 7, position 1 yields the item stored under 7.
        return items.get(items.keyAt(position));
    }

    public long getItemId (int position) {
        return items.keyAt(position);
    }

    public View getView (int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(com.rennenia.applib.R.layout.applib_sidemenu_item, parent, false);
            holder.text = (TextView) view.findViewById(com.rennenia.applib.R.id.menu_elem_tv);
            holder.divider = view.findViewById(com.rennenia.applib.R.id.menu_elem_divider_layout);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        ApplibSideMenuItem item = getItem(position);
        holder.divider.setVisibility(item.isItemHasSeparatorBelow() ? View.VISIBLE : View.GONE);
        holder.text.setText(item.getItemText());
        holder.text.setTextColor(item.getItemTextColor());
        holder.text.setTypeface(font);
        holder.text.setCompoundDrawablesWithIntrinsicBounds(item.getItemIcon(), null, null, null);
        // A fresh listener is made on every bind, so its click guard only covers repeated taps on
        // the row as it was last bound.
        holder.text.setOnClickListener(new OnMenuItemClickListener((int) getItemId(position)));
        return view;
    }

    private class ViewHolder {
        TextView text;
        View divider;
    }

    private class OnMenuItemClickListener implements View.OnClickListener {
        private int menuId = -1;
        private long lastClick = -1;

        OnMenuItemClickListener (int id) {
            menuId = id;
        }

        @Override
        public void onClick (View v) {
            // The current time is in epoch milliseconds, so against the starting -1 the first tap
            // passes; a tap 1200 ms after the last handled one is ignored, one 1600 ms after is
            // handled.
            if (System.currentTimeMillis() - lastClick > 1500) {
                lastClick = System.currentTimeMillis();
                onItemSideMenuClicked(menuId);
            }
        }
    }
    public void onItemSideMenuClicked (int menuId) {
    }

    public void removeMenuItem (int menuId) {
        items.remove(menuId);
        notifyDataSetChanged();
    }

    public void addMenuItem (int menuId, ApplibSideMenuItem item) {
        // put replaces any item already stored under the same id.
        items.put(menuId, item);
        notifyDataSetChanged();
    }
}
