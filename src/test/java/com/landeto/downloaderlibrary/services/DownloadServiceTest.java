/*
 * Runs DownloadService end to end against a JDK HttpServer on 127.0.0.1. setUp serves a small zip
 * at /chapter.zip and a 302 with no Location at /moved.zip. It also registers the test on the
 * shared Otto bus, so every event the service posts is collected in events. Each test starts a
 * FileAction through run(), then waits with await, which drains the main looper and scans the
 * collected events. The tests cover download then unzip, a 404, a leftover .part file holding half
 * the body, and a redirect with no target.
 */
package com.landeto.downloaderlibrary.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import com.landeto.downloaderlibrary.events.DownloadCancelledEvent;
import com.landeto.downloaderlibrary.events.DownloadCompleteEvent;
import com.landeto.downloaderlibrary.events.DownloadFailedEvent;
import com.landeto.downloaderlibrary.events.DownloadInProgressEvent;
import com.landeto.downloaderlibrary.events.UnzipCompleteEvent;
import com.landeto.downloaderlibrary.models.FileAction;
import com.landeto.downloaderlibrary.models.FileAction.FileActionType;
import com.landeto.downloaderlibrary.utils.BusProvider;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** DownloadService run as the app runs it, against an HTTP server on loopback (the library alone). */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> events = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build base. The
        // second 0 asks for the default backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/chapter.zip", exchange -> {
            // The zip is rebuilt for each request, and its length is sent up front as the
            // Content-Length.
            byte[] body = chapterZip();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.createContext("/moved.zip", exchange -> {
            // A length of -1 means no body. No Location header is set, which the redirect test
            // depends on.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Registering the test object makes the five @Subscribe methods below receive the
        // service's events.
        BusProvider.getInstance().getBus().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering keeps this instance from collecting events that later tests post on the
        // same shared bus.
        BusProvider.getInstance().getBus().unregister(this);
        server.stop(0);
    }

    @Subscribe public void onProgress(DownloadInProgressEvent e) { events.add(e); }
    @Subscribe public void onDownloaded(DownloadCompleteEvent e) { events.add(e); }
    @Subscribe public void onFailed(DownloadFailedEvent e) { events.add(e); }
    @Subscribe public void onUnzipped(UnzipCompleteEvent e) { events.add(e); }
    @Subscribe public void onCancelled(DownloadCancelledEvent e) { events.add(e); }

    @Test
    public void downloadsAFileAndUnzipsIt() throws Exception {
        File zip = new File(tmp.getRoot(), "ch1/chapter.zip");
        // The ch1 folder does not exist yet under the temporary root. The completed event must
        // still report the absolute path of zip.
        run(new FileAction("ch1", base + "/chapter.zip", zip.getPath(), FileActionType.DOWNLOAD, new HashMap<>()));
        DownloadCompleteEvent done = await(DownloadCompleteEvent.class);
        assertEquals(zip.getAbsolutePath(), done.getFileName());
        // At least one progress event must have been posted during the download.
        assertTrue(first(DownloadInProgressEvent.class) != null);
        assertTrue(zip.isFile());

        File dest = new File(tmp.getRoot(), "ch1/unzipped");
        // UNZIP takes the downloaded zip as its source and a folder as its destination. Entry
        // paths such as OEBPS/page1.xhtml are kept under that folder.
        run(new FileAction("ch1", zip.getPath(), dest.getPath(), FileActionType.UNZIP, new HashMap<>()));
        await(UnzipCompleteEvent.class);
        assertEquals("<html>page one</html>",
                new String(Files.readAllBytes(new File(dest, "OEBPS/page1.xhtml").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aMissingFilePostsDownloadFailedEvent() throws Exception {
        File zip = new File(tmp.getRoot(), "ch2/chapter.zip");
        run(new FileAction("ch2", base + "/missing.zip", zip.getPath(), FileActionType.DOWNLOAD, new HashMap<>()));
        DownloadFailedEvent failed = await(DownloadFailedEvent.class);
        assertEquals("ch2", failed.getIdentifier());
        // No context matches /missing.zip, so the server answers 404, and the failed event carries
        // that status.
        assertEquals(404, failed.getCode());
        assertTrue(first(DownloadCompleteEvent.class) == null);
        // No file is left at the target path after the failure.
        assertFalse(zip.isFile());
    }

    @Test
    public void aDownloadCutShortEarlierEndsAsTheWholeFile() throws Exception {
        File zip = new File(tmp.getRoot(), "ch3/chapter.zip");
        byte[] body = chapterZip();
        zip.getParentFile().mkdirs();
        // A .part file next to the target holds the first half of the body, leaving an unfinished
        // download for the service to find.
        Files.write(new File(zip.getPath() + ".part").toPath(), Arrays.copyOf(body, body.length / 2));
        run(new FileAction("ch3", base + "/chapter.zip", zip.getPath(), FileActionType.DOWNLOAD, new HashMap<>()));
        await(DownloadCompleteEvent.class);
        // Whatever the service does with the part file, the result must be exactly body.length
        // bytes and open as a zip holding the entry.
        assertEquals(body.length, zip.length());
        try (ZipFile file = new ZipFile(zip)) {
            assertTrue(file.getEntry("OEBPS/page1.xhtml") != null);
        }
    }

    @Test
    public void aRedirectWithoutLocationEndsTheDownloadAsFailed() throws Exception {
        File zip = new File(tmp.getRoot(), "ch4/chapter.zip");
        run(new FileAction("ch4", base + "/moved.zip", zip.getPath(), FileActionType.DOWNLOAD, new HashMap<>()));
        // A 302 without Location must produce both a cancelled event for ch4 and a failed event
        // carrying 302, and no finished file.
        DownloadCancelledEvent cancelled = await(DownloadCancelledEvent.class);
        assertEquals("ch4", cancelled.getIdentifier());
        assertEquals(302, first(DownloadFailedEvent.class).getCode());
        assertTrue(first(DownloadCompleteEvent.class) == null);
        assertFalse(zip.isFile());
    }

    /** Starts the action as the app does, then hands the started intent to the service. */
    private void run(FileAction action) {
        // startActionRun only records a service start under Robolectric. Nothing runs until the
        // captured intent is passed to buildService below.
        DownloadService.startActionRun(app, action.getIdentifier(), action, false);
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) calls onStartCommand with flags 0, start id 1 and the captured
        // intent.
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
    }

    private <T> T await(Class<T> type) throws InterruptedException {
        // Polls for up to 20 seconds. Each round idles the main looper first, so events handed to
        // the main thread reach the subscribers before the scan.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T event = first(type);
            if (event != null) return event;
            Thread.sleep(20);
        }
        // On timeout the error lists every event collected, showing how far the action got.
        throw new AssertionError("no " + type.getSimpleName() + " in " + events);
    }

    private <T> T first(Class<T> type) {
        // Returns the earliest collected event of the given type, or null when none has arrived.
        for (Object e : events) if (type.isInstance(e)) return type.cast(e);
        return null;
    }

    /**
     * Builds a one-entry zip, OEBPS/page1.xhtml, holding the markup that the unzip test reads
     * back.
     */
    private static byte[] chapterZip() throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("OEBPS/page1.xhtml"));
            zip.write("<html>page one</html>".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
