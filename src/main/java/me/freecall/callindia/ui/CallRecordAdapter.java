/*
 * Turns the call history returned by CallHistory.getRecords into a RecyclerView list with one row
 * for each distinct pair of country and number. refreshGroups rebuilds the groups and reports
 * whether anything changed, and setQuery notifies the view only when it did. Each group keeps its
 * calls as CallItem entries and builds its own label from the latest start time. Row buttons
 * report the clicked position through RecordActionListener, and the getters turn a position back
 * into that group's number, code and country.
 */
package me.freecall.callindia.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.freecall.callgermany.R;
import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.history.CallHistory;
import me.freecall.callindia.history.CallRecord;
import me.freecall.callindia.util.SimSlotUtil;

public class CallRecordAdapter extends RecyclerView.Adapter {
    public Context context;
    protected List<CallGroup> groups;
    protected RecordActionListener listener;
    /**
     * The query last applied; refreshGroups compares it to skip a rebuild.
     */
    protected String currentQuery = "";

    public CallRecordAdapter(Context context) {
        this.context = context;
        groups = new ArrayList<>();
    }

    /**
     * Returns true when the groups changed and the view should be notified. A null or empty query,
     * or a null result, clears the groups and reports a change only if there were groups before.
     * The same query with the same total record count keeps the old groups and returns false.
     */
    public boolean refreshGroups(String query) {
        final int oldCount = groups.size();
        if (query == null || query.length() == 0) {
            currentQuery = "";
            groups.clear();
            return oldCount != 0;
        } else {
            List<CallRecord> newRecords = CallHistory.getInstance().getRecords(query);
            if (newRecords == null) {
                currentQuery = query;
                groups.clear();
                return oldCount != 0;
            } else {
                int oldRecordCount = getRecordCount();
                if (currentQuery.equals(query) && oldRecordCount == newRecords.size()) {
                    currentQuery = query;
                    return false;
                } else {
                    groups.clear();
                    currentQuery = query;
                    // Records with the same country and number share one group
                    Map<String, Integer> groupIndex = new HashMap<>();
                    for (CallRecord source : newRecords) {
                        // The key joins country name and number with an underscore, for example
                        // India_12345. The map holds the index of each key's group, so groups keep
                        // the order in which their first record appears.
                        final String key = source.countryName + "_" + source.phoneNumber;
                        if (groupIndex.containsKey(key)) {
                            groups.get(groupIndex.get(key)).addRecord(source);
                        } else {
                            CallGroup group = new CallGroup(source.phoneNumber, source.countryCode, source.countryName);
                            group.addRecord(source);
                            groups.add(group);
                            groupIndex.put(key, groups.size() - 1);
                        }
                    }
                    return true;
                }
            }
        }
    }

    public void setQuery(String query) {
        if (refreshGroups(query)) {
            notifyDataSetChanged();
        }
    }

    /**
     * A position at or past the end gives an empty string, which CallRecordFragment treats as no
     * record.
     */
    public String getNumber(int pos) {
        if (pos < groups.size()) {
            return groups.get(pos).number;
        }
        return "";
    }

    public String getCountryCode(int pos) {
        if (pos < groups.size()) {
            return groups.get(pos).countryCode;
        }
        return "";
    }

    public String getCountry(int pos) {
        if (pos < groups.size()) {
            return groups.get(pos).country;
        }
        return "";
    }

    public int getGroupCount() {
        return groups.size();
    }

    public int getRecordCount() {
        int count = 0;
        for (CallGroup group : groups) {
            count += group.records.size();
        }
        return count;
    }

    public void setListener(RecordActionListener listener) {
        this.listener = listener;
    }

