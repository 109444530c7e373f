/*
 * Lists the promoted apps held by the AppList singleton, filling each row's title, description and
 * icon and passing taps to an optional listener. The list is read once, in the constructor. Each
 * icon comes from the package manager. An installed package shows its own icon, and a package that
 * isn't found shows the system's default activity icon.
 */
package me.freecall.callindia.ui.recyclerview.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import me.freecall.callgermany.R;
import me.freecall.callindia.apps.AppList;
import me.freecall.callindia.ui.recyclerview.holder.ItemViewHolder;

/**
 * The promoted apps of AppList; an installed one shows its own icon.
 */
public class InstallAdapter extends AdapterBase {
    protected Context context;
    protected List<AppList.PromoApp> apps;
    protected InstallItemClickListener itemClickListener;

    public InstallAdapter(Context context) {
        this.context = context;
        // Read once here. getItemCount and onBindViewHolder both use this same reference
        // afterwards.
        this.apps = AppList.getInstance().getApps();
    }

    public void setItemClickListener(InstallItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.row_install;
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        final AppList.PromoApp app = apps.get(position);
        holder.setText(R.id.install_title, app.title);
        holder.setText(R.id.install_desc, app.description);
        ImageView icon = holder.findView(R.id.install_icon);
        PackageManager pm = context.getPackageManager();
        try {
            // getApplicationIcon throws NameNotFoundException when the package isn't installed,
            // and that exception selects the fallback icon.
            icon.setImageDrawable(pm.getApplicationIcon(app.packageName));
        } catch (PackageManager.NameNotFoundException e) {
            icon.setImageDrawable(pm.getDefaultActivityIcon());
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The position is read when the tap happens, not when the row was bound, so a
                    // row that has moved since reports where it is now.
                    itemClickListener.onItemClick(holder.getAdapterPosition(), app);
                }
            }
        });
    }

    public interface InstallItemClickListener {
        void onItemClick(int pos, AppList.PromoApp app);
    }
}
