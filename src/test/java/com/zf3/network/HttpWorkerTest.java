/*
 * Runs HttpWorker against a local HttpServer on a free port, with the native onChunk shadowed to
 * collect body bytes and optionally cancel mid-read. Requests complete inside performRequest,
 * which posts NetworkRequestBegin and NetworkRequestEnd on the default EventBus; this class
 * subscribes to record them. Status, headers and body are then read back from the worker, and
 * failures are checked in LogRecorder's captured lines. On the server, /echo returns the method,
 * the X-Rep values and the request body; /moved redirects to /echo; /missing is a 404; /slow never
 * answers.
 */
package com.zf3.network;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zf3.LogRecorder;
import com.zf3.network.events.NetworkRequestBegin;
import com.zf3.network.events.NetworkRequestEnd;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** The engine's HTTP requests against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HttpWorkerTest.Engine.class, LogRecorder.class})
public class HttpWorkerTest
{
    @Implements(HttpWorker.class)
    public static class Engine
    {
        /**
         * Collects the body across all chunks; it is reset before each test and between requests.
         */
        static final ByteArrayOutputStream body = new ByteArrayOutputStream();
        static long callback;
        /**
         * When set, each chunk cancels this worker, which limits how much of the body arrives.
         */
        static HttpWorker cancelOnChunk;

        @Implementation
        protected static void onChunk(long cb, byte[] data, int size)
        {
            callback = cb;
            // Only the first size bytes of data are valid chunk content.
            body.write(data, 0, size);
            if (cancelOnChunk != null)
                cancelOnChunk.cancel();
        }
    }

    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Subscribe public void on(NetworkRequestBegin e) { events.add("begin"); }
    @Subscribe public void on(NetworkRequestEnd e) { events.add("end"); }

    private static void reply(HttpExchange x, int code, String text) throws IOException
    {
        // A length of 0 makes the server use chunked transfer, so the body is sent without a
        // declared size.
        x.sendResponseHeaders(code, 0);
        x.getResponseBody().write(text.getBytes());
        x.close();
    }

