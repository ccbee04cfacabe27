package net.renvivel.androxplorerbase.util;

/**
 * Fixed paths and names. The pages that are not folders have ids under "ax://", which no file path
 * and no network path can take.
 */
public final class Constants {
    /** The home page (dashboard). */
    public static final String HOME_PATH = "ax://home";
    /** The saved servers (network) page. */
    public static final String PAGE_NETWORK = "ax://network";
    /** The shortcuts page. */
    public static final String PAGE_SHORTCUTS = "ax://shortcuts";
    /** The favorites (bookmarks) page. */
    public static final String PAGE_FAVORITES = "ax://favorites";
    /** The tools page: backup, restore, system info. */
    public static final String PAGE_TOOLS = "ax://tools";
    /** My device: the root folder. */
    public static final String PAGE_DEVICE = "/";
    public static final String SDCARD = "/sdcard";
    public static final String STORAGE = "/storage";
    public static final String APPS_PATH = "ax://apps";
    public static final String RECYCLE_PATH = "ax://recycle";
    public static final String SEARCH_PATH = "ax://search";
    public static final String OPEN_WITH_PATH = "ax://openwith";
    public static final String BACKUP_DATA_PATH = PAGE_TOOLS + "/backup";
    public static final String RESTORE_DATA_PATH = PAGE_TOOLS + "/restore";
    public static final String SYSTEM_INFO_PATH = PAGE_TOOLS + "/sysinfo";

    /** What jcifs returns as the parent of a server. */
    public static final String SMB_ROOT = "smb://";
    public static final String NOMEDIA_FILE_NAME = ".nomedia";
    /** The file that describes a deleted item in the recycle bin. */
    public static final String INFO_FILE_NAME = ".info";
    /** The cache subfolder of the recycle bin. */
    public static final String RECYCLE_DIR_NAME = "recycle";
    public static final String KEY_FILE_EXTENSION = ".key";
    /** The password database file. */
    public static final String DATABASE_EXTENSION = ".kdbx";
    /** Files listing paths, one a line. */
    public static final String LIST_FILE_EXTENSION = ".lst";

    private Constants() {
    }
}
