/*
 * Builds unzipped EPUB 2 chapter packages on disk for Robolectric tests and wraps them in Book
 * objects that carry a learner LTI context. writeChapter lays out the container, package document,
 * NCX and one XHTML document per text. book turns chapter folders into ExpandedFileDataSource
 * entries, and zipped turns a written folder into a zip that is read through UnzipDataSource.
 * Every Book is finished by book(File, List), which sets the search folder and attaches one fixed
 * parameter map.
 */
package com.landeto.ePubReader.android;

import com.landeto.ePubReader.android.internal.ReaderPreferencesMgr;
import com.landeto.ePubReader.android.models.Book;
import com.landeto.ePubReader.android.models.EPubDataSource;
import com.landeto.ePubReader.android.models.ExpandedFileDataSource;
import com.landeto.ePubReader.android.models.LTIContext;
import com.landeto.ePubReader.android.models.UnzipDataSource;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Unzipped chapter packages written for the reader's tests, and a Book over them. */
public class ReaderTestBooks {

    /** A chapter package with two spine documents, each holding the given text. */
    public static File writeChapter(File dir, String id, String title, String... texts) throws IOException {
        // The mimetype file and the container entry pointing at OEBPS/content.opf are written
        // first. The write helper creates any missing parent folders.
        write(new File(dir, "mimetype"), "application/epub+zip");
        write(new File(dir, "META-INF/container.xml"), "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
        // The manifest items, spine itemrefs and NCX navPoints are built in the same loop, so all
        // three stay in step with one entry per text.
        StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
        for (int i = 0; i < texts.length; i++) {
            // Documents are numbered from 1, so the third text becomes s3.xhtml. Its manifest id
            // joins the chapter id to the same suffix, for example c1s1 for id c1; the annotation
            // tests use these ids as keys.
            String name = "s" + (i + 1) + ".xhtml";
            write(new File(dir, "OEBPS/" + name), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>" + title
                    + "</title></head><body><p>" + texts[i] + "</p></body></html>");
            manifest.append("<item id=\"").append(id).append("s").append(i + 1).append("\" href=\"").append(name).append("\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"").append(id).append("s").append(i + 1).append("\"/>");
            // playOrder follows the loop counter, so navigation order matches spine order. Labels
            // are the title plus the part number, for example "Rocks part 2".
            nav.append("<navPoint id=\"n").append(i + 1).append("\" playOrder=\"").append(i + 1).append("\"><navLabel><text>").append(title).append(" part ").append(i + 1)
                    .append("</text></navLabel><content src=\"").append(name).append("\"/></navPoint>");
        }
        // The NCX is listed as manifest item ncx and named as the spine's toc. Title and texts are
        // inserted without escaping, so callers pass plain text.
        write(new File(dir, "OEBPS/content.opf"), "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"uid\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>A. Writer</dc:creator><dc:identifier id=\"uid\">book-42</dc:identifier></metadata>"
                + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + manifest + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
        write(new File(dir, "OEBPS/toc.ncx"), "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>" + title
                + "</text></docTitle><navMap>" + nav + "</navMap></ncx>");
        return dir;
    }

    /** A book of the given chapter folders (a folder that does not exist is a chapter not downloaded yet), opened by a student. */
    public static Book book(File searchDir, File... chapters) {
        List<EPubDataSource> sources = new ArrayList<>();
        for (int i = 0; i < chapters.length; i++) {
            // Data source names are 1-based chapter labels, which the annotation list shows as
            // "Chapter 1" and "Chapter 2". A folder that does not exist is still added as a
            // source.
            sources.add(new ExpandedFileDataSource("Chapter " + (i + 1), chapters[i]));
        }
        return book(searchDir, sources);
    }

    /** A chapter not downloaded yet: its package zipped beside it, unzipped by the reader when asked for. */
    public static EPubDataSource zipped(String name, File chapterDir) throws IOException {
        // The preferences manager gets the application context before the UnzipDataSource is
        // constructed.
        ReaderPreferencesMgr.getInstance().setmContext(RuntimeEnvironment.getApplication());
        // The zip is placed beside the folder as <name>.zip, so books/c1 gives books/c1.zip.
        // Unpacking goes into a sibling folder named unzipped.
        File zip = zip(chapterDir, new File(chapterDir.getParentFile(), chapterDir.getName() + ".zip"));
        return new UnzipDataSource(zip, new File(chapterDir.getParentFile(), "unzipped"), name);
    }

    /** Zips every file of the chapter folder, with paths relative to it. */
    public static File zip(File chapterDir, File zip) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The method reference turns the stream's iterator into an Iterable, so the for-each
            // body can throw IOException. Only regular files are taken, so directories get no
            // entries of their own.
            for (File f : (Iterable<File>) Files.walk(chapterDir.toPath()).map(p -> p.toFile()).filter(File::isFile)::iterator) {
                // Entry names are made relative through URIs, so c1/OEBPS/s1.xhtml becomes
                // OEBPS/s1.xhtml with forward slashes.
                out.putNextEntry(new ZipEntry(chapterDir.toURI().relativize(f.toURI()).getPath()));
                out.write(Files.readAllBytes(f.toPath()));
            }
        }
        return zip;
    }

    /**
     * Every Book built here passes through this method. The params map is returned by reference
     * from getParams, so callers can change entries later; openBook does this to replace
     * firebaseBaseUrl.
     */
    public static Book book(File searchDir, List<EPubDataSource> sources) {
        Book book = new Book(sources);
        book.setSearchDir(searchDir);
        final HashMap<String, String> params = new HashMap<>();
        // The tests expect the Learner role and user id u1, for example in the PDF footer "Printed
        // by u1" and in the suffix of the migration preference key.
        params.put("roles", "Learner");
        params.put("user_id", "u1");
        params.put("firebaseBaseUrl", "http://127.0.0.1:9/");
        book.setLtiContext(new LTIContext() {
            @Override
            public HashMap<String, String> getParams() {
                return params;
            }
        });
        return book;
    }

    private static void write(File f, String text) throws IOException {
        // Parents are created first, so nested paths such as META-INF/container.xml can be written
        // into an empty folder. Content is always encoded as UTF-8.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
