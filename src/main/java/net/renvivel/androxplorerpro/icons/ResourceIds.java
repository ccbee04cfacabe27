package net.renvivel.androxplorerpro.icons;

import net.renvivel.androxplorerpro.R;

/**
 * The drawable of each item type. The app has one icon set, so every icon theme name gives the
 * same drawables.
 */
public class ResourceIds {

	/**
	 * aTheme is not read. AXTI_DEFAULT, and any constant added without a case, gets ic_file.
	 */
	public static int getIcon(ItemType aType, String aTheme) {
		switch (aType) {
		case AXTI_MYDEVICE:
			return R.drawable.ic_home_mydevice;
		case AXTI_SDCARD:
			return R.drawable.ic_home_sdcard;
		case AXTI_MYPROGRAMS:
			return R.drawable.ic_home_programs;
		case AXTI_SERVERS:
			return R.drawable.ic_home_servers;
		case AXTI_SHORTCUTS:
			return R.drawable.ic_home_shortcuts;
		case AXTI_SYSTEM:
			return R.drawable.ic_home_system;
		case AXTI_RECYCLE:
			return R.drawable.ic_home_recycle;
		case AXTI_BACKUP_AXDATA:
			return R.drawable.ic_tool_backup;
		case AXTI_RESTORE_AXDATA:
			return R.drawable.ic_tool_restore;
		case AXTI_RESTORE_AXSYSTEMINFO:
			return R.drawable.ic_tool_sysinfo;
		default:
			return R.drawable.ic_file;
		}
	}
}
