/*
 * Holds one process-wide list of promoted apps. The list is replaced as a whole from a JSON array
 * and read back as copies. init must run before getInstance returns anything but null. load and
 * the readers lock on the instance, so a reader never sees a half-filled list. Each array entry
 * needs the keys desc, title, icon and package; an entry that lacks one is logged and skipped
 * while the rest still load.
 */
package me.freecall.callindia.apps;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basis-Klasse für Promo-Funktion
 * aus JSON-Objekten werden Infos für Promotion ausgelesen
 */
public class AppList {
  public class PromoApp {
    public String description;
    public String title;
    public String iconUrl;
    public String packageName;
  }

  private static AppList instance;
  private List<PromoApp> apps = new ArrayList<PromoApp>();

  private AppList() {
  }

  /**
   * Classic singleton initiation
   */
  public static void init() {
    if (instance == null) instance = new AppList();
  }

  /**
   * Singleton-getter
   */
  public static AppList getInstance() {
    return instance;
  }

  /**
   * beladet Liste anhand von JSON-Objekt
   */
  public void load(JSONArray jarr) {
    synchronized(this) {
      // Clearing first means a null or empty array leaves the list empty instead of keeping the
      // previous entries.
      this.apps.clear();
      if (jarr != null && jarr.length() > 0) {
        for (int i = 0; i < jarr.length(); ++i) {
          try {
            JSONObject obj = jarr.getJSONObject(i);

            PromoApp app = new PromoApp();
            app.description = obj.getString("desc");
            app.title = obj.getString("title");
            app.iconUrl = obj.getString("icon");
            app.packageName = obj.getString("package");

            this.apps.add(app);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * holt Kopie der Liste für lesenden Zugriff
   */
  public List<PromoApp> getApps() {
    // The copy is built under the lock, but it holds the same PromoApp objects, so edits to an
    // element show through to the stored list.
    List<PromoApp> appCopy = new ArrayList<PromoApp>();
    synchronized(this) {
      for (int i = 0; i < this.apps.size(); ++i) {
        appCopy.add(this.apps.get(i));
      }
    }
    return appCopy;
  }

  /**
   * Hat man Apps?
   */
  public synchronized boolean hasApps() {
    return this.apps.size() > 0;
  }
}
