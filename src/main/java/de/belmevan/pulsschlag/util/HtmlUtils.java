/*
 * Rewrites HTML-like markup in a SpannableStringBuilder in place and reports where the links ended
 * up. The first pass swaps each b or strong element for its inner text with a bold span. The
 * second pass swaps each a or linkembed element for its link text and files the range of that text
 * in the rewritten string into one of three maps, keyed by the constants below. Links to the
 * configured host that carry a numeric id count as in-app links, those starting with "file" as
 * file links, and the rest as external links.
 */
package de.belmevan.pulsschlag.util;

import android.content.res.Resources;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;

import de.belmevan.pulsschlag.core.config.Definitions;
import de.belmevan.pulsschlag.core.extras.Range;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {
	private static final String TAG = HtmlUtils.class.getSimpleName();

	// LINK KEYPOINTS
	public static final String INAPP_LINKS = "IN_APP_LINKS";
	public static final String EXTERNAL_LINKS = "EXTERNAL_LINKS";
	public static final String INAPP_FILE_LINKS = "IN_APP_FILE_LINKS";

	// REGEX PATTERNS
	private static Pattern boldPattern = Pattern.compile("<(b|strong)>(.+?)</(b|strong)>");
	/**
	 * Group 2 captures an optional quote, and the back-reference \2 requires the same quote to
	 * close the href. Group 3 is the URL and group 4 the link text.
	 */
	private static Pattern linkPattern = Pattern.compile("<(linkembed|a)[^>]*href=(['\"]?)(.+?)\\2[^>]*>(.*?)</(linkembed|a)>");

	/**
	 * Compiled once when the class loads from the configured host pattern, so a config change
	 * after that has no effect.
	 */
	private static Pattern appPattern1 = Pattern.compile(Definitions.config().getHostPattern() + "/.*-d([0-9]+)\\.html$");
	private static Pattern appPattern2 = Pattern.compile(Definitions.config().getHostPattern() + "/([0-9]+)$");
	private static Pattern appPattern3 = Pattern.compile(Definitions.config().getHostPattern() + "/beitrag/([0-9]+)$");

	public static Map<String, Map<Range, String>> parse(SpannableStringBuilder html, Resources resources) {
		Map<String, Map<Range, String>> map = new HashMap<String, Map<Range, String>>();

		Map<Range, String> inAppMatches = new HashMap<Range, String>();
		Map<Range, String> externalMatches = new HashMap<Range, String>();
		Map<Range, String> fileMatches = new HashMap<Range, String>();

		int trimLength = 0;

		// MAKE ALL BOLD TEXT BOLD
		Matcher matcher = boldPattern.matcher(html.toString());
		// The matcher scans a snapshot taken before any replacement, so trimLength shifts its
		// offsets into the shrinking builder. In "<b>hi</b> and <b>yo</b>", the first match 0–9
		// becomes "hi" and trimLength becomes 7; the second match at 14–23 is then replaced at
		// 7–16.
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			SpannableString text = new SpannableString(matcher.group(2));
			text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, text.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			html.replace(start - trimLength, end - trimLength, text);
			trimLength += matcher.group().length() - matcher.group(2).length();
		}

		// Reset, because the link matcher scans a fresh snapshot taken after the bold pass.
		trimLength = 0;
		matcher = linkPattern.matcher(html.toString());
		while (matcher.find()) {
			int start = matcher.start(); // Anfang REGion
			int end = matcher.end(); // Ende REGion
			String url = matcher.group(3); // URL

			SpannableString text = new SpannableString(matcher.group(4));

			html.replace(start - trimLength, end - trimLength, text);

			// The range covers the link text in the rewritten string. A link matched at 10 whose
			// text is "here" spans 10 to 14 once no earlier link has been removed.
			Range range = new Range(start - trimLength, start - trimLength + text.length());

			// Check Locations after replacing text
			boolean handled = false;

			// INAPP_LINKS
			String id = getInAppIdFromUrl(url);
			// Assigns and tests in one step: a non-null id marks the link as handled, so the later
			// checks are skipped.
			if (handled = id != null) {
				inAppMatches.put(range, id);
			}

			// INAPP_FILELINKS
			if (handled == false)
				if (handled = url.startsWith("file")) {
					Log.d(TAG, "Matched Link: " + url);
					fileMatches.put(range, url);
				}

			// EXTERNAL_LINKS
			if (handled == false) {
				externalMatches.put(range, url);
			}

			trimLength += matcher.group().length() - matcher.group(4).length();
		}

		map.put(INAPP_LINKS, inAppMatches);
		map.put(EXTERNAL_LINKS, externalMatches);
		map.put(INAPP_FILE_LINKS, fileMatches);
		return map;
	}

	/**
	 * Tries the three URL shapes in order, and the first hit wins. find() allows a match anywhere
	 * in the URL. For the host followed by "/beitrag/42", the result is "42"; with no hit, the
	 * result is null.
	 */
	public static String getInAppIdFromUrl(String url) {
		Log.d(TAG, "URL to Match: " + url);
		String articleIdentifier = null;

		// CHECK URL
		Matcher matcher = appPattern1.matcher(url);
		if (matcher.find()) {
			articleIdentifier = matcher.group(1);
		} else {
			matcher = appPattern2.matcher(url);
			if (matcher.find()) {
				articleIdentifier = matcher.group(1);
			} else {
				matcher = appPattern3.matcher(url);
				if (matcher.find()) {
					articleIdentifier = matcher.group(1);
				} else {
					articleIdentifier = null;
				}
			}
		}

		return articleIdentifier;
	}
}
