/*
 * Drives each upload job of Synchronizer against an HTTP server on a free loopback port, which
 * records every request's method, Content-Type, X-Token header and body and answers with the
 * current status and reply fields. Each test passes Record and Dao fakes and a Callback that
 * supplies headers and a body type, then pumps the main looper through await until the callback or
 * listener has been reached. Assertions then compare the recorded requests with what the fakes
 * logged: records marked, updated or deleted, and whether a file on disk survived. Tests that set
 * status to 500 partway through depend on the handler reading that field afresh on each request.
 */
package com.fenrozo.synchableapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenrozo.synchableapplication.SynchableConstants.BODY_TYPE;
import com.fenrozo.synchableapplication.SynchableConstants.UPLOAD_METHOD;
import com.fenrozo.synchableapplication.callbacks.IUploadCallback;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each job of Synchronizer against a back end on this machine that records what it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class SynchronizerTest {
    /**
     * Gives each test its own files, so a file's absence after an upload shows that Synchronizer
     * deleted it, not this rule.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Each request the server got: method, Content-Type, X-Token header, body. */
    private final List<String[]> requests = new CopyOnWriteArrayList<>();
    /**
     * Written by the test thread and read by the server thread on each request, hence volatile;
     * switching to 500 makes only later uploads fail.
     */
    private volatile int status = 200;
    private volatile String reply = "ok";
    private HttpServer server;
    private Context context;
    private String url;

    @Before
    public void setUp() throws IOException {
        // The Robolectric application; its default preferences are where getMaxQueueLength reads
        // the upload limit.
        context = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and a backlog of 0 leaves the queue length to
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, including the /upload path in url.
        server.createContext("/", exchange -> {
            // The request is stored before any reply bytes go out, so once a callback has fired,
            // its request is already in the list.
            requests.add(new String[]{exchange.getRequestMethod(),
                    exchange.getRequestHeaders().getFirst("Content-Type"),
                    exchange.getRequestHeaders().getFirst("X-Token"),
                    new String(read(exchange.getRequestBody()), "UTF-8")});
            byte[] out = reply.getBytes("UTF-8");
            // A fixed length equal to the reply's byte count; every reply used in these tests is
            // non-empty.
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        // The port is read back from the started server because the system chose it.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void sendModelListSendsUnsentAsOneArrayAndDeletesBatch() {
        Dao dao = new Dao(new Record(1, "{\"id\":1}"), new Record(2, "{\"id\":2}"));
        Callback callback = new Callback(BODY_TYPE.STRING);

        // No serializer and delete set to true: both records should go out as one JSON array in
        // the order of getUnsent, and the same batch should then be deleted.
        Synchronizer.sendModelList(context, UPLOAD_METHOD.UPLOAD_METHOD_POST, url, dao, null, callback, true);
        await(callback::done);

        assertEquals(1, requests.size());
        assertEquals("POST", requests.get(0)[0]);
        assertEquals("[{\"id\":1},{\"id\":2}]", requests.get(0)[3]);
        // unsent is never changed by Synchronizer, because getUnsent hands out a copy, so it still
        // equals the full batch.
        assertEquals(dao.unsent, dao.deleted);
        assertEquals(Arrays.asList("ok"), callback.successes);
    }

    @Test
    public void sendModelListMarksBatchUploadedThenNotUploadedOnError() {
        Dao dao = new Dao(new Record(1, "{\"id\":1}"), new Record(2, "{\"id\":2}"));
        Callback callback = new Callback(BODY_TYPE.STRING);

        // With delete false, the records should be kept, marked UPLOADED and handed to update.
        Synchronizer.sendModelList(context, UPLOAD_METHOD.UPLOAD_METHOD_PUT, url, dao, new SynchableModelSerializer(), callback, false);
        await(callback::done);
        assertEquals("PUT", requests.get(0)[0]);
        assertStatus(dao.unsent, SynchableConstants.UPLOAD_STATUS_UPLOADED);
        assertEquals(dao.unsent, dao.updated);

        // The same two records are sent again, this time to a server that answers 500.
        status = 500;
        Callback failing = new Callback(BODY_TYPE.STRING);
        Synchronizer.sendModelList(context, UPLOAD_METHOD.UPLOAD_METHOD_POST, url, dao, null, failing, false);
        await(failing::done);
        assertStatus(dao.unsent, SynchableConstants.UPLOAD_STATUS_NOT_UPLOADED);
        // 4 is 2 updates from the first call plus 2 from the failing one, which writes them back
        // as NOT_UPLOADED.
        assertEquals(4, dao.updated.size());
        assertEquals(1, failing.failures.size());
        assertTrue(failing.successes.isEmpty() && dao.deleted.isEmpty());
    }

    @Test
    public void sendModelAsStringSendsSynchStringWithHeadersAndMarksUploaded() {
        Record record = new Record(1, "{\"id\":1}");
        Dao dao = new Dao(record);
        Callback callback = new Callback(BODY_TYPE.STRING);

        Synchronizer.sendModel(context, UPLOAD_METHOD.UPLOAD_METHOD_POST, url, record, dao, callback, false);
        await(callback::done);

        assertEquals("{\"id\":1}", requests.get(0)[3]);
        // t1 comes from Callback.getHeaders, so custom headers reach the request.
        assertEquals("t1", requests.get(0)[2]);
        assertEquals(SynchableConstants.UPLOAD_STATUS_UPLOADED, record.getUploadStatus());
        assertEquals(dao.unsent, dao.updated);
        assertEquals(Arrays.asList("ok"), callback.successes);
    }

    @Test
    public void sendModelAsJsonSucceedsOnce() {
        // A JSON body, so a JSON request can parse the reply.
        reply = "{\"ok\":true}";
        Record record = new Record(1, "{\"id\":1}");
        Dao dao = new Dao(record);
        Callback callback = new Callback(BODY_TYPE.JSON);

        Synchronizer.sendModel(context, UPLOAD_METHOD.UPLOAD_METHOD_POST, url, record, dao, callback, false);
        await(callback::done);

        // startsWith allows a charset parameter after the media type.
        assertTrue(requests.get(0)[1].startsWith("application/json"));
        assertEquals("{\"id\":1}", requests.get(0)[3]);
        assertEquals("t1", requests.get(0)[2]);
        assertEquals(Arrays.asList("{\"ok\":true}"), callback.successes);
        // The extra idling in await gives a second delivery time to appear, so these counts show
        // one success and one update.
        assertEquals(1, dao.updated.size());
    }

    @Test
    public void sendModelAsFileWithDeleteRemovesRecordAndFile() throws IOException {
        File file = write("file.bin", "file bytes");
        // The record points at the file through the filename field that a FILE body needs.
        Record record = new Record(1, "{\"filename\":\"" + file.getPath() + "\"}");
        Dao dao = new Dao(record);
        Callback callback = new Callback(BODY_TYPE.FILE);

        Synchronizer.sendModel(context, UPLOAD_METHOD.UPLOAD_METHOD_POST, url, record, dao, callback, true);
        await(callback::done);

        assertEquals("file bytes", requests.get(0)[3]);
        assertEquals("t1", requests.get(0)[2]);
        assertEquals(dao.unsent, dao.deleted);
        // Deleting the record also removes the file it names.
        assertFalse(file.exists());
    }

    @Test
    public void sendFileDeletesFileAfterSuccessOnlyAndKeepsItAfterError() throws IOException {
        File sent = write("sent.bin", "abc");
        Callback callback = new Callback(BODY_TYPE.FILE);
        // true means the upload was accepted.
        assertTrue(Synchronizer.sendFile(context, url, UPLOAD_METHOD.UPLOAD_METHOD_POST, sent.getPath(), callback, true));
        await(callback::done);
        assertEquals("application/octet-stream", requests.get(0)[1]);
        assertEquals("abc", requests.get(0)[3]);
        assertFalse(sent.exists());

        status = 500;
        File kept = write("kept.bin", "def");
        Callback failing = new Callback(BODY_TYPE.FILE);
        assertTrue(Synchronizer.sendFile(context, url, UPLOAD_METHOD.UPLOAD_METHOD_POST, kept.getPath(), failing, true));
        await(failing::done);
        assertEquals(1, failing.failures.size());
        // After an error the file stays, even with delete requested.
        assertTrue(kept.exists());
    }

    @Test
    public void sendFileAndFileModelRefusedWhileMorePendingThanLimit() throws IOException {
        // commit writes synchronously, so the limit of 0 is in place before the first sendFile
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(SynchableConstants.KEY_CONCURRENT_UPLOAD_LIMIT, 0).commit();
        File file = write("a.bin", "abc");
        Callback callback = new Callback(BODY_TYPE.FILE);

        // Worked case with limit 0: no upload is pending, so this one is accepted; at the next
        // call 1 pending is more than 0, so that call is refused and returns false.
        assertTrue(Synchronizer.sendFile(context, url, UPLOAD_METHOD.UPLOAD_METHOD_POST, file.getPath(), callback, false));
        assertFalse(Synchronizer.sendFile(context, url, UPLOAD_METHOD.UPLOAD_METHOD_POST, file.getPath(), callback, false));
        Record record = new Record(1, "{\"filename\":\"" + file.getPath() + "\"}");
        Callback refused = new Callback(BODY_TYPE.FILE);
        // A refused FILE model is reported through OnFailure at once, which is why the failure is
        // asserted before any idling.
        Synchronizer.sendModel(context, UPLOAD_METHOD.UPLOAD_METHOD_POST, url, record, new Dao(record), refused, false);
        assertEquals(1, refused.failures.size());
        await(callback::done);

        // Only the accepted upload reached the server.
        assertEquals(1, requests.size());
        // delete was false, so the file is kept even though its upload succeeded.
        assertTrue(file.exists());
    }

    @Test
    public void sendFileWithListenersHandsReplyToThem() throws IOException {
        File file = write("b.bin", "xyz");
        final List<String> replies = new CopyOnWriteArrayList<>();
        Response.Listener<String> listener = replies::add;
        Response.ErrorListener errorListener = (VolleyError error) -> replies.add("error");

        // This overload takes its own Volley listeners, and the reply goes to them.
        assertTrue(Synchronizer.sendFile(context, url, UPLOAD_METHOD.UPLOAD_METHOD_POST, file.getPath(),
                new Callback(BODY_TYPE.FILE), listener, errorListener, true));
        // The wait is on replies because the listeners, not the Callback, get the answer here.
        await(() -> !replies.isEmpty());

        assertEquals("application/octet-stream", requests.get(0)[1]);
        assertEquals("xyz", requests.get(0)[3]);
        assertEquals(Arrays.asList("ok"), replies);
    }

    @Test
    public void sendStringDeliversBodyAndReply() {
        reply = "stored";
        Callback callback = new Callback(BODY_TYPE.STRING);

        Synchronizer.sendString(context, UPLOAD_METHOD.UPLOAD_METHOD_POST, url, "hello", callback);
        await(callback::done);

        assertEquals("hello", requests.get(0)[3]);
        assertEquals(Arrays.asList("stored"), callback.successes);
    }

    /** Idles the main looper until the condition holds, then a little longer so a late delivery shows. */
    private static void await(BooleanSupplier condition) {
        // Gives up after 10 seconds; the final assertion then reports the timeout.
        long end = System.currentTimeMillis() + 10000;
        int extra = 20;
        // While the condition is false, the || short-circuits and extra is not touched; once it
        // holds, extra counts down from 20, so the loop runs about 20 more rounds of 10 ms before
        // it ends.
        while (System.currentTimeMillis() < end && (!condition.getAsBoolean() || extra-- > 0)) {
            // Runs the tasks queued on the main looper, where Volley delivers responses under
            // Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void assertStatus(List<Record> records, String status) {
        for (Record record : records) {
            assertEquals(status, record.getUploadStatus());
        }
    }

    private File write(String name, String content) throws IOException {
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Model with a fixed uid and synch string, so the expected request body is known in advance.
     */
    static class Record extends SynchronizableModel {
        private final long uid;
        private final String synchString;

        Record(long uid, String synchString) {
            this.uid = uid;
            this.synchString = synchString;
        }

        @Override
        public long getUid() {
            return uid;
        }

        @Override
        public String getModelSynchString() {
            return synchString;
        }
    }

    /**
     * Logs every DAO call in lists and does no storage of its own; updated and deleted are
     * copy-on-write lists, so the test can read them while another thread adds to them.
     */
    static class Dao implements ISynchableDao<Record> {
        final List<Record> unsent = new ArrayList<>();
        final List<Record> updated = new CopyOnWriteArrayList<>();
        final List<Record> deleted = new CopyOnWriteArrayList<>();

        Dao(Record... records) {
            unsent.addAll(Arrays.asList(records));
        }

        public void insert(List<Record> models) {
            unsent.addAll(models);
        }

        public Long insert(Record model) {
            unsent.add(model);
            // Returns the model's own uid as the inserted id.
            return model.getUid();
        }

        public void update(Record model) {
            updated.add(model);
        }

        public int update(List<Record> models) {
            updated.addAll(models);
            return models.size();
        }

        public List<Record> getUnsent() {
            // A copy, so whatever the caller does to the list leaves unsent intact.
            return new ArrayList<>(unsent);
        }

        public void delete(Record model) {
            deleted.add(model);
        }

        public void delete(List<Record> models) {
            deleted.addAll(models);
        }
    }

    static class Callback implements IUploadCallback {
        final List<String> successes = new CopyOnWriteArrayList<>();
        final List<String> failures = new CopyOnWriteArrayList<>();
        private final BODY_TYPE bodyType;

        Callback(BODY_TYPE bodyType) {
            this.bodyType = bodyType;
        }

        /**
         * True once any success or failure has arrived; await polls it.
         */
        boolean done() {
            return !successes.isEmpty() || !failures.isEmpty();
        }

        public void OnSuccess(String response) {
            successes.add(response);
        }

        public void OnFailure(String response) {
            failures.add(response);
        }

        /**
         * A new map on each call; tests check that X-Token with value t1 arrives at the server.
         */
        public HashMap<String, String> getHeaders() {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("X-Token", "t1");
            return headers;
        }

        /**
         * Chooses how Synchronizer builds the request body: STRING, JSON or FILE in these tests.
         */
        public BODY_TYPE getBodyType() {
            return bodyType;
        }
    }
}
