package me.freecall.callindia.ui.recyclerview.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import me.freecall.callindia.ui.recyclerview.holder.ItemViewHolder;

/**
 * Base of the list adapters: each view type inflates its own row layout into an ItemViewHolder.
 */
public abstract class AdapterBase extends RecyclerView.Adapter<ItemViewHolder> {
    protected OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * The row layout of a view type.
     */
    protected abstract int getLayoutId(int viewType);

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false);
        return new ItemViewHolder(view);
    }

    public interface OnItemClickListener {
        void onItemClick(AdapterBase adapter, ItemViewHolder viewHolder, int group, int position);
    }
}
