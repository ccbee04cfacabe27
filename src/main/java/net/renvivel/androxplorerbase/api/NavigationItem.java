package net.renvivel.androxplorerbase.api;

/**
 * One step of the path bar.
 */
public abstract class NavigationItem {
    /**
     * The path this step opens; FolderItem sets it in its constructor.
     */
    public String path;
}
