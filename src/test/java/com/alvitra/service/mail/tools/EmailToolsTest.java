/*
 * Checks that getTopMessage hands back text with only one header-like line unchanged once trimmed.
 */
package com.alvitra.service.mail.tools;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EmailToolsTest {

	@Test
	void textWithoutHeaderBlockStaysWhole() throws Exception {
		assertEquals("Top\nFrom: a\nonly two", EmailSplitter.getTopMessage("Top\nFrom: a\nonly two").trim());
	}
}
