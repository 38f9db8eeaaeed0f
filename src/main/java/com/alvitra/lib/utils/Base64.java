package com.alvitra.lib.utils;

/**
 * Base64 text to bytes (standard alphabet; MIME line breaks allowed).
 */
public final class Base64 {

	private Base64() {
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
