package com.alvitra.service.mail.tools;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EmailToolsTest {

	@Test
	void replyIsCutAtTheQuotedHeadersAndItsSignatureSplitOff() throws Exception {
		String top = EmailSplitter.getTopMessage("<p>Hi,<br>report attached.<br>Thanks,<br>John<br>+1 555 123 4567</p>\n"
				+ "From: Ann\nSent: Monday\nTo: team\nSubject: report\nWhere is the report?");
		assertFalse(top.contains("Where is the report?"), top);

		EmailSignature.Result result = EmailSignature.process(top, "John Sample");
		assertEquals("Hi,\nreport attached.", result.getWithoutSignature());
		assertEquals("Thanks,\nJohn\n+1 555 123 4567", result.getSignature());
	}

	@Test
	void bodyStartingWithABlankLineWithoutSenderNameKeepsItsText() {
		EmailSignature.Result result = EmailSignature.process("\nHello team,\nthe build is green.\n-- \n", null);
		assertEquals("\nHello team,\nthe build is green.\n--", result.getWithoutSignature());
		assertEquals("", result.getSignature());
	}

	@Test
	void textWithoutHeaderBlockStaysWhole() throws Exception {
		assertEquals("Top\nFrom: a\nonly two", EmailSplitter.getTopMessage("Top\nFrom: a\nonly two").trim());
	}
}
