/*
 * Reads key=value settings from settings.ini and then settings_overload.ini into a lazily created
 * singleton. Each line goes through checkKey, which fills this class's fields and passes any other
 * key on to the SettingsShared singleton. For keys handled here, the overload file is read second,
 * so its values replace those from settings.ini. If settings.ini cannot be opened, a flag makes
 * the next getInstance call try again.
 */
package com.brilabex.aura.settings;

import android.media.AudioManager;
import android.util.Log;
import android.util.SparseArray;

import com.brilabex.aura.ProjectsConsts;
import com.brilabex.aura.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class SettingsIni {
    private static final String LOG_TAG = SettingsIni.class.getName();

    private static SettingsIni mInstance = null;
    /**
     * Set when settings.ini could not be opened; while it is true, every getInstance call reloads
     * into the existing instance.
     */
    private static boolean mShouldReload = false;

    private OnBackButtonVal mOnBackButtonVal = OnBackButtonVal.Exit;
    private boolean mbForce3dBlit = false;
    private boolean mbFcdOnBoot = false;
    private boolean mbUseBluetoothHfp = false;
    private boolean mbAndroidDebug = false;
    private int mnAudioStreamType = 0;
    private boolean mbOverrideNetConnected = false;
    private boolean mbLocationProviderLogging = false;

    public enum OnBackButtonVal {
        Minimize,
        Exit,
        Disabled;

        /**
         * Matching ignores case. Both "disable" and "disabled" give Disabled, and any unrecognized
         * text falls back to Exit.
         */
        static  OnBackButtonVal fromString(String s)
        {
            if(s.compareToIgnoreCase("minimize") == 0) {
                return OnBackButtonVal.Minimize;
            }
            else if(s.compareToIgnoreCase("disable") == 0 || s.compareToIgnoreCase("disabled") == 0) {
            return OnBackButtonVal.Disabled;
            }
            else {
                return OnBackButtonVal.Exit;
            }
        }
    }

    private SettingsIni() {}

    public static SettingsIni getInstance() {
        // A reload keeps the existing object, so fields absent from the files keep their earlier
        // values.
        if(mInstance == null || mShouldReload) {
            load();
        }
        return mInstance;
    }

    /**
     * Clears only the instance; the reload flag is kept, and the next getInstance builds a fresh
     * object from the files.
     */
    public static void destroy() {
        mInstance = null;
    }

    private static void load() {
        if(mInstance == null) {
            mInstance = new SettingsIni();
        }
        // The overload file is read only after settings.ini opened, and its own result is ignored.
        if(loadFromFile("settings.ini")) {
            mShouldReload = false;
            loadFromFile("settings_overload.ini");
        }
        else {
            // try to reload settings on next entry
            mShouldReload = true;
            Log.e(LOG_TAG, "settings.ini not loaded. Will try to reload");
        }
    }

    private void checkKey(String key, String value) {
        if(key.compareToIgnoreCase("onBackBtn") == 0) {
            mOnBackButtonVal = OnBackButtonVal.fromString(value);
        }
        else if(key.compareTo("m_bFcdOnBoot") == 0) {
            mbFcdOnBoot = getBoolean(value);
        }
        else if(key.compareToIgnoreCase("m_bForce3DBlit") == 0) {
            mbForce3dBlit = getBoolean(value);
        }
        else if(key.compareToIgnoreCase("m_bUseBluetoothHfp") == 0) {
            mbUseBluetoothHfp = getBoolean(value);
        }
        else if(key.compareToIgnoreCase("m_bAndroidDebug") == 0) {
            mbAndroidDebug = getBoolean(value);
        }
        else if(key.compareToIgnoreCase("m_nAudioStreamType") == 0) {
            mnAudioStreamType = getInt(value, 0);
        }
        else if(key.compareToIgnoreCase("m_bOverrideNetworkConnected") == 0) {
            mbOverrideNetConnected = getBoolean(value);
        }
        else if(key.compareToIgnoreCase("m_bLocationProviderLogging") == 0) {
            mbLocationProviderLogging = getBoolean(value);
        }
        else {
            checkKeyShared(key, value);
        }
    }

    /**
     * Returns false only when the file cannot be opened. A read error part way through is logged,
     * keeps the lines already applied, and still returns true.
     */
    private static boolean loadFromFile(String fileName) {
        String filePath = Utils.getBrilabexDirPath() + "/" + Utils.getIniFilesDir() + "/" + fileName;

        final File file = new File(filePath);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        String line = null;
        try {
            while ((line = br.readLine()) != null) {
                line = line.trim();
                // Lines starting with a semicolon are comments. Splitting on every '=' keeps only
                // the first two pieces: "a = b = c" gives key "a" and value "b", while "a=" yields
                // a single piece and is skipped.
                if(!line.startsWith(";") && line.contains("=")) {
                    String splitKeyValue[] = line.split("=");
                    if(splitKeyValue.length > 1) {
                        mInstance.checkKey(splitKeyValue[0].trim(), splitKeyValue[1].trim());
                    }
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                br.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public OnBackButtonVal getOnBackButton() {
        return mOnBackButtonVal;
    }

    public boolean getForce3DBlit() {
        return mbForce3dBlit;
    }

    public boolean getFcdOnBoot() {
        return mbFcdOnBoot;
    }

    public boolean getUseBluetoothHfp() {
        return mbUseBluetoothHfp;
    }

    public boolean getAndroidDebug() {
        return mbAndroidDebug;
    }

    public int getAudioStreamType() {
        int nRet;
        // Maps 1 to the music stream and 2 to the notification stream; 0 and any other number use
        // ProjectsConsts.getInt(20).
        switch(mnAudioStreamType) {
            case 1: nRet = AudioManager.STREAM_MUSIC; break;
            case 2: nRet = AudioManager.STREAM_NOTIFICATION; break;
            default: nRet = ProjectsConsts.getInt(20); break;
        }
        return nRet;
    }

    public boolean getOverrideNetConnected() {
        return mbOverrideNetConnected;
    }

    public boolean getLocationProviderLogging()
    {
        return mbLocationProviderLogging;
    }

    /**
     * Offers the value to every SettingsShared key whose ini name matches exactly, with case. It
     * fills only keys that have no value yet, so a value already loaded from shared preferences or
     * from an earlier line is kept. Nothing happens if SettingsShared was not initialized.
     */
    private void checkKeyShared(String key, String value) {
        SettingsShared shared = SettingsShared.getInstance();
        if (shared != null) {
            SparseArray<SettingsShared.Key> mKeys = shared.getKeys();
            for (int i = 0, size = mKeys.size(); i < size; i++) {
                int nKey = mKeys.keyAt(i);
                SettingsShared.Key setKey = mKeys.get(nKey);

                if (setKey != null && setKey.readValue == null && setKey.iniFileKey.equals(key)) {
                    setKey.setReadValue(value);
                }
            }
        }
    }

    /**
     * Only "true" or "1", in any case, count as true; anything else, such as "yes", is false.
     */
    private boolean getBoolean(String value) {
        return value.compareToIgnoreCase("true") == 0 || value.compareToIgnoreCase("1") == 0;
    }

    /**
     * Unparsable text is logged and replaced by the default, so "abc" gives 0 for the audio stream
     * type.
     */
    private int getInt(String value, int defaultValue) {
        try
        {
            return Integer.parseInt(value);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return defaultValue;
    }

}
