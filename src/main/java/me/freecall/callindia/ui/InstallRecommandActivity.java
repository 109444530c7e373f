/*
 * Lists recommended apps through InstallAdapter in a vertical RecyclerView, and launches the
 * tapped app's package through AppLauncher. The activity is the adapter's item click listener, and
 * the toolbar back arrow closes it.
 */
package me.freecall.callindia.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import me.freecall.callgermany.R;
import me.freecall.callindia.apps.AppList;
import me.freecall.callindia.ui.recyclerview.adapter.InstallAdapter;
import me.freecall.callindia.util.AppLauncher;

/**
 * InstallRecommandActivity
 */
public class InstallRecommandActivity extends AppCompatActivity implements
        InstallAdapter.InstallItemClickListener {

    private RecyclerView recyclerView;
    private InstallAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_recommand);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.toolbar_back);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        recyclerView = findViewById(R.id.install_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's items
        // change.
        recyclerView.setHasFixedSize(true);

        adapter = new InstallAdapter(this);
        adapter.setItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(int pos, AppList.PromoApp app) {
        // Only the package name of the tapped app is used; the position is ignored.
        AppLauncher.launch(this, app.packageName);
    }
}
