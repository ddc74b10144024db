package com.sytebex.plugins.appmanager;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import com.sytebex.app.WebPage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The system's side of an install session: it keeps what the app writes and, on commit, the status
 * receiver, and sends no status of its own (Robolectric's session reports success at once); the test
 * sends the status as the system would.
 */
@Implements(PackageInstaller.Session.class)
public class CommittedSession extends ShadowPackageInstaller.ShadowSession {
    /** The entries of the last committed session, by name in writing order. */
    static volatile Map<String, byte[]> apks;
    static volatile IntentSender statusReceiver;
    /**
     * Keyed by the name given to openWrite; writing the same name again replaces its bytes but
     * keeps its first place in the order.
     */
    private final Map<String, ByteArrayOutputStream> written = new LinkedHashMap<>();

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        written.put(name, out);
        return out;
    }

    @Implementation
    @Override
    protected void commit(IntentSender receiver) {
        // A fresh map is built on each commit, so a test holding an earlier apks map never sees
        // later writes.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        written.forEach((name, out) -> entries.put(name, out.toByteArray()));
        // apks is published before statusReceiver, so a test that has seen the receiver also sees
        // these entries.
        apks = entries;
        statusReceiver = receiver;
    }

    /** Waits until the page's install commits its session and returns the status receiver. */
    static IntentSender awaitCommit(WebPage page) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        // Pumps the page so the install can keep running on the main looper; gives up after 10 s.
        while (statusReceiver == null && System.currentTimeMillis() < end) {
            page.pump();
            Thread.sleep(5);
        }
        IntentSender receiver = statusReceiver;
        // Cleared so that the next awaitCommit waits for a new commit instead of returning this
        // one again.
        statusReceiver = null;
        if (receiver == null) {
            throw new AssertionError("No session was committed");
        }
        return receiver;
    }
}
