/*
 * Runs the uexFwt plug-in against a local HttpServer and checks both what the server received and
 * the callback that reached the page. Each handler writes its view of the request into the shared
 * received field, which a test reads after host.run returns, because Host joins the threads the
 * call starts. /echo reflects X-Token, Content-Type and the body decoded as GBK, prefixed with 房;
 * /gzip sends a gzip body with no Content-Encoding header; /moved redirects to /echo; /file serves
 * fixed bytes; /upload counts what it got.
 */
package com.valranix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quasanor.app.Host;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UexFwtTest {
	private HttpServer server;
	private String base;
	/**
	 * Written on the server's thread and read by the test once the call has returned.
	 */
	private String received;
	private Host host;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the bound address after the
		// server starts.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			received = exchange.getRequestHeaders().getFirst("X-Token") + "|" + exchange.getRequestHeaders().getFirst("Content-Type")
					+ "|" + new String(body, "GBK");
			// The reply is always UTF-8, whatever charset the request body used.
			reply(exchange, 200, "房 " + received, "UTF-8");
		});
		server.createContext("/gzip", exchange -> {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
				gzip.write("压缩的".getBytes(StandardCharsets.UTF_8));
			}
			exchange.sendResponseHeaders(200, bytes.size());
			exchange.getResponseBody().write(bytes.toByteArray());
			exchange.close();
		});
		server.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().add("Location", base + "/echo");
			reply(exchange, 302, "", "UTF-8");
		});
		server.createContext("/file", exchange -> reply(exchange, 200, "FILE-BYTES", "UTF-8"));
		server.createContext("/upload", exchange -> {
			received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			reply(exchange, 200, "uploaded " + received.length() + "\nsecond line", "UTF-8");
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		host = new Host();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, int code, String body, String charset) throws IOException {
		byte[] bytes = body.getBytes(charset);
		// -1 tells HttpServer there is no body at all, whereas 0 would mean a chunked body of
		// unknown length.
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String last() {
		return host.page.scripts.get(host.page.scripts.size() - 1);
	}

	@Test
	public void getSendsHeadersAndEscapesTheAnswer() throws Exception {
		// The URL has a raw space, and the header entry is split at its first colon, so X-Token
		// arrives as "t:1".
		host.run("uexFwt.FGetM [\"1\",\"" + base + "/echo?q=a b\",\"{\\\"arrHeadMessage\\\":[\\\"X-Token:t:1\\\"]}\",\"1\",\"3000\",\"utf-8\",\"1\"]");
		assertTrue(last(), last().startsWith("javascript:uexFwt.succCallBack(1,'"));
		// Response headers are sent escaped too, so "Content-length:" shows up as
		// Content-length%3A.
		assertTrue(last(), last().contains("Content-length%3A"));
		// The body is JavaScript-escaped; /echo saw the token, and no Content-Type was sent on
		// this GET (null).
		assertTrue(last(), last().endsWith("','" + URLEncoderZW.escape("房 t:1|null|") + "',0,0);"));
	}

	@Test
	public void getReadsGzipAndFollowsRedirectsOnlyWhenAsked() throws Exception {
		host.run("uexFwt.FGetM [\"2\",\"" + base + "/gzip\",\"{\\\"arrHeadMessage\\\":[]}\",\"0\",\"3000\",\"utf-8\",\"0\"]");
		assertTrue(last(), last().endsWith("','" + URLEncoderZW.escape("压缩的") + "',0,0);"));
		host.run("uexFwt.FGetM [\"3\",\"" + base + "/moved\",\"{\\\"arrHeadMessage\\\":[]}\",\"0\",\"3000\",\"utf-8\",\"1\"]");
		// With the fourth argument '0', the 302 is not followed: its headers come back and the
		// body is empty.
		assertTrue(last(), last().contains("Location%3A") && last().endsWith("','',0,0);"));
		host.run("uexFwt.FGetM [\"4\",\"" + base + "/moved\",\"{\\\"arrHeadMessage\\\":[]}\",\"1\",\"3000\",\"utf-8\",\"1\"]");
		// With '1', the request ends at /echo, which received neither a token nor a Content-Type.
		assertTrue(last(), last().endsWith("','" + URLEncoderZW.escape("房 null|null|") + "',0,0);"));
	}

	@Test
	public void failuresReachThePageAsErrorCallBack() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		host.run("uexFwt.FGetM [\"5\",\"http://127.0.0.1:" + closedPort + "/\",\"{\\\"arrHeadMessage\\\":[]}\",\"1\",\"3000\",\"utf-8\",\"1\"]");
		// Failures come back as errorCallBack carrying the exception text, in double quotes,
		// unlike the single-quoted strings of succCallBack.
		assertTrue(last(), last().startsWith("javascript:uexFwt.errorCallBack(5,\"") && last().contains("Connection refused"));
		host.run("uexFwt.FPostM [\"6\",\"" + base + "/echo\",\"{\\\"arrHeadMessage\\\":[\\\"NoColon\\\"],\\\"Content_Type\\\":\\\"\\\"}\",\"x\",\"1\",\"3000\",\"utf-8\",\"1\"]");
		// A header entry with no colon must reach the page as an ArrayIndexOutOfBoundsException in
		// errorCallBack.
		assertTrue(last(), last().startsWith("javascript:uexFwt.errorCallBack(6,\"java.lang.ArrayIndexOutOfBoundsException"));
		String headers = "{\\\"arrHeadMessage\\\":[],\\\"Content_Type\\\":\\\"\\\"}";
		// The 'stale' part is queued under id 11 and the upload fails; the next upload must start
		// with 'fresh', so the failed upload must have dropped its parts.
		host.run("uexFwt.StringToByte [\"11\",\"stale\"]");
		host.run("uexFwt.FPostImg [\"11\",\"http://127.0.0.1:" + closedPort + "/upload\",\"" + headers + "\",\"1\",\"3000\",\"utf-8\"]");
		assertTrue(last(), last().startsWith("javascript:uexFwt.errorCallBack(11,"));
		host.run("uexFwt.StringToByte [\"11\",\"fresh\"]");
		host.run("uexFwt.FPostImg [\"11\",\"" + base + "/upload\",\"" + headers + "\",\"1\",\"3000\",\"utf-8\"]");
		assertTrue(received, received.startsWith("fresh\r\n"));
	}

	@Test
	public void postSendsTheBodyInItsCharsetWithContentType() throws Exception {
		host.run("uexFwt.FPostM [\"7\",\"" + base + "/echo\",\"{\\\"arrHeadMessage\\\":[\\\"X-Token:p\\\"],\\\"Content_Type\\\":\\\"Content-Type:text/plain\\\"}\","
				+ "\"名=值\",\"1\",\"3000\",\"GBK\",\"1\"]");
		// 名=值 was encoded in the GBK charset asked for, so /echo, which decodes GBK, gets it
		// intact; Content_Type's value is split like the other headers.
		assertEquals("p|text/plain|名=值", received);
		assertTrue(last(), last().startsWith("javascript:uexFwt.succCallBack(7,'"));
	}

	@Test
	public void uploadSendsThePartsInOrderThenDropsThem() throws Exception {
		// Two parts are queued for id 8: literal text, then a URL whose content (FILE-BYTES) is
		// fetched and put into the body.
		host.run("uexFwt.StringToByte [\"8\",\"--XyZ\\r\\nContent-Disposition: form-data; name=\\\"a\\\"\\r\\n\\r\\n\"]");
		host.run("uexFwt.StringToByte [\"8\",\"" + base + "/file\"]");
		String headers = "{\\\"arrHeadMessage\\\":[\\\"X-Token:u\\\"],\\\"Content_Type\\\":\\\"Content-Type:multipart/form-data; boundary=XyZ\\\"}";
		host.run("uexFwt.FPostImg [\"8\",\"" + base + "/upload\",\"" + headers + "\",\"1\",\"3000\",\"utf-8\"]");
		// The body is the parts in order, then CRLF and the closing --XyZ-- boundary taken from
		// the Content-Type header.
		assertEquals("--XyZ\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nFILE-BYTES\r\n--XyZ--\r\n", received);
		assertTrue(last(), last().endsWith("','" + URLEncoderZW.escape("uploaded " + received.length() + "\nsecond line") + "',0,0);"));
		host.run("uexFwt.FPostImg [\"8\",\"" + base + "/upload\",\"" + headers + "\",\"1\",\"3000\",\"utf-8\"]");
		// A successful upload drops its parts, so a second upload with none queued fails with a
		// JSONException.
		assertTrue(last(), last().startsWith("javascript:uexFwt.errorCallBack(8,\"org.json.JSONException"));
	}

	@Test
	public void base64AndCharsetCallbacks() throws Exception {
		host.run("uexFwt.basicEncode [\"9\",\"房网通 ok\",\"utf-8\"]");
		// Base64 of the UTF-8 bytes here and of the GBK bytes next; decoding answers the text
		// form-URL-encoded, with '+' for the space.
		assertEquals("javascript:uexFwt.basicEncodeResult(9,0,'5oi/572R6YCaIG9r');", last());
		host.run("uexFwt.basicEncode [\"12\",\"中文\",\"GBK\"]");
		assertEquals("javascript:uexFwt.basicEncodeResult(12,0,'1tDOxA==');", last());
		host.run("uexFwt.basicDecode [\"10\",\"5oi/572R6YCaIG9r\",\"utf-8\"]");
		assertEquals("javascript:uexFwt.basicDecodeResult(10,0,'%E6%88%BF%E7%BD%91%E9%80%9A+ok');", last());
		host.run("uexFwt.unicode [\"中文\",\"utf-8\"]");
		// unicode answers in double quotes with the text unchanged.
		assertEquals("javascript:uexFwt.unicodeResult(\"中文\");", last());
	}

	@Test
	public void goHomeAsksFirstThenGoesHomeWithinTwoSeconds() throws Exception {
		host.run("uexFwt.goHome []");
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// peek leaves the queue untouched; the second goHome is called on the plug-in directly
		// because android() in Host.run would take the started activity off the queue to print it.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		((UexTestObject) host.plugin("uexFwt")).goHome(new String[0]);
		Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}
}
