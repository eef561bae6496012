/*
 * Builds the key/value map of device and context parameters that goes with ad requests. The
 * constructor starts a background lookup of the advertising identifier. When that lookup finishes
 * on the UI thread, initAdServerParams fills the map from several sources: the telephony service,
 * the Helper held by Core, the clock and the OS version. It then adds the optional telephony
 * fields named in a string-array resource. The map is therefore empty right after construction and
 * is filled only once the task completes, so callers cannot assume any entry exists immediately.
 */
package com.galvovik.advantage;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import at.rma.woche.R;

import com.galvovik.advantage.util.Log;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

class AdServerParams extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
    /**
     * Supplies the context, resources and Helper; both the background lookup and
     * initAdServerParams dereference it without a null check.
     */
    private Core core = null;
    AdServerParams(Core core) {
        this.core = core;
        // The identifier lookup blocks, so it runs on an AsyncTask worker; onPostExecute later
        // returns to the UI thread to fill the map.
        new GetAdvertisingId().execute();
    }
    private class GetAdvertisingId extends AsyncTask<Void, Integer, String>
    {
        protected String doInBackground(Void... params) {
            try
            {
                // Any failure here, whether Play services is missing, needs repair, or an I/O or
                // other error occurs, is logged and falls through to the fallback return below.
                return AdvertisingIdClient.getAdvertisingIdInfo(core.getContext()).getId();
            }
            catch(IllegalStateException e)
            {
                Log.e("GetAdvertisingId(): " + e.getMessage());
            }
            catch(GooglePlayServicesRepairableException e)
            {
                Log.e("GetAdvertisingId(): " + e.getMessage());
            }
            catch(IOException e)
            {
                Log.e("GetAdvertisingId(): " + e.getMessage());
            }
            catch(GooglePlayServicesNotAvailableException e)
            {
                Log.e("GetAdvertisingId(): " + e.getMessage());
            }
            catch(Exception e)
            {
                Log.e("GetAdvertisingId(): " + e.getMessage());
            }

            // Reached after any caught exception, so ADvertisementID is never null but may be the
            // literal text unknown.
            return "unknown";
        }

        protected void onPostExecute(String advertisingId) {
            // The map is populated here on the UI thread, not in the constructor, which is why it
            // stays empty until the lookup ends.
            initAdServerParams(advertisingId);
        }
    }

    protected void initAdServerParams(String advertisingId) {
        // Init the AdServer Parameters list
        String[] adserverParameters = null;
        try {
            // If the resource is missing, the array stays null: only the fixed parameters below
            // are added and the optional telephony loop is skipped.
            adserverParameters = core.getResources().getStringArray(
                    R.array.gender_array);
        } catch (Resources.NotFoundException e) {
            Log.w("No AdserverParameter found in /res/values/arrays.xml.");
        }
        TelephonyManager tm = (TelephonyManager) core
                .getContext().getSystemService(Context.TELEPHONY_SERVICE);

        String networkoperator = "";
        if (tm != null) {
            networkoperator = tm.getNetworkOperator();
        }
        // A null or empty operator code from the telephony service, or a missing service, is sent
        // as unknown rather than as an empty value.
        if (networkoperator == null || networkoperator.equals("")) {
            networkoperator = "unknown";
        }
        put("networkoperator", networkoperator);
        put("ADvantageSDK", "true");
        // The same formatted SDK version is sent under both a plain key and a prf[...] key; the
        // date and OS version below are duplicated the same way.
        put("ADvantageSDKVersion", Helper.getVersion("%02d%02d%02d%02d"));
        put("prf[ADvantageSDKVersion]",Helper.getVersion("%02d%02d%02d%02d"));
        // Only the minute of the current local hour, a value from 0 to 59.
        put("ADMinute", String.valueOf(Calendar.getInstance().get(Calendar.MINUTE)));
        // Helper may be null, so orientation and network type fall back to unknown.
        put("ADorientation", core.getHelper() != null ? getDeviceOrientation(core.getHelper().getRotation()) : "unknown");
        put("ADNetwork", core.getHelper() != null  ? core.getHelper().getConnectionType() : "unknown");
        put("ADvertisementID", advertisingId);
        // Fourteen-digit local timestamp, year through seconds, in the default locale.
        put("ADDate",new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()));
        put("prf[ADdate]",new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date()));
        put("ADosversion",String.valueOf(Build.VERSION.SDK_INT));
        put("prf[ADosversion]",String.valueOf(Build.VERSION.SDK_INT));
        put("ADos", "Android");
        // Optional fields are added only when both the telephony service and the resource list
        // exist; each listed name selects one getter, and unrecognised names are ignored.
        if (tm != null && adserverParameters != null) {
            try {
                String param;
                int length = adserverParameters.length;
                for (int i = 0; i < length; i++) {
                    param = adserverParameters[i];
                    // A SecurityException from a getter that needs a permission the app lacks
                    // skips only that entry; the loop continues with the next name.
                    try {
                        if (param.equals("devicetype")) {
                            put("devicetype", String.valueOf(tm.getPhoneType()));
                        } else if (param.equals("networkoperatorname")) {
                            put("networkoperatorname", tm.getNetworkOperatorName());
                        } else if (param.equals("networktype")) {
                            put("networktype", String.valueOf(tm.getNetworkType()));
                        } else if (param.equals("simcountryiso")) {
                            put("simcountryiso", tm.getSimCountryIso());
                        } else if (param.equals("simoperator")) {
                            put("simoperator", tm.getSimOperator());
                        } else if (param.equals("simoperatorname")) {
                            put("simoperatorname", tm.getSimOperatorName());
                        } else if (param.equals("isroaming")) {
                            // Roaming is stored as the text yes or no, not true or false.
                            put("isroaming", tm.isNetworkRoaming() ? "yes" : "no");
                        } else if (param.equals("systemversion")) {
                            put("systemversion", tm.getDeviceSoftwareVersion());
                        } else if (param.equals("udid")) {
                            put("udid", tm.getDeviceId());
                        } else if (param.equals("line1number")) {
                            put("line1number", tm.getLine1Number());
                        } else if (param.equals("simserialnumber")) {
                            put("simserialnumber", tm.getSimSerialNumber());
                        } else if (param.equals("subscriberid")) {
                            put("subscriberid", tm.getSubscriberId());
                        }
                    } catch (SecurityException se) {
                        Log.w("AdServerParams.init(): SecurityException occurred when using TelephonyManager. SecurityException=" + se.getMessage());
                    }
                }
            } catch (Exception e) {
                Log.w("AdServerParams.init(): Exception=" + e.getMessage());
            }
        }
    }

    /**
     * Maps a rotation value to a label: 0 and 180 give portrait, and every other value, including
     * 90, 270 or an unexpected number, gives landscape.
     */
    private String getDeviceOrientation(int rotation) {
        String result;
        switch(rotation) {
            case 0:
            case 180:
                result = "portrait";
                break;
            default:
                result = "landscape";
                break;
        }
        return result;
    }

    private final String UNKNOWN = "unknown";
    private final String YES = "yes";
    private final String NO = "no";

}
