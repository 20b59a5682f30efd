/*
 * Checks that HangulMatcher.isMatched(query, target) matches only at the target's start, ignores
 * Latin case, fails on a query longer than the target, and lets Hangul query letters stand for
 * fuller ones, not the reverse.
 */
package com.ss.utils;

import static org.junit.Assert.*;

import org.junit.Test;

public class HangulMatcherTest {
	@Test
	public void prefixMatchIgnoresLatinCaseAndTakesHangulInitials() {
		assertTrue(HangulMatcher.isMatched("cam", "Camera"));
		assertTrue(HangulMatcher.isMatched("CA", "camera"));
		assertFalse(HangulMatcher.isMatched("mer", "Camera"));
		assertFalse(HangulMatcher.isMatched("cameras", "Camera"));
		// a bare initial consonant matches any syllable with it; a syllable without a final matches one with a final
		assertTrue(HangulMatcher.isMatched("\u3131\u3131", "\uac00\uac01"));
		assertTrue(HangulMatcher.isMatched("\uac00", "\uac01"));
		assertFalse(HangulMatcher.isMatched("\uac01", "\uac00"));
		assertFalse(HangulMatcher.isMatched("\u3134", "\uac00"));
	}
}
