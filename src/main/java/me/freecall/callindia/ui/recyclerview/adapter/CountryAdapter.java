/*
 * Flattens CountryList's groups into one adapter sequence in which each group gives a header row
 * followed by one row per country. getPosition and locate convert between a group and a flat
 * position by walking the groups and counting one plus each group's size, and the view type,
 * header or country, follows from that. Country rows show name, flag and a selection mark, and a
 * click reports the group and the index within it.
 */
package me.freecall.callindia.ui.recyclerview.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

import me.freecall.callgermany.R;
import me.freecall.callindia.core.CountryList;
import me.freecall.callindia.ui.recyclerview.holder.ItemViewHolder;

/**
 * The groups of CountryList, each a header row followed by its countries; the selected country
 * is marked.
 */
public class CountryAdapter extends AdapterBase {
    protected static final int TYPE_HEADER = 0;
    protected static final int TYPE_COUNTRY = 1;

    protected Context context;
    /**
     * Empty until set, so no row is marked; rows are matched by country name.
     */
    protected String selectedCountry = "";

    public CountryAdapter(Context context) {
        this.context = context;
    }

    public void setSelectedCountry(String countryName) {
        this.selectedCountry = countryName;
    }

    protected List<CountryList.CountryGroup> getGroups() {
        return CountryList.getInstance().getGroups();
    }

    /**
     * Adapter position of a group's header row.
     */
    public int getPosition(int group) {
        // With groups of 3 and 5 countries, group 0 starts at 0, group 1 at 4, and getPosition(2)
        // is 10, which is the item count.
        List<CountryList.CountryGroup> groups = getGroups();
        int position = 0;
        for (int i = 0; i < group && i < groups.size(); i++) {
            position += 1 + groups.get(i).getItems().size();
        }
        return position;
    }

    /**
     * {group, index in the group}; the index is -1 for the group's header row.
     */
    protected int[] locate(int position) {
        List<CountryList.CountryGroup> groups = getGroups();
        for (int i = 0; i < groups.size(); i++) {
            int size = 1 + groups.get(i).getItems().size();
            // With group sizes 4 and 6 including headers, position 5 skips group 0 and gives {1,
            // 0}, and position 4 gives {1, -1}, the header.
            if (position < size) {
                return new int[]{i, position - 1};
            }
            position -= size;
        }
        // A position past the end gives {-1, -1}, which getItemViewType treats as a header.
        return new int[]{-1, -1};
    }

    @Override
    public int getItemCount() {
        return getPosition(getGroups().size());
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? TYPE_HEADER : TYPE_COUNTRY;
    }

    @Override
    protected int getLayoutId(int viewType) {
        return viewType == TYPE_HEADER ? R.layout.row_country_header : R.layout.row_country;
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        final int[] loc = locate(position);
        CountryList.CountryGroup group = getGroups().get(loc[0]);
        if (loc[1] < 0) {
            holder.setText(R.id.country_header_title, group.getTitle());
            return;
        }
        String name = group.getItem(loc[1]);
        holder.setText(R.id.country_name, name);
        CountryList.Country country = CountryList.getInstance().getCountry(name);
        // A name CountryList does not know leaves the flag empty.
        holder.setImageBitmap(R.id.country_flag, country != null ? country.getFlag() : null);
        // Visibility is set both ways because holders are reused; a recycled row would otherwise
        // keep an earlier mark.
        holder.setVisibility(R.id.country_selected, name.equals(selectedCountry) ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // Reports the group and index captured when the row was bound.
                    onItemClickListener.onItemClick(CountryAdapter.this, holder, loc[0], loc[1]);
                }
            }
        });
    }
}
