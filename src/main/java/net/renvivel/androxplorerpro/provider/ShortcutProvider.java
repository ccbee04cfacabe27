/*
 * Supplies the table name, key column, schema and change hook that TableProvider needs to serve
 * shortcut rows; each change made through the provider stamps the time returned by
 * ShortcutProviderContract.lastUpdateTime().
 */
package net.renvivel.androxplorerpro.provider;

import net.renvivel.androxplorerbase.util.Clock;

/**
 * The table behind ShortcutProviderContract.
 */
public class ShortcutProvider extends TableProvider {

	@Override
	protected String getTable() {
		return "shortcuts";
	}

	@Override
	protected String getKeyColumn() {
		return ShortcutProviderContract.SHORTCUT_ID;
	}

	@Override
	protected String getCreateSql() {
		return "CREATE TABLE shortcuts (shortcut_id TEXT PRIMARY KEY, shortcut_name TEXT, "
				+ "shortcut_path TEXT, shortcut_lastupdatetime INTEGER)";
	}

	@Override
	protected void onChanged() {
		ShortcutProviderContract.lastUpdate = Clock.currentTime();
	}
}