    public RecordViewHolder createRecordHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_record_list_item, parent, false);
        return new RecordViewHolder(view);
    }

    public void bindRecordItem(RecordViewHolder holder, int position) {
        CallGroup group = groups.get(position);
        String number = group.getDisplayNumber();
        // A leading 0091 is removed from the shown text only, for example 0091123 becomes 123. In
        // the global build the number starts with +, so nothing is stripped.
        if (number.startsWith("0091")) {
            number = number.substring(4);
        }
        holder.numberText.setText(number);
        holder.timeText.setText(group.getDisplayText());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRecordHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRecordItem((RecordViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * One call of a group: its duration in whole seconds, its end state and its start time, all
     * taken from the record.
     */
    public class CallItem {
        public int duration;
        public int status;
        public long startTime;
    }

    /**
     * Calls to one number, with lastTime as the newest start time seen and displayText as the
     * label shown under the number.
     */
    public class CallGroup {
        protected String number;
        protected String countryCode;
        protected String country;
        protected List<CallItem> records = new ArrayList<>();
        protected long lastTime;
        protected String displayText;
        protected int connectedCount;

        public CallGroup(String number, String countryCode, String country) {
            this.number = number;
            this.countryCode = countryCode;
            this.country = country;
            connectedCount = 0;
            lastTime = 0;
        }

        public void addRecord(CallRecord callRecord) {
            // Records for another number are ignored, so a group holds only calls to its own
            // number.
            if (!callRecord.phoneNumber.equals(number)) {
                return;
            }
            CallItem record = new CallItem();
            // callTime is divided by 1000 and truncated; for example, 65400 becomes 65, the value
            // formatDuration receives.
            record.duration = callRecord.callTime / 1000;
            record.startTime = callRecord.startTime;
            record.status = callRecord.endState;
            // When the second record arrives, the label drops the duration and keeps only the
            // timestamp of the newest call so far.
            if (records.size() == 1) {
                displayText = SimSlotUtil.formatTimestamp(lastTime, context);
            }
            // Only a newer start time changes the label. For example, a first call at t=100
            // lasting 30 s gives "time(100)  30 s", a second call at t=50 turns the label into
            // "time(100)", and a third at t=200 makes it "time(200)".
            if (lastTime < record.startTime) {
                lastTime = record.startTime;
                if (records.size() == 0) {
                    if (record.duration == 0) {
                        displayText = SimSlotUtil.formatTimestamp(lastTime, context) + "  " + context.getString(R.string.call_not_connected);
                    } else {
                        displayText = SimSlotUtil.formatTimestamp(lastTime, context) + "  " + SimSlotUtil.formatDuration(record.duration, context);
                    }
                } else {
                    displayText = SimSlotUtil.formatTimestamp(lastTime, context);
                }
            }
            records.add(record);
        }

        public String getDisplayText() {
            return displayText;
        }


        public String getDisplayNumber() {
            String number = this.number;
            // Global builds show the number as +code and a space before it, for example +91 12345.
            if(CallIndiaApplication.isGlobalBuild()) {
                number = "+" + countryCode + " " + this.number;
            }

            // A count in brackets is added only for groups of two or more calls, for example 12345
            // (3).
            if (records.size() == 1) {
                return number;
            }

            return number + " (" + records.size() + ")";
        }
    }

    public class RecordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView numberText;
        TextView timeText;

        public RecordViewHolder(View itemView) {
            super(itemView);
            numberText = itemView.findViewById(R.id.call_item_number);
            timeText = itemView.findViewById(R.id.call_item_time);
            itemView.findViewById(R.id.btn_callout).setOnClickListener(this);
            itemView.findViewById(R.id.delete).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int pos;
            int id = v.getId();
            if (id == R.id.btn_callout) {
                // getLayoutPosition gives the row's current index, which the listener maps back to
                // a group through the getters.
                pos = getLayoutPosition();
                if (listener != null) {
                    listener.onCallClicked(CallRecordAdapter.this, v, pos);
                }
            } else if (id == R.id.delete) {
                pos = getLayoutPosition();
                if (listener != null) {
                    listener.onDeleteClicked(CallRecordAdapter.this, v, pos);
                }
            }
        }
    }

    public interface RecordActionListener {
        void onCallClicked(CallRecordAdapter callRecordAdapter, View view, int position);

        void onDeleteClicked(CallRecordAdapter adapter, View view, int position);
    }
}
