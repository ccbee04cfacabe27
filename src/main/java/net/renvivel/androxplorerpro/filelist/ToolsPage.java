package net.renvivel.androxplorerpro.filelist;

import net.renvivel.androxplorerbase.api.AppContext;
import net.renvivel.androxplorerbase.util.Constants;
import net.renvivel.androxplorerpro.AndroXplorerApp;
import net.renvivel.androxplorerpro.tasks.BackupListTask;

/**
 * The tools page: back up data, restore data, system information. A tap opens the tool.
 */
public class ToolsPage extends AbstractFileList implements SpecialFileList {

	public ToolsPage() {
		super(Constants.PAGE_TOOLS);
	}

	/**
	 * The task is not kept, so every call starts another one; skipCheck is not read and the answer
	 * is always true.
	 */
	@Override
	public boolean startTask(AppContext ctx, boolean skipCheck) {
		new BackupListTask((AndroXplorerApp) ctx, this).start();
		return true;
	}
}
