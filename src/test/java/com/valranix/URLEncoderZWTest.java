/*
 * Checks that encodeURL leaves a valid URL and its escapes as they are, and encodes per charset (房
 * is E6 88 BF in UTF-8 and B7 BF in GBK). Also checks that escape and unescape round-trip and that
 * malformed % sequences stay literal.
 */
package com.valranix;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class URLEncoderZWTest {
	@Test
	public void encodeURLEncodesOnlyWhatIsNotPrintableAscii() throws Exception {
		String valid = "http://h:8080/a%20b/c?x=1&y=%E6#top";
		assertEquals(valid, URLEncoderZW.encodeURL(valid, "utf-8"));
		assertEquals("http://h/%E6%88%BF%20a?q=%B7%BF", URLEncoderZW.encodeURL("http://h/房 a?q=", "utf-8") + URLEncoderZW.encodeURL("房", "GBK"));
	}

	@Test
	public void escapeAndUnescapeFollowJavaScript() {
		String text = "Az09@*_+-./ 'é房\n";
		assertEquals("Az09@*_+-./%20%27%E9%u623F%0A", URLEncoderZW.escape(text));
		assertEquals(text, URLEncoderZW.unescape(URLEncoderZW.escape(text)));
		assertEquals("100%%zz%u12", URLEncoderZW.unescape("100%%zz%u12"));
	}
}
