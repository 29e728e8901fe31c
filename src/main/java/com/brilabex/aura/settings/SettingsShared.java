/*
 * Keeps a fixed set of named settings, each with an ini key and a default, backed by shared
 * preferences. initInstance must run first; until then getInstance returns null. The constructor
 * loads any value saved by an earlier run for each key. Values from the ini file arrive through
 * Key.setReadValue and are saved to preferences, while setInt and setBoolean write an int cache
 * and preferences. Getters return a cached int if present, else the read value, else the default.
 */
package com.brilabex.aura.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SettingsShared {

    private static final String PREFS_NAME = "BrilabexPreferences";

    @Retention(RetentionPolicy.SOURCE)
    public @interface BtMode {
        public static final int AUTO = 0;
        public static final int SCO = 1;
        public static final int VOICE_RECOGNITION = 2;
    }

    /**
     * The KeyName constants double as the indexes of mKeys and mCachedInts.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface KeyName {
        public static final int FLURRY = 0;
        public static final int BLUETOOTH_HFP_DELAY = 1;
        public static final int BLUETOOTH_HEADSET_MODE = 2;
        public static final int INTERNET = 3;
        public static final int PLAY_OVER_BLUETOOTH = 4;
    }

    /**
     * readValue stays null until a value comes from preferences or the ini file; only a null
     * readValue lets SettingsIni fill it.
     */
    static class Key {
        int keyName;
        String iniFileKey;
        String defaultValue;
        String readValue;

        public Key(int keyName, String iniFileKey, String defaultValue) {
            // Guarantees a default, which getString falls back to and trims when nothing was read.
            if(defaultValue == null) {
                throw new IllegalArgumentException("defaultValue must not be null");
            }
            this.keyName = keyName;
            this.iniFileKey = iniFileKey;
            this.defaultValue = defaultValue;
            this.readValue = null;
        }

        void setReadValue(String v) {
            readValue = v;
            // Saves under the ini key name, which is the same name addKey looks up on the next
            // start.
            SettingsShared shared = getInstance();
            if (shared != null) {
                shared.saveValueToSharedPrefs(iniFileKey, v);
            }
        }
    }

    private static SettingsShared mInstance = null;

    private SharedPreferences mPrefs;

    private SparseArray<Key> mKeys = new SparseArray<>();
    /**
     * Holds ints written by setInt or parsed by getInt. Once an entry exists, getInt and
     * getBoolean return it without reading the string value again.
     */
    private SparseIntArray mCachedInts = new SparseIntArray();

    private SettingsShared(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        addKey(new Key(KeyName.FLURRY, "m_bFlurry", "1"));
        addKey(new Key(KeyName.BLUETOOTH_HFP_DELAY, "m_nBluetoothHfpDelay", "3000"));
        addKey(new Key(KeyName.BLUETOOTH_HEADSET_MODE, "m_nBluetoothHeadsetMode", "0"));
        addKey(new Key(KeyName.INTERNET, "m_bSetInternet", "1"));
        addKey(new Key(KeyName.PLAY_OVER_BLUETOOTH, "m_bPlayOverBluetooth", "1"));
    }

    public static void initInstance(Context context) {
        mInstance = new SettingsShared(context);
    }

    private void saveValueToSharedPrefs(String keyName, String value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(keyName, value);
        editor.apply();
    }

    public static SettingsShared getInstance() {
        return mInstance;
    }

    public static void destroy() {
        mInstance = null;
    }

    private void addKey(Key k) {
        mKeys.put(k.keyName, k);

        // Restores a saved value, which then wins over the default and keeps the ini file from
        // filling this key.
        if(mPrefs.contains(k.iniFileKey)) {
            k.readValue = mPrefs.getString(k.iniFileKey, "");
        }
    }

    public String getString(@KeyName int keyName) {
        Key key = mKeys.get(keyName);

        // Only the five keys added in the constructor exist; any other number throws.
        if(key == null) {
            throw new IllegalStateException("key " + keyName + " was not intialized.");
        }
        String retVal = null;
        if(key.readValue != null) {
            retVal = key.readValue.trim();
        }
        else {
            retVal = key.defaultValue.trim();
        }
        return retVal;
    }

    public boolean getBoolean(@KeyName int keyName) {
        boolean rVal = false;

        int cachedIndex = mCachedInts.indexOfKey(keyName);
        if(cachedIndex >=0) {
            // cached
            rVal = (mCachedInts.valueAt(cachedIndex) != 0);
        }
        else {
            String sVal = getString(keyName);
            // Unlike getInt, this result is not cached, so a changed read value shows up here
            // unless the key was cached first.
            rVal = sVal.equals("1") || sVal.compareToIgnoreCase("true") == 0;
        }

        return rVal;
    }

    public int getInt(@KeyName int keyName) {
        int rVal = -1;

        int cachedIndex = mCachedInts.indexOfKey(keyName);
        if(cachedIndex >=0) {
            // cached
            rVal = mCachedInts.valueAt(cachedIndex);
        }
        else {
            String sVal = getString(keyName);
            try {
                // Unparsable text leaves -1, and that -1 is cached like a real value; "3000" would
                // parse and be cached as 3000.
                rVal = Integer.parseInt(sVal);
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            mCachedInts.put(keyName, rVal);
        }

        return rVal;
    }

    public void setInt(@KeyName int keyName, int value) {
        // Updates the cache but not readValue, so getString still returns the older text.
        mCachedInts.put(keyName, value);

        Key key = mKeys.get(keyName);
        if (key != null) {
            saveValueToSharedPrefs(key.iniFileKey, String.valueOf(value));
        }
        else {
            Log.e(SettingsShared.class.getSimpleName(), "Unable to save setting: " + keyName);
        }
    }

    public void setBoolean(@KeyName int keyName, boolean value) {
        // Stored as 1 or 0, which getBoolean reads back as true or false.
        setInt(keyName, (value == true ? 1 : 0));
    }

    SparseArray<Key> getKeys() {
        return mKeys;
    }
}
