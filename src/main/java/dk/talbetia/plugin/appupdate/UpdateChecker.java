/*
 * Fetches a small XML document over HTTP and takes version, name and url from the root's direct
 * child elements. It reads the installed package's version code and reports one of three outcomes
 * to a Listener on the thread that runs it. run stops at the first failure. A 404 and any other
 * fetch or parse exception map to the fetch error with different messages. Missing or non-numeric
 * fields map to the invalid-XML error, and an unreadable package version to the local-version
 * error. An update is reported when forceUpdate is set or the remote code is strictly greater.
 */
package dk.talbetia.plugin.appupdate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fetches the remote update XML over HTTP/HTTPS and parses it into a
 * {@link RemoteUpdate}. Runs on a background thread via
 * {@code cordova.getThreadPool()}.
 *
 * Expected XML format:
 * <pre>{@code
 * <?xml version="1.0" encoding="UTF-8"?>
 * <update>
 *     <version>59</version>
 *     <name>v2.9.59</name>
 *     <url>https://downloads.example/app-v2.9.59.apk</url>
 * </update>
 * }</pre>
 */
public class UpdateChecker implements Runnable {

    /**
     * Each method is called on the thread running run, once per run.
     */
    public interface Listener {
        /** Local version is equal to or newer than remote. No action needed. */
        void onUpToDate(LocalVersion local, RemoteUpdate remote);

        /** A newer version is available. The UI should prompt the user. */
        void onUpdateAvailable(LocalVersion local, RemoteUpdate remote);

        /** Network failure, HTTP error, malformed XML, or unreadable installed version. */
        void onError(int errorCode, String message);
    }

    /** Result of fetching the remote update XML. */
    public static class RemoteUpdate {
        /**
         * Parsed from the trimmed <version> text with Long.parseLong.
         */
        public final long versionCode;
        /**
         * Falls back to the trimmed version text when <name> is absent.
         */
        public final String name; // human-readable e.g. "v2.9.59"
        public final String apkUrl;

        RemoteUpdate(long versionCode, String name, String apkUrl) {
            this.versionCode = versionCode;
            this.name = name;
            this.apkUrl = apkUrl;
        }
    }

    /** Result of reading the installed app's own version. */
    public static class LocalVersion {
        /**
         * long so values from getLongVersionCode fit.
         */
        public final long versionCode;
        public final String versionName; // e.g. "2.9.41"

        LocalVersion(long versionCode, String versionName) {
            this.versionCode = versionCode;
            this.versionName = versionName;
        }
    }

    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    private final Context context;
    private final String updateXmlUrl;
    private final boolean forceUpdate;
    private final Listener listener;

    public UpdateChecker(Context context, String updateXmlUrl, boolean forceUpdate, Listener listener) {
        this.context = context;
        this.updateXmlUrl = updateXmlUrl;
        this.forceUpdate = forceUpdate;
        this.listener = listener;
    }

    public void run() {
        RemoteUpdate remote = null;
        try {
            remote = fetchRemoteUpdate();
        } catch (FileNotFoundException e) {
            listener.onError(AppUpdatePlugin.ERROR_XML_FETCH,
                    "update XML not found: " + e.getMessage());
            return;
        } catch (Exception e) {
            listener.onError(AppUpdatePlugin.ERROR_XML_FETCH,
                    "update XML fetch failed: " + e.getMessage());
            return;
        }

        // null from parseXml means version or url is absent or empty, or version is not a whole
        // number.
        if (remote == null) {
            listener.onError(AppUpdatePlugin.ERROR_XML_INVALID,
                    "update XML is missing version or url");
            return;
        }

        LocalVersion local = getLocalVersion();
        if (local == null) {
            listener.onError(AppUpdatePlugin.ERROR_LOCAL_VERSION,
                    "could not resolve installed version");
            return;
        }

        // Example: remote 59 and local 41 gives an update. Remote 59 and local 59, or any lower
        // remote, is up to date unless forceUpdate is set.
        if (forceUpdate || remote.versionCode > local.versionCode) {
            listener.onUpdateAvailable(local, remote);
        } else {
            listener.onUpToDate(local, remote);
        }
    }

    private RemoteUpdate fetchRemoteUpdate() throws Exception {
        URL url = new URL(updateXmlUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setDoInput(true);
        conn.connect();

        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            // The error stream is closed before disconnecting so the connection's resources are
            // released.
            InputStream err = conn.getErrorStream();
            closeQuietly(err);
            conn.disconnect();
            String msg = "HTTP " + code + " " + conn.getResponseMessage() + " for " + updateXmlUrl;
            // Both exceptions still end as ERROR_XML_FETCH in run.
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                // A missing XML is reported separately from other HTTP failures.
                throw new FileNotFoundException(msg);
            }
            throw new IOException(msg);
        }

        InputStream in = conn.getInputStream();
        // The finally block closes the stream and disconnects even when parsing throws.
        try {
            return parseXml(in);
        } finally {
            in.close();
            conn.disconnect();
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    private RemoteUpdate parseXml(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // With this feature a document containing a DOCTYPE is rejected, so no DTD or entity
            // declarations are processed. A parser that lacks the feature throws here, and parsing
            // continues without it.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // feature not supported by this parser
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(in);
        Element root = doc.getDocumentElement();

        String version = null, name = null, apkUrl = null;
        // Only direct children of the root are read, and the root's own name is not checked.
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) continue;
            // Only take elements whose first child is a text or CDATA node.
            Node firstChild = node.getFirstChild();
            // Only the first child's value is used, so text split by a comment keeps just the part
            // before it.
            if (firstChild == null || (firstChild.getNodeType() != Node.TEXT_NODE
                    && firstChild.getNodeType() != Node.CDATA_SECTION_NODE)) {
                continue;
            }
            String text = firstChild.getNodeValue();
            // If an element repeats, the last one wins.
            if ("version".equals(node.getNodeName())) version = text;
            else if ("name".equals(node.getNodeName())) name = text;
            else if ("url".equals(node.getNodeName())) apkUrl = text;
        }

        if (version == null || apkUrl == null || apkUrl.isEmpty()) {
            return null;
        }
        long vc;
        try {
            // Example: " 59\n" trims to 59, while "2.9.59" throws NumberFormatException and the
            // method returns null.
            vc = Long.parseLong(version.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The url and the fallback name are trimmed. A given name is kept as written.
        return new RemoteUpdate(vc, name == null ? version.trim() : name, apkUrl.trim());
    }

    private LocalVersion getLocalVersion() {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            long vc;
            // getLongVersionCode exists from API 28. Earlier releases only offer the int
            // versionCode field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                vc = info.getLongVersionCode();
            } else {
                vc = info.versionCode;
            }
            // A null versionName becomes an empty string.
            String vn = info.versionName != null ? info.versionName : "";
            return new LocalVersion(vc, vn);
        } catch (Exception e) {
            return null;
        }
    }
}
