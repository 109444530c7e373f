/*
 * Caches a row's child views by id, so that repeated lookups skip findViewById. Chained setters
 * for text, text color, bitmap and visibility all go through that cache.
 */
package me.freecall.callindia.ui.recyclerview.holder;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    private SparseArray<View> views;

    public ItemViewHolder(View itemView) {
        super(itemView);
        this.views = new SparseArray();
    }

    /**
     * The first lookup for an id stores the result of findViewById, and later calls return the
     * stored view. A null result is stored as well, so the search repeats every time. The cast is
     * unchecked, so asking for the wrong view type fails with a ClassCastException where the
     * caller assigns the result.
     */
    public <T extends View> T findView(int id) {
        View view = this.views.get(id);
        if (view == null) {
            view = this.itemView.findViewById(id);
            this.views.put(id, view);
        }

        return (T) view;
    }

    /**
     * 设置字符串
     */
    public ItemViewHolder setText(int id, String text) {
        TextView textView = this.findView(id);
        textView.setText(text);
        return this;
    }

    public ItemViewHolder setTextColor(int viewId, int textColor) {
        TextView view = this.findView(viewId);
        view.setTextColor(textColor);
        return this;
    }

    /**
     * 设置图片
     */
    public ItemViewHolder setImageBitmap(int id, Bitmap bitmap) {
        ((ImageView) this.findView(id)).setImageBitmap(bitmap);
        return this;
    }

    /**
     * The visible argument goes straight to View.setVisibility, so it takes View.VISIBLE,
     * INVISIBLE or GONE.
     */
    public ItemViewHolder setVisibility(int id, int visible) {
        View view = this.findView(id);
        view.setVisibility(visible);
        return this;
    }
}
