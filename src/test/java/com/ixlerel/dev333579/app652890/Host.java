/*
 * Under Robolectric a started service is only queued, so Host acts as the system: service() builds
 * one instance per class and keeps it until destroy or close. deliver passes queued start intents
 * to those instances with rising start ids, and await alternates looper runs and deliveries until
 * a condition holds or ten seconds pass. record registers local receivers that append to lists,
 * and serve adds handlers to one loopback HttpServer created on first use. close must run after
 * each test.
 */
package com.ixlerel.dev333579.app652890;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the system for a test: hands each started service intent to its service, runs the main
 * looper, records local broadcasts and serves HTTP on loopback. close() ends it all.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name in insertion order, so close destroys services in the order they were
     * built.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private HttpServer server;
    /**
     * One counter for all services, so every delivered intent gets a new id, starting at 1.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            // create() runs onCreate once; later calls return the same instance, so a test and the
            // intents delivered to that class share state.
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Lets the screens bind the service: bindService then hands them its binder. */
    <T extends Service> T bindable(Class<T> type) {
        T service = service(type);
        // Robolectric returns this binder to any bindService call for the component, so it must be
        // set before a screen binds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(new Intent()));
        return service;
    }

    void destroy(Class<? extends Service> type) {
        // Removing the entry means a later service() call builds a fresh instance, as after a
        // restart.
        ServiceController<? extends Service> controller = services.remove(type.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Hands every intent started so far to its service's onStartCommand. */
    void deliver() {
        Intent intent;
        // getNextStartedService takes each intent off the queue, so it is delivered once, and
        // intents started during delivery are drained by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper and delivers started intents until the condition holds. */
    void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // Idling before delivery runs posted work that may start services; idling after
                // runs the work that onStartCommand posts, before the check.
                shadowOf(Looper.getMainLooper()).idle();
                deliver();
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which is not an Exception and so passes
                    // through the catch below unchanged.
                    fail("timed out");
                }
                // The pause gives background threads time between passes.
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The local broadcasts of these actions, as they arrive. */
    List<Intent> record(String... actions) {
        // A copy-on-write list lets tests iterate and clear it while receivers may still append,
        // without ConcurrentModificationException.
        final List<Intent> list = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Adding the default category lets broadcasts that carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                list.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
        return list;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : intents) {
            // For example, "...broadcast.DOWNLOADED" becomes "DOWNLOADED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    /** Answers path with status 200, the content type and the body. */
    String serve(String path, final String contentType, final byte[] body) {
        return serve(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", contentType);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
    }

    String serve(String path, HttpHandler handler) {
        try {
            if (server == null) {
                // Port 0 lets the system pick a free port, which the returned URLs read back; a
                // backlog of 0 takes the default.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.start();
            }
            // Contexts match by path prefix, so each test uses its own path.
            server.createContext(path, handler);
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    void close() {
        // Iterates over a copy of the keys, because entries are removed inside the loop.
        for (String name : new ArrayList<>(services.keySet())) {
            services.remove(name).destroy();
        }
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        if (server != null) {
            // stop(0) does not wait for open exchanges, which may still be held by a slow handler.
            server.stop(0);
        }
    }
}
