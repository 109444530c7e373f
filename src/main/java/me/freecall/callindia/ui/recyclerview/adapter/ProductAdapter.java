/*
 * Shows credit products as rows with credits, price, an optional struck-through original price and
 * an optional hot badge, and passes taps to an optional listener. The list starts empty, so no
 * rows appear until loadProducts copies BillingManager's products and redraws every row. Binding
 * reads only that copy, so later changes in BillingManager stay hidden until the next load.
 */
package me.freecall.callindia.ui.recyclerview.adapter;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.freecall.callgermany.R;
import me.freecall.callindia.billing.BillingManager;
import me.freecall.callindia.billing.Product;
import me.freecall.callindia.ui.recyclerview.holder.ItemViewHolder;

/**
 * The credit products that BillingManager has loaded.
 */
public class ProductAdapter extends AdapterBase {
    protected List<Product> products = new ArrayList<>();
    protected ProductClickListener clickListener;

    public void setClickListener(ProductClickListener listener) {
        this.clickListener = listener;
    }

    public void loadProducts() {
        // A new list is built on every load, and notifyDataSetChanged then rebinds all rows from
        // it.
        products = new ArrayList<>(BillingManager.peekInstance().getProducts());
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.row_product;
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        final Product product = products.get(position);
        holder.setText(R.id.product_credits, String.valueOf(product.credits));
        holder.setText(R.id.product_price, product.price);
        // displayPrice is the price before the discount, shown struck through.
        TextView original = holder.findView(R.id.product_original_price);
        original.setText(product.displayPrice);
        // The strike flag is ORed into the existing paint flags on every bind. A recycled view
        // already carries it, and every row wants it anyway.
        original.setPaintFlags(original.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // A discount below 1.0 marks a reduced price. For example, 0.8 shows the original price,
        // while 1.0 hides it.
        original.setVisibility(product.discount < 1.0 ? View.VISIBLE : View.GONE);
        holder.setVisibility(R.id.product_hot, product.hot ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position is read at tap time; the product is the one captured when the
                    // row was bound.
                    clickListener.onProductClick(holder.getAdapterPosition(), product);
                }
            }
        });
    }

    public interface ProductClickListener {
        void onProductClick(int pos, Product product);
    }
}
