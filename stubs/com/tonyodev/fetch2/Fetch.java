// Stand-in for Fetch2 (com.tonyodev.fetch2), which is not served: a small downloader that fetches
// each request over HTTP (HttpURLConnection) on its own threads, at most the configured number at
// once, into the request's file. Callbacks and listeners run on the main thread.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public interface Fetch {

    Fetch enqueue(Request request, Func<Request> func, Func<Error> func2);

    Fetch addListener(FetchListener listener);

    /** Releases the instance: its listeners hear nothing more and its threads stop. */
    void close();

    final class Impl implements Fetch {
        private final Handler mMain = new Handler(Looper.getMainLooper());
        private final List<FetchListener> mListeners = new CopyOnWriteArrayList<>();
        private final ExecutorService mExecutor;

        private Impl(FetchConfiguration cfg) {
            mExecutor = Executors.newFixedThreadPool(cfg.mConcurrentLimit, r -> {
                Thread t = new Thread(r, "fetch");
                t.setDaemon(true);
                return t;
            });
        }

        public static Fetch getInstance(FetchConfiguration cfg) {
            return new Impl(cfg);
        }

        /**
         * The stub never calls func2, so enqueue reports no failure, whereas Fetch2 passes it an
         * Error when a request cannot be enqueued. Priority and network type are also ignored:
         * every download runs in the order it was submitted, on any network.
         */
        @Override
        public Fetch enqueue(Request request, Func<Request> func, Func<Error> func2) {
            Item d = new Item(request);
            mMain.post(() -> {
                func.call(request);
                notify(l -> l.onAdded(d));
                notify(l -> l.onQueued(d, false));
            });
            mExecutor.execute(() -> run(d));
            return this;
        }

        @Override
        public Fetch addListener(FetchListener listener) {
            mListeners.add(listener);
            return this;
        }

        /**
         * Fetch2 throws on any call after close. Here, addListener still adds, and enqueue posts
         * its callbacks before the executor rejects the download.
         */
        @Override
        public void close() {
            mListeners.clear();
            mExecutor.shutdownNow();
        }

        private void notify(Consumer<FetchListener> event) {
            for (FetchListener l : mListeners) {
                event.accept(l);
            }
        }

        private void post(Consumer<FetchListener> event) {
            mMain.post(() -> notify(event));
        }

        private void run(Item d) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(d.mUrl).openConnection();
                if (c.getResponseCode() / 100 != 2) {
                    post(l -> l.onError(d, Error.REQUEST_NOT_SUCCESSFUL, null));
                    return;
                }
                long total = c.getContentLengthLong();
                post(l -> l.onStarted(d, Collections.emptyList(), 1));
                File file = new File(d.mFile);
                file.getParentFile().mkdirs();
                long start = System.currentTimeMillis();
                long done = 0;
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        done += n;
                        int progress = total > 0 ? (int) (done * 100 / total) : -1;
                        if (progress != d.mProgress) {
                            d.mProgress = progress;
                            long speed = done * 1000 / Math.max(1, System.currentTimeMillis() - start);
                            long eta = total > 0 ? (total - done) * 1000 / Math.max(1, speed) : -1;
                            post(l -> l.onProgress(d, eta, speed));
                        }
                    }
                }
                d.mProgress = 100;
                post(l -> l.onCompleted(d));
            } catch (IOException e) {
                post(l -> l.onError(d, Error.UNKNOWN, e));
            } finally {
                if (c != null) {
                    c.disconnect();
                }
            }
        }

        private static class Item implements Download {
            final String mUrl;
            final String mFile;
            volatile int mProgress = -1;

            Item(Request r) {
                mUrl = r.mUrl;
                mFile = r.mFile;
            }

            @Override
            public String getUrl() {
                return mUrl;
            }

            @Override
            public String getFile() {
                return mFile;
            }

            @Override
            public int getProgress() {
                return mProgress;
            }
        }
    }
}
