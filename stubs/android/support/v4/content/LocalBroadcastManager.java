/*
 * Stand-in for the support library's LocalBroadcastManager: an in-process broadcast bus. Receivers
 * registered here never leave the app. A broadcast goes to every receiver whose IntentFilter
 * matches it (the framework's IntentFilter.match, so action, type, data and categories all count),
 * and is delivered later on the main thread through a Handler.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LocalBroadcastManager {
    private static final String TAG = "LocalBroadcastManager";

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        /** Cleared on unregister, so a broadcast already queued skips this receiver. */
        volatile boolean live = true;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * One bus per application. A process has one application, so this is a per-process singleton;
     * a new application (as in each Robolectric test) starts with an empty bus.
     */
    public static LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        synchronized (LocalBroadcastManager.class) {
            // The bus is replaced, and its receivers dropped, whenever the application context
            // differs; the support library keeps its first instance for the whole process.
            if (instance == null || instance.appContext != app) {
                instance = new LocalBroadcastManager(app);
            }
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration registration = it.next();
                if (registration.receiver == receiver) {
                    registration.live = false;
                    it.remove();
                }
            }
        }
    }

    /**
     * Queues the intent for every matching receiver and returns at once; returns whether any
     * receiver matched. May be called from any thread.
     */
    public boolean sendBroadcast(Intent intent) {
        // Receivers get a copy, so later changes to the caller's Intent do not reach them; the
        // support library queues the caller's own Intent object.
        final Intent sent = new Intent(intent);
        String type = sent.resolveTypeIfNeeded(appContext.getContentResolver());
        final List<Registration> targets = new ArrayList<>();
        synchronized (registrations) {
            for (Registration registration : registrations) {
                if (registration.filter.match(sent.getAction(), type, sent.getScheme(), sent.getData(),
                        sent.getCategories(), TAG) >= 0) {
                    targets.add(registration);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        mainHandler.post(() -> {
            for (Registration registration : targets) {
                if (registration.live) {
                    registration.receiver.onReceive(appContext, sent);
                }
            }
        });
        return true;
    }
}
