/*
 * Pulls phone-number-like runs out of text read line by line from a URI. It also packs strings
 * into one comma-separated, URI-encoded line and splits such a line back. readNumbers feeds each
 * line to extractNumbers, which appends every regex match to one shared result list. Any exception
 * is logged, and readNumbers then returns an empty list.
 */
package fennevio.apps.blacklist.utils;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tiny.lib.log.AppLog;
import tiny.lib.misc.io.LineReader;
import tiny.lib.misc.utils.StringUtils;

public class NumberParser {
	/**
	 * Matches runs of six or more digits, plus, minus, backslash or parenthesis characters, taken
	 * possessively.
	 */
	private static Pattern NUMBER_PATTERN = Pattern.compile("([\\d\\+\\-\\\\(\\\\)]{6,}+)");

	private static List<String> extractNumbers(String line, List<String> destList) {
		try {
			Matcher ln_matcher = NUMBER_PATTERN.matcher(line);
			while (ln_matcher.find()) {
				String number = ln_matcher.group();
				destList.add(number);
			}

		} catch (Exception e) {
			AppLog.error("CSVNumberParser", e);
		}

		return destList;
	}


	/**
	 * Items are encoded so that embedded commas survive. Empty items are skipped and each kept
	 * item is followed by a comma, so "a","b" gives "a,b,". Null or zero items give null.
	 */
	public static String joinEncoded(String... items) {
		String line = null;

		if (items != null && items.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (String s : items)
				if (!StringUtils.isEmpty(s))
					sb.append(Uri.encode(s)).append(",");

			line = sb.toString();
		}

		return line;
	}


	public static String[] splitDecoded(String line) {
		if (!StringUtils.isEmpty(line)) {
			// Empty pieces are skipped and the rest decoded; empty input gives an empty array.
			final String[] items = StringUtils.split(",", line);
			if (items != null && items.length > 0) {
				List<String> al = new ArrayList<String>();
				for (String s : items)
					if (!StringUtils.isEmpty(s))
						al.add(Uri.decode(s));

				return al.toArray(new String[al.size()]);
			}
		}
		return new String[0];
	}


	public static List<String> readNumbers(String uriText) {
		try {
			final LineReader reader = LineReader.open(uriText);

			List<String> result = new ArrayList<String>();
			String line = null;
			while ((line = reader.readLine()) != null)
				extractNumbers(line, result);

			reader.close();

			return result;
		} catch (Exception e) {
			AppLog.error("CSVNumberParser", e);
		}

		return Collections.emptyList();
	}
}