    @Before
    public void startServer() throws IOException
    {
        Engine.body.reset();
        Engine.cancelOnChunk = null;
        LogRecorder.lines.clear();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", x -> {
            // Two values under one response header, to check that the worker yields each value
            // separately.
            x.getResponseHeaders().put("X-Multi", List.of("a", "b"));
            reply(x, 200, x.getRequestMethod() + " " + x.getRequestHeaders().get("X-Rep") + " "
                    + new String(x.getRequestBody().readAllBytes()));
        });
        server.createContext("/moved", x -> {
            x.getResponseHeaders().add("Location", "/echo");
            reply(x, 302, "");
        });
        server.createContext("/missing", x -> reply(x, 404, "no such page"));
        // This handler never replies, so the client waits until its timeout.
        server.createContext("/slow", x -> { });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Registered only while the server is up, so each test sees just its own begin and end
        // events.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopServer()
    {
        EventBus.getDefault().unregister(this);
        server.stop(0);
    }

    private static HttpWorker perform(HttpRequest request)
    {
        // Events and response are checked right after this returns, so the request has to complete
        // within performRequest.
        HttpWorker worker = new HttpWorker();
        worker.performRequest(request);
        return worker;
    }

    @Test
    public void getWithRepeatedHeaders()
    {
        // Method 0 is GET, 1 is POST and 2 is PUT, as the echoed method names show.
        HttpRequest request = new HttpRequest(0, base + "/echo");
        request.addHeader("X-Rep", "1");
        // Both values under the same name are sent, and the server echoes them as [1, 2].
        request.addHeader("X-Rep", "2");
        HttpWorker worker = perform(request);
        assertEquals(List.of("begin", "end"), events);
        assertEquals(200, worker.responseCode());
        List<String> headers = new ArrayList<>();
        // HeaderIterator is an inner class bound to its worker; next() advances it and returns
        // false when it is exhausted. Names come back as the server wrote them, here "X-multi".
        for (HttpWorker.HeaderIterator it = worker.new HeaderIterator(); it.next(); )
            headers.add(it.key() + "=" + it.value());
        assertTrue(headers.containsAll(List.of("X-multi=a", "X-multi=b")));
        // The 7 passed in comes back as onChunk's first argument. The body is "GET", the header
        // list and the empty request body.
        assertTrue(worker.readBody(7));
        assertEquals("GET [1, 2] ", Engine.body.toString());
        assertEquals(7, Engine.callback);
    }

    @Test
    public void postPutRedirectsAndCancel()
    {
        HttpRequest post = new HttpRequest(1, base + "/echo");
        post.addParameter("a", "1");
        post.addParameter("a", "2");
        post.addParameter("b c", "x&y");
        assertTrue(perform(post).readBody(1));
        // Splitting on spaces and ampersands gives the method, "null" for the absent X-Rep, then
        // the three form fields. The fields are sorted so the check does not depend on their
        // order. Form encoding turns the space into + and & into %26.
        String[] echo = Engine.body.toString().split("[ &]");
        Arrays.sort(echo, 2, 5);
        assertEquals(List.of("POST", "null", "a=1", "a=2", "b+c=x%26y"), List.of(echo));

        Engine.body.reset();
        HttpRequest get = new HttpRequest(0, base + "/echo");
        get.addParameter("q", "1");
        // Parameters on a GET also end up in the echoed request body, so the echo ends with "
        // q=1".
        assertTrue(perform(get).readBody(1));
        assertTrue(Engine.body.toString().endsWith(" q=1"));

        Engine.body.reset();
        HttpRequest put = new HttpRequest(2, base + "/echo");
        put.setData("raw body".getBytes());
        assertTrue(perform(put).readBody(1));
        // setData sends the bytes as given, with no encoding.
        assertEquals("PUT null raw body", Engine.body.toString());

        // Without setFollowRedirects the 302 is returned as is; with it, the 200 of the /echo
        // target comes back.
        assertEquals(302, perform(new HttpRequest(0, base + "/moved")).responseCode());
        HttpRequest moved = new HttpRequest(0, base + "/moved");
        moved.setFollowRedirects(true);
        assertEquals(200, perform(moved).responseCode());

        Engine.body.reset();
        // Reuses the PUT with a 10000-byte body, which the echo sends back.
        put.setData(new byte[10000]);
        HttpWorker worker = perform(put);
        // Set after the request, so only the body read is cut short. Cancelling from the chunk
        // callback keeps the collected body at 2048 bytes or fewer, while readBody still returns
        // true.
        Engine.cancelOnChunk = worker;
        assertTrue(worker.readBody(1));
        assertTrue(Engine.body.size() <= 2048);
    }

    @Test
    public void errorAnswerTimeoutAndMalformedUrl()
    {
        HttpWorker worker = perform(new HttpRequest(0, base + "/missing"));
        assertEquals(404, worker.responseCode());
        // A 404 body still reaches onChunk, but readBody returns false and logs the read failure.
        assertFalse(worker.readBody(1));
        assertEquals("no such page", Engine.body.toString());
        assertTrue(LogRecorder.lines.toString().contains("Read of input stream has failed."));

        HttpRequest request = new HttpRequest(0, base + "/slow");
        // A 200 ms timeout against /slow: the failure is logged with the exception, and the
        // response code stays 0.
        request.setTimeout(200);
        worker = perform(request);
        // Begin and end are posted even when the request fails.
        assertEquals(List.of("begin", "end", "begin", "end"), events);
        assertTrue(LogRecorder.lines.toString().contains("HTTP request to " + base + "/slow failed: \njava.net.SocketTimeoutException"));
        assertEquals(0, worker.responseCode());

        // A malformed URL is logged and still posts begin and end. It leaves a worker with code 0,
        // no body and no headers.
        worker = perform(new HttpRequest(0, "not a url"));
        assertTrue(LogRecorder.lines.toString().contains("Malformed URL: not a url"));
        assertEquals(List.of("begin", "end", "begin", "end", "begin", "end"), events);
        assertEquals(0, worker.responseCode());
        assertFalse(worker.readBody(1));
        assertFalse(worker.new HeaderIterator().next());
    }
}
