/*
 * Posts form-encoded parameters with HttpURLConnection on a shared pool of daemon threads and
 * hands exactly one answer to a Listener through a Handler on the main looper. post returns a Call
 * at once. Calling cancel sets a flag that is checked just before delivery, and disconnects the
 * connection so a blocking write or read ends early. RUNNING counts calls from the moment post
 * accepts them until their answer is queued. The instance method execute only forwards to the
 * request's own execute.
 */
package app.shared.base.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.shared.base.core.api.Cancellable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's one HTTP core. Every API class posts its form parameters through it; the blocking
 * call runs on a background thread and the answer reaches the listener on the main thread.
 * A 2xx answer with a JSON body is a success, any other status an error code, and a transport or
 * JSON fault a failure message. A cancelled call delivers nothing.
 */
public class RequestExecutor {
    /** What a call answers, on the main thread. */
    public interface Listener {
        void onSuccess(JSONObject json);

        void onErrorCode(int statusCode);

        void onErrorMessage(String message);
    }

    /** A running call. */
    public static final class Call {
        /**
         * Set by cancel on any thread and read on the main thread at delivery, hence volatile.
         */
        volatile boolean cancelled;
        /**
         * The worker sets this once the connection is opened. A cancel before that only sets the
         * flag.
         */
        volatile HttpURLConnection connection;

        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                // Disconnecting makes the worker's pending write or read throw. The resulting
                // onErrorMessage answer is then dropped by the cancelled check.
                c.disconnect();
            }
        }
    }

    /**
     * A cached pool makes new threads as needed, with no upper limit, and reuses idle ones. Daemon
     * threads do not keep the process alive.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "api");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicInteger RUNNING = new AtomicInteger();
    /**
     * Applies separately to connecting and to each read wait, so a whole call can take longer than
     * 15 seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    public final Context context;

    public RequestExecutor(Context context) {
        this.context = context;
    }

    /** Starts a prepared request. */
    public void execute(Cancellable<?> request) {
        request.execute();
    }

    /** Calls that have not yet handed their answer to the main thread. */
    public static int runningCalls() {
        return RUNNING.get();
    }

    /** Posts params form-encoded to url; listener answers on the main thread. */
    public static Call post(final String url, final Map<String, String> params, final Listener listener) {
        final Call call = new Call();
        final Handler main = new Handler(Looper.getMainLooper());
        // Counted before the task is queued, so runningCalls also includes calls that have not
        // started running yet.
        RUNNING.incrementAndGet();
        POOL.execute(() -> {
            Runnable answer;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                call.connection = c;
                c.setConnectTimeout(TIMEOUT_MS);
                c.setReadTimeout(TIMEOUT_MS);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // A null value is sent as an empty value. A null key makes URLEncoder throw, and
                // the RuntimeException branch turns that into an error message.
                byte[] body = encode(params).getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
                final int status = c.getResponseCode();
                // Uses integer division: any status from 200 to 299 gives 2. A 304 gives 3 and
                // goes to onErrorCode. A 204 passes the check, but its empty body fails as JSON
                // and becomes an error message.
                if (status / 100 != 2) {
                    // Only this branch disconnects here. On success, read closes the response
                    // stream.
                    c.disconnect();
                    answer = () -> listener.onErrorCode(status);
                } else {
                    final JSONObject json = new JSONObject(read(c.getInputStream()));
                    answer = () -> listener.onSuccess(json);
                }
            } catch (IOException | JSONException | RuntimeException e) {
                final String message = String.valueOf(e);
                answer = () -> listener.onErrorMessage(message);
            }
            final Runnable deliver = answer;
            // The flag is read on the main thread at delivery time. A cancel made after the
            // network work finished, but before this runs, still suppresses the answer.
            main.post(() -> {
                if (!call.cancelled) {
                    deliver.run();
                }
            });
            // Decremented right after queuing, so the count can drop before the listener has run.
            RUNNING.decrementAndGet();
        });
        return call;
    }

    /**
     * Joins key=value pairs with '&' in the map's iteration order, encoding each side as UTF-8
     * with spaces as '+'. For example, {a:"x y", b:null} gives "a=x+y&b=".
     */
    static String encode(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    static String read(InputStream in) throws IOException {
        // try-with-resources closes the stream even when a read throws.
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // The loop ends when read returns -1 at end of stream. read would return 0 only for an
            // empty buffer, which buf never is.
            for (int n; (n = is.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // Always decoded as UTF-8, whatever charset the response declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
