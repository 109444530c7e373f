/*
 * Lets the user pick the calling country from a grouped list with an alphabet side bar. onCreate
 * fills a RecyclerView through CountryAdapter, marking the name saved in CallSettings as selected,
 * and a tap saves the chosen name and closes the screen. The side bar lists group titles from the
 * second group on, so a letter index is shifted by one before being turned into an adapter
 * position.
 */
package me.freecall.callindia.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.freecall.callgermany.R;
import me.freecall.callindia.core.CallSettings;
import me.freecall.callindia.core.CountryList;
import me.freecall.callindia.ui.recyclerview.adapter.AdapterBase;
import me.freecall.callindia.ui.recyclerview.adapter.CountryAdapter;
import me.freecall.callindia.ui.recyclerview.holder.ItemViewHolder;

public class CountrySelectActivity extends AppCompatActivity implements SideAlphabetBar.OnAlphabetClickListener, AdapterBase.OnItemClickListener {
    protected RecyclerView countryList;
    protected CountryAdapter countryAdapter;
    protected SideAlphabetBar sideAlphabetBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_select);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);
        toolbar.setNavigationOnClickListener(onClickListener);

        countryList = findViewById(R.id.country_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        countryList.setLayoutManager(layoutManager);
        countryList.setHasFixedSize(true);

        countryAdapter = new CountryAdapter(this);
        String countryName = CallSettings.current().getCountryName();
        countryAdapter.setSelectedCountry(countryName);
        countryAdapter.setOnItemClickListener(this);
        countryList.setAdapter(countryAdapter);
        setupSideBar();
    }

    protected void setupSideBar() {
        sideAlphabetBar = findViewById(R.id.side_alphabet_bar);
        List<CountryList.CountryGroup> groups = CountryList.getInstance().getGroups();
        List<String> titleList = new ArrayList<String>();
        // Starts at 1, so the first group gets no letter; onAlphabetClick adds the 1 back.
        for (int i = 1; i < groups.size(); i++) {
            CountryList.CountryGroup group = groups.get(i);
            titleList.add(group.getTitle());
        }
        // With no titles, the bar gets neither a list nor a listener.
        if (titleList.size() > 0) {
            sideAlphabetBar.setAlphabetList(titleList);
            sideAlphabetBar.setOnAlphabetClickListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterBase adapter, ItemViewHolder viewHolder, int group, int position) {
        String countryName = CountryList.getInstance().getGroupItem(group, position);
        // Only a non-empty name is committed, but the screen closes either way.
        if (countryName != null && countryName.length() > 0) {
            CallSettings.current().setCountryName(countryName).commit();
        }
        finish();
    }

    @Override
    public void onAlphabetClick(int index, String alphabet) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) countryList.getLayoutManager();
        int position = countryAdapter.getPosition(index + 1);
        // Offset 0 places that position at the top of the list.
        layoutManager.scrollToPositionWithOffset(position, 0);
    }

    /**
     * The toolbar back arrow closes the screen without changing the setting.
     */
    protected View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
}
