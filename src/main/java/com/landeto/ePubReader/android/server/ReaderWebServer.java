/*
 * Serves a reader's web view over local HTTP, mapping each request path to either a bundled app
 * asset or a file under a registered book directory. The first path segment picks the source: the
 * fixed segment "hardcoded_assets_path" reads from the app's assets, and any other segment is
 * parsed as an integer host id and looked up in servedDirectories. A file must resolve inside its
 * host directory and exist; spine documents go through ReaderWebServerInjectionHelper and come
 * back as a rewritten string, while other files are streamed raw. One shared instance is created
 * by getInstance, and stopServer discards it so the next getInstance builds a new server.
 */
package com.landeto.ePubReader.android.server;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.landeto.ePubReader.android.downloadLink.utils.LinkResolver;
import com.landeto.ePubReader.android.internal.EpubNavigationHelper;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;

/**
 * Class responsible for serving the requests to the loadUrl calls of the webView.
 * It creates an instance of the server on the port provided and serves files
 * from the registered host directories
 */
public class ReaderWebServer extends NanoHTTPD {
    /* fields */
    private static final String TAG = ReaderWebServer.class.getSimpleName();
    /**
     * Keyed by the integer host id that forms the first URL segment; each value is the root
     * directory served under that id.
     */
    private SparseArray<String> servedDirectories = new SparseArray<>();
    private static ReaderWebServer instance;
    private ReaderWebServerInjectionHelper readerWebServerInjectionHelper;

    /**
     * Method that instantiates the class and returns it (Singleton pattern)
     */

    public static ReaderWebServer getInstance() {
        // The port is read from ReaderCore only when the instance is first created, so a later
        // port change takes effect only after stopServer and a new getInstance.
        if (instance == null) {
            instance = new ReaderWebServer(ReaderCore.getInstance().getServerPort());
        }
        return instance;
    }

    /**
     * Constructor for class ReaderWebServer
     */

    private ReaderWebServer(int serverPort) {
        super(serverPort);
        servedDirectories.clear();
        readerWebServerInjectionHelper = new ReaderWebServerInjectionHelper();
    }

    /* methods */

    /**
     * Method for adding to a list the base directories of the different epubs opened
     */
    public synchronized void addHostDirectory(int hostId, String directory) {
        // Putting an id that is already present replaces its directory, so only the latest
        // directory for an id is served.
        servedDirectories.put(hostId, directory);
    }

    public void removeHostDirectory(int hostId) {
        servedDirectories.remove(hostId);

    }

    /**
     * Returns the text after the last dot, e.g. "OEBPS/a.b/ch1.xhtml" gives "xhtml" and "README"
     * gives "".
     */
    private static String getFileExt(String path) {
        if (path.lastIndexOf(".") == -1)
            return "";
        return path.substring(path.lastIndexOf(".") + 1, path.length());
    }

    /**
     * Retrieve the file's MIME content type.
     **/

    private String getContentTypeForFile(String wrappedFileName) {
        String extension = getFileExt(wrappedFileName);

        // The match is case-sensitive, so "IMG.PNG" gives "PNG" and falls through to
        // application/octet-stream.
        switch (extension) {
            case "html":
                return "text/html";
            case "xhtml":
                return "application/xhtml+xml";
            case "js":
                return "application/javascript";
            case "css":
                return "text/css";
            case "json":
                return "application/json";
            case "png":
                return "image/png";
            case "bmp":
                return "image/bmp";
            case "gif":
                return "image/gif";
            case "ico":
                return "image/x-icon";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "svg":
                return "image/svg+xml";
            case "rgb":
                return "image/x-rgb";
            case "tiff":
                return "image/tiff";
            case "aac":
                return "audio/x-aac";
            case "aif":
                return "audio/x-aiff";
            case "mid": {
                return "audio/midi";
            }
            case "mpga": {
                return "audio/mpeg";
            }
            case "mp4a": {
                return "audio/mp4";
            }
            case "mp4": {
                return "application/mp4";
            }
            case "wav": {
                return "audio/x-wav";
            }
            default:
                return "application/octet-stream";
        }
    }

