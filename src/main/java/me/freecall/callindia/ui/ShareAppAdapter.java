/*
 * Lists invite items as rows with an icon and a name, with a divider under each row except the
 * last.
 */
package me.freecall.callindia.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.freecall.callgermany.R;
import me.freecall.callindia.invite.InviteItem;

public class ShareAppAdapter extends BaseAdapter {
    protected List<InviteItem> items;

    /**
     * Keeps the caller's list itself, not a copy, so getCount and getView read its current
     * contents.
     */
    public ShareAppAdapter(Context context, List<InviteItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // A position past the end gives null instead of throwing.
        if (position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A row is inflated only when no recycled view is passed in to reuse.
        if (v == null) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_app_list_item, null);
        }
        InviteItem item = (InviteItem) getItem(position);
        ((ImageView) v.findViewById(R.id.icon_image_view)).setImageDrawable(item.getIcon());
        ((TextView) v.findViewById(R.id.app_name_text_view)).setText(item.getName());
        // The last row hides its divider; for example, with 3 items only position 2 has none.
        v.findViewById(R.id.divider_view).setVisibility(position == items.size() - 1 ? View.GONE : View.VISIBLE);
        return v;
    }
}
