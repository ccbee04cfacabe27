package net.renvivel.androxplorerbase.shell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import net.renvivel.androxplorerbase.util.DateFormatter;

/**
 * Runs commands as root through "su -c".
 */
public class RootShell {

	/**
	 * Runs the command in a root shell and returns the lines it wrote to standard output.
	 * A non-zero exit status throws a ShellException carrying the error output.
	 */
	public static List<String> exec(String cmd) throws IOException, InterruptedException, ShellException {
		// The command is a single argument to su -c, so the shell parses it.
		Process process = new ProcessBuilder("su", "-c", cmd).start();
		// Nothing is written to the command; closing its input makes a command that reads stdin
		// see end of input instead of waiting.
		process.getOutputStream().close();
		List<String> lines = readLines(process.getInputStream());
		List<String> errors = readLines(process.getErrorStream());
		// Waits only after both streams have reached end of file.
		int status = process.waitFor();
		if (status != 0) {
			// E.g. "ls /data: exit 1", followed by one line per error line.
			StringBuilder message = new StringBuilder(cmd.trim() + ": exit " + status);
			for (String line : errors)
				message.append('\n').append(line);
			throw new ShellException(message.toString());
		}
		return lines;
	}

	private static List<String> readLines(InputStream in) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		try {
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
		} finally {
			reader.close();
		}
		return lines;
	}

	/** True when a busybox binary is found on the PATH. */
	public static boolean hasBusybox() {
		String path = System.getenv("PATH");
		if (path == null)
			return false;
		// Empty PATH entries, as in "a::b", are skipped.
		for (String dir : path.split(":"))
			if (dir.length() > 0 && new File(dir, "busybox").canExecute())
				return true;
		return false;
	}

	/**
	 * Remounts the file system that holds path read-only ("ro") or read-write ("rw").
	 * Returns false when the mount point cannot be found or the mount command fails.
	 */
	public static boolean remount(String path, String mode) {
		try {
			String mountPoint = findMountPoint(path);
			if (mountPoint == null)
				return false;
			// Any failure of the mount command ends as false, never as an exception.
			exec("mount -o remount," + mode + " " + DateFormatter.quote(mountPoint));
			return true;
		} catch (IOException e) {
			return false;
		} catch (InterruptedException e) {
			return false;
		} catch (ShellException e) {
			return false;
		}
	}

	/** The longest mount point in /proc/mounts that contains path. */
	private static String findMountPoint(String path) throws IOException {
		String found = null;
		BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// The second field of a /proc/mounts line is the mount point.
				String[] fields = line.split(" ");
				if (fields.length < 2)
					continue;
				// /proc/mounts writes spaces in mount points as \040
				String mountPoint = fields[1].replace("\\040", " ");
				// For path "/system/app" both "/" and "/system" match, and "/system" wins as the
				// longer; "/systemx" does not match "/system" because of the "/" suffix.
				boolean contains = path.equals(mountPoint) || mountPoint.equals("/")
						|| path.startsWith(mountPoint + "/");
				// ">=" lets a later line of equal length replace an earlier one.
				if (contains && (found == null || mountPoint.length() >= found.length()))
					found = mountPoint;
			}
		} finally {
			reader.close();
		}
		return found;
	}
}
