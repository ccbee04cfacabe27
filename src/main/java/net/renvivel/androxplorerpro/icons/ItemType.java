package net.renvivel.androxplorerpro.icons;

/**
 * The kinds of list entries that have an icon of their own.
 */
public enum ItemType {
	/**
	 * ResourceIds has a case for each constant except AXTI_DEFAULT, which takes its default
	 * branch.
	 */
	AXTI_DEFAULT, AXTI_MYDEVICE, AXTI_SDCARD, AXTI_MYPROGRAMS, AXTI_SERVERS, AXTI_SHORTCUTS,
	AXTI_SYSTEM, AXTI_RECYCLE, AXTI_BACKUP_AXDATA, AXTI_RESTORE_AXDATA, AXTI_RESTORE_AXSYSTEMINFO
}
