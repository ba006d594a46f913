/*
 * Static helpers for the binary store: action and request-type constants, per-vendor consumer keys
 * chosen by the running environment, and a check on HTTP status codes. Each vendor's keys come
 * from Android string resources, read into a map on first use and keyed by environment name. A
 * lookup therefore finds a key only when the environment resolved from DevUtil matches one of the
 * six Environment constants loaded here.
 */
package com.landeto.cedmobile.heurixUGC.utils;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.app.App;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.Environment;
import com.landeto.cedmobile.controller.util.DevUtil;

import java.util.HashMap;
import java.util.Map;

public class BinaryStoreUtil {

    /** Some Action Keys */
    public static final String ACTION_BINARY_GET = "com.brarolix.android.connected.BinaryDataReceiver.ACTION_BINARY_GET";
    public static final String ACTION_BINARY_POST = "com.brarolix.android.connected.BinaryDataReceiver.ACTION_BINARY_POST";
    public static final String ACTION_BINARY_DELETE = "com.brarolix.android.connected.BinaryDataReceiver.ACTION_BINARY_DELETE";
    public final static String ACTION_RESPONSE = "com.brarolix.android.connected.ResponseDataSender.ACTION_RESPONSE";

    /**
     * Kind of binary store call, as carried by BinaryStoreResponseBundle.
     */
    public static enum REQUEST_TYPE {
        GET,
        POST,
        DELETE,
        RESPONSE,
    }

    public static enum Vendor {
        HURIX,
        VITAL_SOURCE
    }

    /**
     * Map keys are the Environment constant names, so lookups through environment.name() must use
     * the same spelling.
     */
    private static final String DEV = Environment.dev.name();
    private static final String UAT = Environment.uat.name();
    private static final String QA = Environment.qa.name();
    private static final String QAR = Environment.qar.name();
    private static final String PERF = Environment.perf.name();
    private static final String PROD = Environment.prod.name();

    /**
     * Return the string consumer key from binary store
     */
    public static String getBinaryStoreConsumerKey( Vendor vendor ){
        // Stays empty when the vendor is null or matches neither branch, or when resolving the
        // environment throws.
        String consumerKey = "";
        try{
            // An environment with no map entry makes the vendor lookup return null rather than the
            // empty default.
            Environment environment = Environment.fromString(DevUtil.getEnvironment());
            if (vendor == Vendor.HURIX) {
                consumerKey = getHurixConsumerKey( environment );
            } else if( vendor == Vendor.VITAL_SOURCE ) {
                consumerKey = getVitalSourceConsumerKey( environment );
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException is printed; any other Throwable is dropped silently, and
            // both return the current value.
            e.printStackTrace();
        } catch (Throwable throwable) {
        }
        return consumerKey;
    }

    /** Instantiating a utility class is not made easy by purpose */
    private BinaryStoreUtil(){
        throw new UnsupportedOperationException("Instantiating utility class");
    }

    /**
     * Built on the first lookup and reused for the rest of the process; keyed by environment name.
     */
    private static Map<String, String> vitalSourceConsumerKeys;
    /** Retrieve the consumer key for Vital Source Books */
    private static String getVitalSourceConsumerKey( Environment environment ){
        // Filled only once, so the first call reads all six resources through App.getContext().
        if( vitalSourceConsumerKeys == null ){
            vitalSourceConsumerKeys = new HashMap<>();

            vitalSourceConsumerKeys.put(DEV   , getStringResource(R.string.binary_store_dev_vital_source));
            vitalSourceConsumerKeys.put(UAT   , getStringResource(R.string.binary_store_uat_vital_source));
            vitalSourceConsumerKeys.put(QA    , getStringResource(R.string.binary_store_qa_vital_source   ));
            vitalSourceConsumerKeys.put(QAR   , getStringResource(R.string.binary_store_qar_vital_source));
            vitalSourceConsumerKeys.put(PERF  , getStringResource(R.string.binary_store_perf_vital_source));
            vitalSourceConsumerKeys.put(PROD  , getStringResource(R.string.binary_store_prod_vital_source));
        }

        // Returns null for an environment with no entry.
        return vitalSourceConsumerKeys.get(environment.name());
    }

    /**
     * Built on the first lookup and reused afterwards; keyed by environment name like the other
     * map.
     */
    private static HashMap<String,String> heurixConsumerKeys;
    /* Retrieve the consumer key based on the environment type */
    private static String getHurixConsumerKey( Environment environment ){
        // Filled only once, so changes to the resources after the first call are not picked up.
        if( heurixConsumerKeys == null ){
            heurixConsumerKeys = new HashMap<>();

            heurixConsumerKeys.put(DEV   , getStringResource(R.string.binary_store_consumer_key_dev_hurix    ));
            heurixConsumerKeys.put(UAT   , getStringResource(R.string.binary_store_consumer_key_uat_hurix   ));
            heurixConsumerKeys.put(QA    , getStringResource(R.string.binary_store_consumer_key_qa_hurix   ));
            heurixConsumerKeys.put(QAR   , getStringResource(R.string.binary_store_consumer_key_qar_hurix  ));
            heurixConsumerKeys.put(PERF  , getStringResource(R.string.binary_store_consumer_key_perf_hurix  ));
            heurixConsumerKeys.put(PROD  , getStringResource(R.string.binary_store_consumer_key_prod_hurix ));
        }

        // Returns null for an environment with no entry.
        return heurixConsumerKeys.get(environment.name());

    }

    /* Return the string resource for given string resource id */
    private static String  getStringResource(int resourceId) {
        // Reads from the resources of the application context returned by App.getContext().
        return App.getContext().getResources().getString(resourceId);
    }

    /**
     * Return true if the response code is a success.
     */
    public static boolean isHttpTransactionSuccessful( int status ){
        // Accepts 200 through 206 inclusive: 204 passes, while 207 and any 3xx code fail.
        return status >= 200 && status <= 206;
    }

}
