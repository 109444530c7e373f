/*
 * Shows the user's grouped call history in a RecyclerView, or an empty-state view when there are
 * no groups. The adapter is created once and loaded with the account uid as its query, and
 * refreshList queries again and switches between the list and the empty view. The call button on a
 * row passes that group's number, code and country to RecordSelectListener. The delete button
 * removes the group's records from CallHistory and then refreshes.
 */
package me.freecall.callindia.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import me.freecall.callgermany.R;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.history.CallHistory;
import me.freecall.callindia.ui.recyclerview.SwipeItemLayout;

public class CallRecordFragment extends Fragment implements CallRecordAdapter.RecordActionListener {
    protected RecyclerView recordList;
    protected View rootView;
    protected CallRecordAdapter adapter;
    protected RecordSelectListener listener;
    protected ViewGroup emptyContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_call_list, container, false);
        // The adapter outlives view recreation. Only the first view creation builds and loads it,
        // using refreshGroups, which does not notify.
        if (adapter == null) {
            adapter = new CallRecordAdapter(getActivity());
            adapter.refreshGroups(AccountManager.peekInstance().getUid());
            adapter.setListener(this);
        }

        recordList = rootView.findViewById(R.id.call_record_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recordList.setLayoutManager(layoutManager);
        recordList.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(getActivity()));
        recordList.setHasFixedSize(true);
        recordList.setAdapter(adapter);
        recordList.addItemDecoration(new RecordItemDecoration());

        emptyContainer = rootView.findViewById(R.id.call_empty_container);
        if (adapter.getGroupCount() == 0) {
            emptyContainer.setVisibility(View.VISIBLE);
            recordList.setVisibility(View.GONE);
        } else {
            emptyContainer.setVisibility(View.GONE);
            recordList.setVisibility(View.VISIBLE);
        }

        return rootView;
    }


    /**
     * Must run after onCreateView, since it uses the views and the adapter set there. setQuery
     * notifies only on a change, but the visibility switch runs regardless.
     */
    public void refreshList() {
        adapter.setQuery(AccountManager.peekInstance().getUid());
        if (adapter.getGroupCount() == 0) {
            emptyContainer.setVisibility(View.VISIBLE);
            recordList.setVisibility(View.GONE);
        } else {
            // Views change only when the list is hidden, that is, when leaving the empty state.
            if (recordList.getVisibility() != View.VISIBLE) {
                emptyContainer.setVisibility(View.GONE);
                recordList.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setListener(RecordSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCallClicked(CallRecordAdapter adapter, View view, int position) {
        String number = adapter.getNumber(position);
        String countryCode = adapter.getCountryCode(position);
        String country = adapter.getCountry(position);
        // An empty number means the position lay outside the groups, so nothing is reported.
        if (listener != null && number != null && number.length() > 0) {
            listener.onRecordSelected(number, countryCode, country);
        }
    }

    @Override
    public void onDeleteClicked(CallRecordAdapter adapter, View view, int position) {
        String number = adapter.getNumber(position);
        String countryCode = adapter.getCountryCode(position);
        if (number.length() > 0) {
            // Deletes by number and country code, so all calls in the group go together;
            // refreshList then queries the history again.
            CallHistory.getInstance().deleteRecords(number, countryCode);
            refreshList();
        }
    }

    public interface RecordSelectListener {
        void onRecordSelected(String number, String countryCode, String country);
    }
}
