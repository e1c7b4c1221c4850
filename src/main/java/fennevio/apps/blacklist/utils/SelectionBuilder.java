/*
 * Assembles a WHERE string through chained calls: each term goes into the innermost open group,
 * joined to the term before it by the pending connector. beginGroup saves the pending connector
 * and opens a new buffer; endGroup closes it, restores that connector and adds the group in
 * parentheses as one term of the enclosing group. build reads the outermost buffer only, so groups
 * still open are left out.
 */
package fennevio.apps.blacklist.utils;

import android.database.DatabaseUtils;

import java.util.ArrayList;

/**
 * Builds an SQL selection with the values written in as escaped literals. A connector joins two
 * terms only: the last one given before a term wins, AND stands where none was given, a connector
 * with no term on one side is dropped, and so are empty groups and an endGroup with no open group.
 */
public class SelectionBuilder {
	/** The open groups, the outermost (the whole selection) first. */
	private final ArrayList<StringBuilder> groups = new ArrayList<StringBuilder>();
	/** For each open group, the connector that was pending when it began. */
	private final ArrayList<String> groupConnectors = new ArrayList<String>();
	private String pending;

	public SelectionBuilder() {
		groups.add(new StringBuilder());
		groupConnectors.add(null);
	}

	public SelectionBuilder equal(String column, Object value) {
		return term(column + " = " + literal(value));
	}

	public SelectionBuilder notEqual(String column, Object value) {
		return term(column + " <> " + literal(value));
	}

	public SelectionBuilder and() {
		pending = "AND";
		return this;
	}

	public SelectionBuilder or() {
		pending = "OR";
		return this;
	}

	public SelectionBuilder beginGroup() {
		groups.add(new StringBuilder());
		groupConnectors.add(pending);
		pending = null;
		return this;
	}

	public SelectionBuilder endGroup() {
		final int last = groups.size() - 1;
		if (last > 0) {
			final StringBuilder group = groups.remove(last);
			pending = groupConnectors.remove(last);
			if (group.length() > 0)
				term("(" + group + ")");
		}
		return this;
	}

	public Selection build() {
		return new Selection(groups.get(0).toString());
	}

	private SelectionBuilder term(String term) {
		final StringBuilder group = groups.get(groups.size() - 1);
		if (group.length() > 0)
			group.append(' ').append(pending != null ? pending : "AND").append(' ');
		group.append(term);
		pending = null;
		return this;
	}

	private static String literal(Object value) {
		// Numbers go in bare; anything else, null included, becomes an escaped quoted string.
		return value instanceof Number ? value.toString() : DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	public static class Selection {
		public final String selection;

		Selection(String selection) {
			this.selection = selection;
		}
	}
}
