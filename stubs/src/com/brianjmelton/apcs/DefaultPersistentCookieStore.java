package com.brianjmelton.apcs;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Stand-in for the APCS persistent cookie store (not served by any registry here): a
 * java.net.CookieStore kept in memory and written to one file after each change, so cookies last
 * across launches. One line per cookie: uri, name, value, domain, path, expiry (epoch seconds,
 * -1 for a session cookie), secure, tab-separated.
 */
public class DefaultPersistentCookieStore implements CookieStore {
    private final File file;
    private final CookieStore store = new CookieManager().getCookieStore();

    public DefaultPersistentCookieStore(File file) {
        this.file = file;
        load();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        save();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean removed = store.remove(uri, cookie);
        save();
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean removed = store.removeAll();
        save();
        return removed;
    }

    private void load() {
        if (!file.isFile()) {
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t", -1);
                if (f.length < 7) {
                    continue;
                }
                long expiry = Long.parseLong(f[5]);
                if (expiry >= 0 && expiry <= now) {
                    continue;
                }
                HttpCookie cookie = new HttpCookie(f[1], f[2]);
                cookie.setDomain(f[3].isEmpty() ? null : f[3]);
                cookie.setPath(f[4].isEmpty() ? null : f[4]);
                cookie.setMaxAge(expiry < 0 ? -1 : expiry - now);
                cookie.setSecure(Boolean.parseBoolean(f[6]));
                store.add(f[0].isEmpty() ? null : URI.create(f[0]), cookie);
            }
        } catch (IOException | RuntimeException e) {
            // An unreadable file starts an empty store.
        }
    }

    private void save() {
        long now = System.currentTimeMillis() / 1000;
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
            for (URI uri : store.getURIs()) {
                for (HttpCookie c : store.get(uri)) {
                    long expiry = c.getMaxAge() < 0 ? -1 : now + c.getMaxAge();
                    out.println(uri + "\t" + c.getName() + "\t" + c.getValue() + "\t"
                            + (c.getDomain() == null ? "" : c.getDomain()) + "\t"
                            + (c.getPath() == null ? "" : c.getPath()) + "\t" + expiry + "\t" + c.getSecure());
                }
            }
        } catch (IOException e) {
            // Cookies stay in memory when the file cannot be written.
        }
    }
}
