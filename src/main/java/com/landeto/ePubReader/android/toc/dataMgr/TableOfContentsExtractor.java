/*
 * Fetches a package's table of contents from native code and flattens it depth-first into a
 * per-package list of labelled nodes, plus a map from every visited node to its depth. Both maps
 * are keyed by package index and filled lazily by init. Each extractTOC call clears and refills
 * that index's entries in place, so a list or level map a caller already holds shows the new
 * contents. The native fetch uses tocPackageIndex, while results are stored under packageIndex.
 */
package com.landeto.ePubReader.android.toc.dataMgr;

import android.text.TextUtils;
import android.util.Log;

import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.models.JTocNode;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableOfContentsExtractor {
    private final static String TAG = TableOfContentsExtractor.class.getSimpleName();

    private Map<Integer, Map<JTocNode, Integer>> levelMaps;
    private Map<Integer, List<JTocNode>> flattenedLists;

    /**
     * Idempotent: creates the outer maps on first use and an empty entry for the index, leaving
     * existing entries untouched.
     */
    private void init(int packageIndex) {
        if (levelMaps == null) {
            levelMaps = new HashMap<>();
        }
        if (!levelMaps.containsKey(packageIndex)) {
            levelMaps.put(packageIndex, new HashMap<JTocNode, Integer>());
        }

        if (flattenedLists == null) {
            flattenedLists = new HashMap<>();
        }
        if (!flattenedLists.containsKey(packageIndex)) {
            flattenedLists.put(packageIndex, new ArrayList<JTocNode>());
        }
    }

    public List<JTocNode> extractTOC(int tocPackageIndex, int packageIndex) {
        init(packageIndex);
        if (flattenedLists.containsKey(packageIndex)) {
            Object[] nativeTOC = NativeGlue.getTocForPackage(ReaderCore.getInstance().getContainerRef(), tocPackageIndex);
            if (nativeTOC != null) {
                JTocNode rootNode;
                // A single native node becomes the root at level 0. With, say, three nodes, a new
                // root is made at level 0 and the three sit at level 1.
                if (nativeTOC.length == 1) {
                    rootNode = (JTocNode) nativeTOC[0];
                } else {
                    rootNode = new JTocNode();
                    JTocNode[] subItems = new JTocNode[nativeTOC.length];
                    for (int i = 0; i < nativeTOC.length; i++) {
                        subItems[i] = (JTocNode) nativeTOC[i];
                    }
                    rootNode.setSubItems(subItems);
                }
                flatten(rootNode, packageIndex, 0);
            } else {
                // On null the list keeps what the previous call left, or stays empty on the first
                // call.
                Log.e(TAG, "Native returned an empty TOC!!");
            }
        }

        return flattenedLists.get(packageIndex);
    }

    private void flatten(JTocNode tocNode, int packageIndex, int level) {
        // Clearing first keeps repeated extraction from appending duplicates.
        flattenedLists.get(packageIndex).clear();
        levelMaps.get(packageIndex).clear();
        flattenRecurse(tocNode, packageIndex, level);
    }

    private void flattenRecurse(JTocNode node, int packageIndex, int level) {
        // Don't assume that a single child will have a non empty label.  We will filter empty
        // items out here to make things simple.
        if (!TextUtils.isEmpty(node.getLabel())) {
            flattenedLists.get(packageIndex).add(node);
        }
        // Depth is recorded even for unlabelled nodes that the list skips.
        levelMaps.get(packageIndex).put(node, level);
        if (node.getSubItems() != null && node.getSubItems().length > 0) {
            for (JTocNode child : node.getSubItems()) {
                flattenRecurse(child, packageIndex, level + 1);
            }
        }
    }

    public Map<JTocNode, Integer> getLevelMap(int packageIndex) {
        init(packageIndex);
        return levelMaps.get(packageIndex);
    }
}
