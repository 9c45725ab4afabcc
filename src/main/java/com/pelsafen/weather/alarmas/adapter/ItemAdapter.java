/*
 * Generic list adapter over a caller-owned list; subclasses supply the row layout, an integer key
 * per item and the binding of the texts. getView reuses rows through a ViewHolder stored as the
 * row's tag and records each item's key both in the holder and on the action button. onClick turns
 * a tap on a row into onEdit, and a tap on the button into a popup menu offering edit or delete;
 * either way the listener receives the key.
 */
package com.pelsafen.weather.alarmas.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.pelsafen.weather.R;

import java.util.List;

public abstract class ItemAdapter<T> extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Kept by reference, not copied, so changes to the caller's list appear after
     * notifyDataSetChanged. getCount treats null as empty.
     */
    private List<T> items;
    private OnAlarmActionListener listener;
    /**
     * Resolved once in the constructor: index 0 is the edit title, index 1 the delete title.
     */
    private String[] menuTitles;

    ItemAdapter(Context context, List<T> items) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        menuTitles = new String[] {
                context.getString(R.string.ver_editar),
                context.getString(R.string.eliminar)
        };
    }

    abstract int getLayoutResId();

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return getKey(items.get(i));
    }

    abstract int getKey(T item);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(getLayoutResId(), parent, false);
            // The adapter is the click listener for both the row and its button; onClick tells
            // them apart by view id.
            convertView.setOnClickListener(this);
            holder = new ViewHolder(convertView);
            holder.actionButton.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        T item = items.get(position);
        // The key is refreshed on every bind, because a recycled row may now show a different
        // item.
        holder.itemId = getKey(item);

        // The button's tag holds the key as an Integer, which onClick casts back.
        holder.actionButton.setTag(holder.itemId);

        bindView(item, holder);

        return convertView;
    }

    abstract void bindView(T item, ViewHolder holder);

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // With no listener, every click is ignored. The button path also needs the non-null
            // tag set in getView.
            if (view.getId() == android.R.id.button1 && view.getTag() != null) {
                final Integer id = (Integer) view.getTag();
                PopupMenu menu = new PopupMenu(context, view);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Menu id 1 is edit; any other id, which here can only be 2, is delete.
                        if (menuItem.getItemId() == 1) {
                            listener.onEdit(id);
                        } else {
                            listener.onDelete(id);
                        }

                        return true;
                    }
                });
                Menu menuItems = menu.getMenu();
                menuItems.add(Menu.NONE, 1, 0, menuTitles[0]);
                menuItems.add(Menu.NONE, 2, 0, menuTitles[1]);
                menu.show();
            } else {
                // The row's tag is its ViewHolder, so onEdit receives the key of the item
                // currently bound.
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder != null) {
                    listener.onEdit(holder.itemId);
                }
            }
        }
    }

    public void setListener(OnAlarmActionListener listener) {
        this.listener = listener;
    }

    public interface OnAlarmActionListener {
        void onEdit(int itemId);
        void onDelete(int itemId);
    }

    public static class ViewHolder {
        int itemId;
        public TextView titleView;

        TextView subtitleView;
        View actionButton;

        ViewHolder(View convertView) {
            titleView = convertView.findViewById(android.R.id.text1);
            subtitleView = convertView.findViewById(android.R.id.text2);
            actionButton = convertView.findViewById(android.R.id.button1);
        }
    }
}
