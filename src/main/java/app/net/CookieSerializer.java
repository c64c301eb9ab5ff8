/*
 * Turns an HttpClient cookie into a flat text record of six labelled fields and rebuilds a
 * BasicClientCookie from such a record. Fields are written in a fixed order and read back by
 * position alone, so serialize and deserialize must keep the same order; the labels are never
 * checked on reading.
 */
package app.net;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class CookieSerializer {
	private static final String FIELD_SEPARATOR = "@@@@@@";
	private static final String PAIR_SEPARATOR = "@@@@@@@";
	private static final int NAME_INDEX = 0;
	private static final int VALUE_INDEX = 1;
	private static final int DOMAIN_INDEX = 2;
	private static final int PATH_INDEX = 3;
	private static final int VERSION_INDEX = 4;
	private static final int DATE_INDEX = 5;
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");

	public static String serialize(Cookie cookie) {
		StringBuilder builder = new StringBuilder();
		builder.append("name").append(FIELD_SEPARATOR).append(cookie.getName()).append(PAIR_SEPARATOR);
		builder.append("value").append(FIELD_SEPARATOR).append(cookie.getValue()).append(PAIR_SEPARATOR);
		builder.append("domain").append(FIELD_SEPARATOR).append(cookie.getDomain()).append(PAIR_SEPARATOR);
		builder.append("path").append(FIELD_SEPARATOR).append(cookie.getPath()).append(PAIR_SEPARATOR);
		builder.append("version").append(FIELD_SEPARATOR).append(cookie.getVersion()).append(PAIR_SEPARATOR);
		// A missing expiry date is written as the text null, which fails to parse on reading and
		// leaves the expiry unset.
		builder.append("date").append(FIELD_SEPARATOR).append(cookie.getExpiryDate() == null ? null : DATE_FORMAT.format(cookie.getExpiryDate())).append(PAIR_SEPARATOR);
		return builder.toString();
	}

	public static Cookie deserialize(String cookieData) {
		// The lookahead cuts at the last seven at-signs of a run: a value ending in one at-sign
		// gives eight in a row, the cut falls after the first, and the value keeps its sign. The
		// trailing pair separator leaves an empty last token, which split drops.
		String[] tokens = cookieData.split(PAIR_SEPARATOR + "(?!@)");
		String name = null;
		String value = null;
		BasicClientCookie cookie = null;
		for (int i = 0; i < tokens.length; i++) {
			// Limit -1 keeps an empty value, so value@@@@@@ gives an empty string at index 1
			// rather than a one-element array.
			String[] subTokens = tokens[i].split(FIELD_SEPARATOR, -1);
			switch (i) {
			case NAME_INDEX:
				name = subTokens[1];
				break;
			case VALUE_INDEX:
				value = subTokens[1];
				cookie = new BasicClientCookie(name, value);
				break;
			case DOMAIN_INDEX:
				cookie.setDomain(subTokens[1]);
				break;
			case PATH_INDEX:
				cookie.setPath(subTokens[1]);
				break;
			case VERSION_INDEX:
				try {
					cookie.setVersion(Integer.parseInt(subTokens[1]));
				} catch (NumberFormatException e) {
					cookie.setVersion(1);
				}
				break;
			case DATE_INDEX:
				try {
					Date date = DATE_FORMAT.parse(subTokens[1]);
					cookie.setExpiryDate(date);
				} catch (ParseException e) {
					// expiry date stays unset
				}
				break;
			}
		}
		return cookie;
	}
}
