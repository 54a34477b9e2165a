/*
 * Maps table and column names to SQL names using the regular expression held by the bound
 * RestAdapter. The adapter's pattern is captured once in bind, so bind must run before any name is
 * mapped. If an alias is preferred and present, it replaces the name before matching. A name that
 * does not match, or any name when no pattern is set, passes through unchanged.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.ibm.fluidquery.jiraphoenix.api.DataSource;
import com.ibm.fluidquery.jiraphoenix.api.core.Utils;
import com.ibm.fluidquery.jiraphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.jiraphoenix.api.metadata.NameMapper;
import com.ibm.fluidquery.jiraphoenix.api.BaseAdapter;
import com.ibm.fluidquery.jiraphoenix.api.Operation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexNameMapper extends NameMapper {
	private Pattern namePattern = null;

	@Override
	public void configure(DataSource ds) {
		// Do nothing.
	}

	@Override
	public NameMapper bind(BaseAdapter schema) {
		super.bind(schema);
		// The cast means this mapper can only be bound to a RestAdapter schema, and a later change
		// to the adapter's pattern is not seen until bind runs again.
		namePattern = ((RestAdapter) schema).getNamePattern();
		return this;
	}

	@Override
	protected String mapColumnName(ColumnMetadata col) {
		return transformName(col.getName(), col.getColumnAlias());
	}

	@Override
	protected String mapTableName(Operation t) {
		return transformName(t.getName(), t.getTableAlias());
	}

	// Picks the alias when preferred and set, then joins the pattern's
	// non-empty groups with '_'.
	private final String transformName(String name, String alias) {
		if (preferAlias && !Utils.isEmpty(alias)) {
			name = alias;
		}
		if (namePattern == null) {
			return name;
		}
		Matcher m = namePattern.matcher(name);
		if (!m.matches()) {
			return name;
		}
		// With a single group the group text is returned trimmed, with no joining, so a match
		// whose group captured nothing yields an empty name.
		if (m.groupCount() == 1) {
			return Utils.nullToEmpty(m.group(1)).trim();
		}
		// Empty or unmatched groups are skipped so no doubled or edge '_' appears. For example, a
		// pattern "(\w+)\s*(\w*)\s*(\w+)" on "Foo Bar" matches groups "Foo", "" and "Bar", giving
		// "Foo_Bar".
		StringBuilder sb = new StringBuilder(name.length());
		for (int i = 1; i <= m.groupCount(); i++) {
			String part = Utils.nullToEmpty(m.group(i)).trim();
			if (part.isEmpty()) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('_');
			}
			sb.append(part);
		}
		return sb.toString();
	}

}
