/*
 * Wraps FlurryAgent behind a static flag. start opens a session only when the shared settings
 * enable both internet and Flurry, and every later call except onCreate does nothing until then.
 * Events pass their parameters as one colon-separated string, which logEvent splits into key-value
 * pairs before handing them to Flurry.
 */
package com.brilabex.aura.helpers;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.brilabex.aura.ProjectsConsts;
import com.brilabex.aura.settings.SettingsIni;
import com.brilabex.aura.settings.SettingsShared;

import java.util.HashMap;
import java.util.Map;

public class FlurryHelper
{
    /**
     * Set by a successful start and never reset in this class.
     */
    private static boolean bInitialized = false;

    private FlurryHelper()
    {
    }

    public static void start(Context ctxt)
    {
        boolean bEnableFlurry = false;

        SettingsShared settings = SettingsShared.getInstance();
        if (settings != null)
            if (settings.getBoolean(SettingsShared.KeyName.INTERNET) && settings.getBoolean(SettingsShared.KeyName.FLURRY))
                bEnableFlurry = true;

        if (bEnableFlurry)
        {
            // If ProjectsConsts returns null for this index, a fixed key string is used instead.
            String strFlurryId = ProjectsConsts.getString(16);
            if (strFlurryId == null)
                strFlurryId = "YOUR_FLURRY_API_KEY";
            FlurryAgent.init(ctxt, strFlurryId);
            FlurryAgent.onStartSession(ctxt);
            bInitialized = true;
        }
    }

    public static void stop(Context ctxt)
    {
        if (bInitialized)
            FlurryAgent.onEndSession(ctxt);
    }

    public static void onCreate()
    {
        // Runs whether or not start enabled Flurry; 3 * 60 * 60 * 1000 is 10,800,000 ms, which is
        // three hours.
        FlurryAgent.setContinueSessionMillis(3 * 60 * 60 * 1000);
    }

    public static void onDestroy(Context ctxt)
    {
        if (bInitialized)
            FlurryAgent.onEndSession(ctxt);
    }

    /*
     * nParam: 0 - log event, 1 - log timed event, 2 - end timed event, 3 - set user id
     */
    public static void logEvent(String strEvent, String strParams, int nParam)
    {
        if (bInitialized)
        {
            if (SettingsIni.getInstance().getAndroidDebug())
                Log.d("Flurry", "Logging event:" + strEvent + " params: " + strParams);
            String[] arrParams = null;
            Map<String, String> map = null;
            if (strParams != null)
                arrParams = strParams.split(":");
            if (arrParams != null && arrParams.length > 0)
            {
                map = new HashMap<String, String>();
                // Tokens are read in pairs, so an odd trailing token is dropped:
                // "display:portrait:approvedAll" gives {display=portrait}. An empty strParams
                // splits into one empty token and yields an empty, non-null map.
                for (int i = 0; i < (arrParams.length / 2); i++)
                    map.put(arrParams[i * 2], arrParams[i * 2 + 1]);
            }
            // An nParam outside 0 to 3 logs nothing.
            if (nParam == 0)
                FlurryAgent.logEvent(strEvent, map);
            else if (nParam == 1)
            {
                if (map != null)
                    FlurryAgent.logEvent(strEvent, map, true);
                else
                    FlurryAgent.logEvent(strEvent, true);
            }
            else if (nParam == 2)
                FlurryAgent.endTimedEvent(strEvent);
            else if (nParam == 3)
                FlurryAgent.setUserId(strEvent);
        }
    }
}
