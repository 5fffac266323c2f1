/*
 * Checks that uexMContact.Search answers an empty list when there are no contacts, and afterwards
 * lists every contact's number, ordered by name, with spaces and the +86 prefix removed. The
 * contacts are ones Host inserts into the in-memory contacts provider.
 */
package com.daldeRen;

import static org.junit.Assert.assertEquals;

import com.quasanor.app.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EUExContactTest {
	@Test
	public void searchListsEachNumberInNameOrderWithoutPrefix() throws Exception {
		Host host = new Host();
		host.run("uexMContact.Search []");
		assertEquals("javascript:uexMContact.cbSearch(\"[]\");", host.page.scripts.get(0));
		host.run("contact [\"Zhang San\",\"+86 138 0013 8000\"]");
		host.run("contact [\"Li Si\",\"010 6552 9988\"]");
		host.run("uexMContact.Search []");
		assertEquals("javascript:uexMContact.cbSearch(\"[{\\\"name\\\":\\\"Li Si\\\",\\\"num\\\":\\\"01065529988\\\"},"
				+ "{\\\"name\\\":\\\"Zhang San\\\",\\\"num\\\":\\\"13800138000\\\"}]\");", host.page.scripts.get(1));
	}
}