    /**
     * Serves bundled assets or files from the registered epub directories; spine items get the injected tags
     */
    @Override
    public Response serve(IHTTPSession session) {
        Response ret = null;
        // For "/123/OEBPS/ch1.xhtml" the split is ["", "123", "OEBPS", "ch1.xhtml"]; dropping the
        // leading empty item gives base "123" and relativeFile "OEBPS/ch1.xhtml".
        String[] urlNodesArray = session.getUri().split("/");
        Log.d(TAG, "request to serve " + session.getUri());
        // A URI of "/" splits to an empty array because String.split drops trailing empty strings,
        // so it is answered here with 404.
        if (urlNodesArray.length == 0) {
            Log.e(TAG, "Empty Path Components for uri : " + session.getUri());
            return new Response(Response.Status.NOT_FOUND, "text/plain",
                    "Malformed Request");
        }
        String[] truncatedUrlArray = Arrays.copyOfRange(urlNodesArray, 1, urlNodesArray.length);
        String base = truncatedUrlArray[0];
        String relativeFile = TextUtils.join("/", Arrays.copyOfRange(truncatedUrlArray, 1, truncatedUrlArray.length));
        try {
            if (TextUtils.equals(base, "hardcoded_assets_path")) {
                // Here relativeFile is a path inside the app's asset folder, and its extension
                // picks the content type.
                InputStream fileStream = getAssetStream(relativeFile);
                String contentType = getContentTypeForFile(relativeFile);
                return new Response(Response.Status.OK, contentType, fileStream);
            } else {
                // A base that is not an integer throws NumberFormatException; the catch below
                // swallows it, ret stays null and null is returned.
                String hostDirectory = servedDirectories.get(Integer.parseInt(base));
                String fullPath = TextUtils.join("/", new String[]{hostDirectory, relativeFile});
                File attemptedFile = new File(fullPath);
                // Joining with a trailing "" adds the separator, giving the directory as
                // "hostDirectory/".
                File hostDirectoryFile = new File(TextUtils.join("/", new String[]{hostDirectory, ""}));
                // Canonical paths make "/123/../../etc/x" resolve outside the host directory, so
                // such a request gets the 404 below even if the file exists.
                if (isInsideDirectory(hostDirectoryFile, attemptedFile) && attemptedFile.exists()) {
                    FileInputStream fileStream = new FileInputStream(fullPath);
                    String contentType = getContentTypeForFile(fullPath);
                    // Spine documents are returned as a rewritten string with injected tags; the
                    // already-opened stream is then closed unread.
                    if (isFileSpineItem(relativeFile)) {
                        fileStream.close();
                        return new Response(Response.Status.OK, contentType, readerWebServerInjectionHelper.getStringFromFile(attemptedFile));
                    } else {
                        return new Response(Response.Status.OK, contentType, fileStream);
                    }
                } else {
                    ret = new Response(Response.Status.NOT_FOUND, "text/plain",
                            "This file doesn't exist: " + fullPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only the not-found branch sets ret, so this logs just that case and not the
            // exception case.
            if (ret != null) {
                Log.e(TAG, "File not found for uri : " + session.getUri());
            }
        }
        return ret;
    }

    /**
     * Method for starting the server
     */
    public void startServer() {
        // Works on the static instance, not on this, and the isAlive check makes a repeated call a
        // no-op.
        try {
            if (!instance.isAlive()) {
                instance.start();
                Log.d(TAG, "Instantiating the server on port " + instance.getListeningPort());
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Method for stopping the server
     */
    public void stopServer() {
        // Nulls the map and the static reference even if stop throws partway, so this object must
        // not be reused; getInstance then builds a fresh server with an empty directory map.
        try {
            if (instance.isAlive()) {
                instance.stop();
            }
            instance.servedDirectories = null;
            instance = null;
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
    }

    public SparseArray<String> getServedDirectories() {
        return servedDirectories;
    }

    /**
     * Method for the extraction of the disk path of a spine clicked from the http path
     */

    public String getFilePathFromHttpPath(String url) {
        // Links resolve only against the current book, whose directory is looked up using the hash
        // of its expanded path as the host id, so the URL's first segment must equal that hash
        // (possibly negative, e.g. "/-42/").
        String bookPath = ReaderCore.getInstance().getBook().getCurrentDataSource().getExpandedFileAbsPath();
        int bookHashCode = bookPath.hashCode();
        String bookHashCodeStringSurrounded = "/" + String.valueOf(bookHashCode) + "/";
        String filePath = getUriPath(url);
        if (filePath == null) {
            return null;
        }
        if (filePath.startsWith(bookHashCodeStringSurrounded)) {
            int index = filePath.indexOf(bookHashCodeStringSurrounded);
            String hostDirectory = getServedDirectories().get(bookHashCode);
            String httpPath = hostDirectory + "/" + filePath.substring(index + bookHashCodeStringSurrounded.length(), filePath.length());
            // The result is returned only if it both exists and canonically lies under the host
            // directory; otherwise null, the same as for URLs of another book.
            if (isFilePathValid(httpPath) && isInsideDirectory(new File(hostDirectory + "/"), new File(httpPath))) {
                return httpPath;
            }
        }
        return null;
    }

    /**
     * Returns null when the asset cannot be opened; serve still wraps that null in an OK response.
     */
    private InputStream getAssetStream(String fileName) {
        InputStream is;
        try {
            try {
                is = ReaderCore.getInstance().getApplicationContext().getAssets().open(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                is = null;
            }
        } finally {

        }
        return is;
    }

    /**
     * A file counts as a spine item only when the native layer maps its spine path to a CFI that
     * EpubNavigationHelper accepts as valid.
     */
    private boolean isFileSpineItem(String relativeFile) {
        String spinePath = LinkResolver.extractSpinePathFromUrl(relativeFile);
        return EpubNavigationHelper.isValidCFI(NativeGlue.getCFIFromPath(ReaderCore.getInstance().getContainerRef(), spinePath));
    }

    /**
     * The separator is appended so that "/data/book1" does not match "/data/book10/x"; if either
     * path cannot be canonicalized the file is treated as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String basePath = directory.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean isFilePathValid(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Method for retrieving the url path inside a string, so the string must be a possible href of an anchor tag inside a spine
     */
    private String getUriPath(String input) {
        // Spaces and square brackets are escaped because URI.create rejects them; getPath returns
        // the decoded path, without query and fragment.
        try {
            return URI.create(input.replace(" ", "%20").replace("[", "%5B").replace("]", "%5D")).getPath();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "getUriPath() - input cannot be parsed into an URI");
            return null;
        }
    }
}
