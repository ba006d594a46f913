/*
 * Keeps a map from asset id to last page number as a single shared instance, stored by Java
 * serialization in a hidden file under the app's assets directory. getInstance loads it lazily:
 * restore calls deserialize, which reads the file into the static sharedInstance; if that gives
 * null, a fresh empty instance is created and written out at once. Each updateLastPage rewrites
 * the whole object through persist. I/O and class-loading errors are logged through DevUtil.logE
 * and swallowed, so callers never see an exception.
 */
package com.landeto.cedmobile.model.mob.lastpage;

import com.landeto.cedmobile.app.AppConfig;
import com.landeto.cedmobile.controller.util.DevUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * List of asset histories.
 */
public class AssetHistory implements Serializable  {

    private static final long serialVersionUID = 1L;
    private static AssetHistory sharedInstance;

    private static final String ASSET_HISTORY_FILE = ".asset_history.dat";
    /**
     * The path is built once, when the class loads, from AppConfig.getAssetsDir().
     */
    private static final String PATH_TO_ASSET_HISTORY_FILE = AppConfig.getAssetsDir() + File.separator + ASSET_HISTORY_FILE;

    /**
     * Serialized together with the object, so a restored instance brings back every stored id and
     * page.
     */
    private Map<String, Integer> histories = new HashMap<>();

    private AssetHistory() {
        // This private constructor ensures uniqueness of AssetHistory instance
    }

    /**
     * Synchronized on the class so two concurrent first calls cannot both build or restore an
     * instance.
     */
    public static synchronized AssetHistory getInstance() {
        if (sharedInstance == null) {
            if (!restore()) {
                sharedInstance = new AssetHistory();
                // Writing the empty instance right away means the file exists for the next process
                // that calls getInstance.
                persist();
            }
        }

        return sharedInstance;
    }


    public synchronized Integer updateLastPage(String id, Integer pageNum) {
        // put returns the page stored before for this id, or null when the id is new.
        Integer previousPage = histories.put(id, pageNum);
        persist(); // Update the file
        return previousPage;
    }

    public synchronized Integer getLastPage(String id) {
        return histories.get(id);
    }

    /**
     * Serializes the static sharedInstance rather than a receiver, which works because
     * updateLastPage is only reachable on that one instance.
     */
    private static void persist() {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(PATH_TO_ASSET_HISTORY_FILE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(sharedInstance);
            IOUtils.closeQuietly(objectOutputStream);
        } catch (FileNotFoundException e) {
            DevUtil.logE(e);
        } catch (IOException e) {
            DevUtil.logE(e);
        }
    }

    private static boolean restore() {
        return (sharedInstance = deserialize()) != null;
    }


    private static AssetHistory deserialize() {
        File file = new File(PATH_TO_ASSET_HISTORY_FILE);

        try {
            //Read the history file into the shared instance
            FileInputStream fileInputStream = new FileInputStream(file);
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            // The read object is stored straight into sharedInstance, so on a failed read the
            // field keeps its old value (null on first use) and restore reports failure.
            sharedInstance = (AssetHistory) objectInputStream.readObject();
            IOUtils.closeQuietly(objectInputStream);

        } catch (IOException e) {
            DevUtil.logE(e);
        } catch (ClassNotFoundException e) {
            DevUtil.logE(e);
        }

        return sharedInstance;
    }
}
