package net.renvivel.androxplorerpro.filelist;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.renvivel.androxplorerbase.listing.ItemProvider;
import net.renvivel.androxplorerbase.listing.ListItem;

/**
 * A file-system entry read from one line of "ls -l" output (toolbox, toybox, busybox or GNU ls),
 * for listings made through the root shell. Lines it cannot read leave it invalid.
 */
public class DirectoryEntry extends ListItem {
	// mode [links] owner group [size | major, minor] date name
	private static final Pattern LS_LINE = Pattern.compile("^([-bcdlps][-rwxsStT]{9})[.+@]?\\s+(?:\\d+\\s+)?\\S+\\s+\\S+\\s+"
			+ "(?:(\\d+)|\\d+,\\s*\\d+)?\\s*"
			+ "(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}|[A-Z][a-z]{2} +\\d{1,2} +(?:\\d{1,2}:\\d{2}|\\d{4})) (.+)$");

	private boolean valid;
	private String permissions = "";
	private String path;
	private String linkTarget = "";
	private long size;
	private long lastModified;

	/**
	 * Reads the line. The name column is taken as the path when it is absolute (ls -l -d /path),
	 * else as a name inside the owner's folder.
	 */
	public DirectoryEntry(String line, ItemProvider owner, int iconResId) {
		this.iconResId = iconResId;
		// A null or unmatched line leaves the entry invalid, with empty permissions and a null
		// path.
		Matcher m = (line == null) ? null : LS_LINE.matcher(line);
		if (m == null || !m.matches())
			return;
		permissions = m.group(1);
		// Device files show major, minor instead of a size; their size stays 0.
		if (m.group(2) != null)
			size = Long.parseLong(m.group(2));
		lastModified = parseDate(m.group(3));
		String fileName = m.group(4);
		// Only links are split at " -> ", so a regular name holding that text stays whole.
		if (permissions.charAt(0) == 'l') {
			int arrow = fileName.indexOf(" -> ");
			if (arrow >= 0) {
				// "sdcard -> /storage/x" gives name "sdcard" and target "/storage/x".
				linkTarget = fileName.substring(arrow + 4);
				fileName = fileName.substring(0, arrow);
			}
		}
		if (fileName.startsWith("/")) {
			path = fileName;
			// "/system/bin" gives name "bin".
			name = fileName.substring(fileName.lastIndexOf('/') + 1);
		} else {
			String folder = owner.getPath();
			// No doubled slash at the root: folder "/" gives "/etc", folder "/data" gives
			// "/data/etc".
			path = folder.endsWith("/") ? folder + fileName : folder + "/" + fileName;
			name = fileName;
		}
		valid = true;
	}

	private static long parseDate(String date) {
		try {
			// Only the yyyy-MM-dd HH:mm form holds a hyphen; Locale.US lets English month names
			// parse on any device language.
			if (date.indexOf('-') > 0)
				return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(date).getTime();
			// Month-name forms carry either a year or a time as their third part.
			String[] parts = date.split(" +");
			if (parts[2].indexOf(':') < 0)
				return new SimpleDateFormat("MMM d yyyy", Locale.US).parse(parts[0] + " " + parts[1] + " " + parts[2]).getTime();
			// recent files show the time instead of the year: the last such date not in the future
			Calendar now = Calendar.getInstance();
			// The current year is put in front, and runs of spaces, from the padded day, collapse
			// to one.
			Date time = new SimpleDateFormat("yyyy MMM d HH:mm", Locale.US).parse(now.get(Calendar.YEAR) + " " + date.replaceAll(" +", " "));
			// Only a date more than one day ahead is moved back a year.
			if (time.getTime() > now.getTimeInMillis() + DateUtils.DAY_IN_MILLIS) {
				Calendar earlier = Calendar.getInstance();
				earlier.setTime(time);
				earlier.add(Calendar.YEAR, -1);
				return earlier.getTimeInMillis();
			}
			return time.getTime();
		} catch (ParseException e) {
			// An unreadable date gives 0 without making the entry invalid.
			return 0;
		}
	}

	public boolean isValid() {
		return valid;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public boolean isDirectory() {
		return permissions.startsWith("d");
	}

	@Override
	public long getSize() {
		return size;
	}

	@Override
	public long getLastModified() {
		return lastModified;
	}

	public boolean isLink() {
		return permissions.startsWith("l");
	}

	/** The target of a symbolic link, "" for other entries. */
	public String getLinkTarget() {
		return linkTarget;
	}

	/** The mode column, for example drwxr-xr-x. */
	public String getPermissions() {
		return permissions;
	}
}
