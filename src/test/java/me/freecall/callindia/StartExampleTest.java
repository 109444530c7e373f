/*
 * Smoke test of app startup. It calls AppHost.server(), binds the SIP service to the Robolectric
 * application and drives MainActivity through its full setup, then waits for AccountManager to
 * hold a uid. It prints the toolbar title, the drawer header's uid text, two drawer menu titles
 * and the selected bottom tab index, and checks that the header shows the uid.
 */
package me.freecall.callindia;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.freecall.callgermany.R;
import me.freecall.callindia.core.AccountManager;
import me.freecall.callindia.ui.MainActivity;

/** The start: the app under Robolectric, against the replacement server; prints the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartExampleTest {
    /**
     * JUnit runs this after every test, including one that fails.
     */
    @After
    public void tearDown() throws Exception {
        AppHost.forgetSingletons();
    }

    @Test
    public void startsAndShowsMainScreen() {
        AppHost.server();
        AppHost.bindSipService(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The header text and the assertion below both depend on the uid, so reading waits until
        // AccountManager has a non-empty one.
        AppHost.runUntil(() -> AccountManager.peekInstance().getUid().length() > 0);

        NavigationView drawer = main.findViewById(R.id.navigation_view);
        String uid = ((TextView) drawer.getHeaderView(0).findViewById(R.id.uid)).getText().toString();
        System.out.println("Toolbar:  " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        System.out.println("Drawer:   " + uid);
        System.out.println("          " + drawer.getMenu().findItem(R.id.navigation_balance).getTitle());
        System.out.println("          " + drawer.getMenu().findItem(R.id.navigation_rate).getTitle());
        System.out.println("Tab:      " + ((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar))
                .getCurrentSelectedPosition());
        // endsWith accepts any text placed before the uid in the header.
        assertTrue(uid.endsWith(AccountManager.peekInstance().getUid()));
    }
}
