/*
 * Loads country data from the asset "country_list" and arranges it for an alphabetical, grouped
 * picker. load reads the asset as one string and parses a "commons" array of names and an "all"
 * array of code, name and flag entries. It sorts all names, then builds an optional recommended
 * group followed by one group per leading character. countriesByName backs the lookups by name.
 * Flags are decoded lazily from "flag/" assets and cached per Country. getOrCreate must run before
 * getInstance, and load before any groups or countries exist.
 */
package me.freecall.callindia.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.freecall.callgermany.R;
import me.freecall.callindia.util.BitmapLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hält Ländernamen und -kodes
 * vorgehalten als Assets-File
 * danach einzelne Länder als CountryGroup-Objekte
 */
public class CountryList {
  protected static CountryList instance;
  protected Context context;
  protected List<String> commonNames;
  protected List<String> allNames;
  protected Map<String, Country> countriesByName;
  protected List<CountryGroup> groups;

  public class CountryGroup {
    public String title;
    public List<String> items;
    public CountryGroup(char title) {
      this(String.valueOf(title));
    }
    public CountryGroup(String title) {
      this.title = title;
      this.items = new ArrayList<>();
    }

    public void addItem(String name) {
      this.items.add(name);
    }

    public List<String> getItems() {
      return this.items;
    }
    public String getItem(int index) {
      // An index past the end yields null instead of throwing.
      if (index < this.items.size()) return this.items.get(index);
      return null;
    }

    public String getTitle() {
      return this.title;
    }

    public boolean matchesLetter(char c) {
      return this.title.equals(String.valueOf(c));
    }
  }

  public class Country {
    public String code;
    public String name;
    public String flagPath;
    protected Bitmap flag;

    public Country(String code, String name, String flagPath) {
      this.code = code;
      this.name = name;
      this.flagPath = flagPath;
    }

    public Bitmap getFlag() {
      if (this.flag == null) {
        // A null result leaves flag unset, so the next call tries the asset again.
        this.flag = BitmapLoader.loadAssetBitmap(context, "flag/" + this.flagPath);
      }
      return this.flag;
    }
  }

  /**
   * Singleton: empfohlene Instantiierungsmethode
   */
  public static CountryList getOrCreate(Context context) {
    if (instance == null) instance = new CountryList(context);
    return instance;
  }

  /**
   * Singleton: Initialisierte Instanz holen
   */
  public static CountryList getInstance() {
    return instance;
  }

  /**
   * Erstellt Objekt und initialisiert leere Listen
   */
  protected CountryList(Context context) {
    this.context = context;
    this.commonNames = new ArrayList<>();
    this.allNames = new ArrayList<>();
    this.countriesByName = new HashMap<>();
    this.groups = new ArrayList<>();
  }

  /**
   * Füllt die Listen-Objekte aus dem Asset
   */
  public void load() {
    String data = this.readCountryAsset();
    // A missing or unreadable asset yields an empty string, and the lists then stay empty.
    if (data.length() > 0) {
      try {
        JSONObject obj = new JSONObject(data);
        this.parseCommons(obj);
        this.parseAll(obj);

        // buildGroups needs allNames already sorted, which parseAll does at its end.
        this.buildGroups();
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Alle Länder-Gruppen abfragen
   */
  public List<CountryGroup> getGroups() {
    return this.groups;
  }

  /**
   * Bestimmte Ländergruppe abfragen
   */
  public CountryGroup getGroup(int groupNo) {
    // When commons is non-empty, group 0 is the recommended group and the letter groups start at
    // 1.
    return this.groups.get(groupNo);
  }

  /**
   * Liste von Ländern einer bestimmten Gruppe abfragen
   */
  public List<String> getGroupItems(int groupNo) {
    return this.groups.get(groupNo).getItems();
  }

  /**
   * Bestimmtes Land einer bestimmten Gruppe abfragen
   */
  public String getGroupItem(int groupNo, int itemNo) {
    return this.groups.get(groupNo).getItem(itemNo);
  }

  /**
   * Erstellt aus den Listen-Objekten mehrerer Länder-Gruppen
   */
  protected void buildGroups() {
    if (this.commonNames != null && this.commonNames.size() > 0) {
      CountryGroup cgTop = new CountryGroup(this.context.getResources().getString(R.string.country_recommended));
      for (String country: this.commonNames) {
        cgTop.addItem(country);
      }
      this.groups.add(cgTop);
    }

    // The '\0' title never matches a real name, so the first name always opens a group, and this
    // placeholder is never added. For example, sorted "Albania", "Algeria", "Belgium" give groups
    // "A" [Albania, Algeria] and "B" [Belgium]. Names must be non-empty because charAt(0) is read.
    CountryGroup cg = new CountryGroup('\0');
    for (String country: this.allNames) {
      char curLetter = country.charAt(0);
      if (cg.matchesLetter(curLetter)) {
        cg.addItem(country);
      }
      else {
        cg = new CountryGroup(curLetter);
        cg.addItem(country);
        this.groups.add(cg);
      }
    }
  }

  /**
   * Extrahiert Commons-Liste
   */
  protected void parseCommons(JSONObject obj) {
    if (obj != null) {
      JSONArray commons;
      try {
        commons = obj.getJSONArray("commons");

        // The catch sits outside the loop, so one malformed entry stops parsing and keeps the
        // entries before it.
        for (int i = 0; i < commons.length(); ++i) {
          obj = commons.getJSONObject(i);
          String name = obj.getString("cname");
          this.commonNames.add(name);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Extrahiert Länderliste und Liste mit Länder-Instanzen
   */
  protected void parseAll(JSONObject obj) {
    if (obj != null) {
      JSONArray all;
      try {
        all = obj.getJSONArray("all");
        for (int i = 0; i < all.length(); ++i) {
          obj = all.getJSONObject(i);
          String code = obj.getString("ccode");
          String name = obj.getString("cname");
          String flagPath = obj.getString("cflag");

          Country country = new Country(code, name, flagPath);
          // A repeated name replaces the earlier Country in the map, while allNames keeps both
          // copies.
          this.countriesByName.put(name, country);
          this.allNames.add(name);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }

      // Sortieren
      Collections.sort(this.allNames);
    }
  }

  /**
   * Liest JSON-Daten aus Asset-File
   */
  protected String readCountryAsset() {
    StringBuilder returnString = new StringBuilder();

    AssetManager assman = this.context.getAssets();
    try (BufferedReader input = new BufferedReader(new InputStreamReader(assman.open("country_list")))) {
      String line = null;
      while((line = input.readLine()) != null) {
        // Line breaks are dropped, which JSON tolerates between tokens.
        returnString.append(line);
      }

    } catch (IOException e) {
      e.printStackTrace();
      // On a read error any partial text is discarded, so load sees an empty string.
      returnString.delete(0, returnString.length());
    }
    return returnString.toString().trim();
  }

  public Country getCountry(String countryName) {
    return this.countriesByName.get(countryName);
  }

  public String getCountryCode(String countryName) {
    Country c = this.countriesByName.get(countryName);
    if (c != null) return c.code;
    // An unknown name gives an empty string rather than null.
    return "";
  }
}
