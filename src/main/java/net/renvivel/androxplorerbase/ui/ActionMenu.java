/*
 * Implements android.view.Menu entirely in memory: entries are Item objects kept in a list sorted
 * by order, and sub-menus are Sub instances, themselves ActionMenus, whose own entry sits in the
 * parent's list. The activity supplies strings, drawables, the package manager and inflation, and
 * is the last receiver of a selected item. Group operations (remove, checkable, visible, enabled)
 * and shortcut lookup touch only the top-level list, while findItem, and through it removeItem and
 * performIdentifierAction, also searches sub-menus. Each Item keeps a reference to the menu whose
 * list holds it, so removal and exclusive checking act on that list.
 */
package net.renvivel.androxplorerbase.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu kept in memory, which the activity's options-menu callbacks fill (for example through
 * MenuInflater) so the compat action bar can show its items as buttons. Selecting an item runs its
 * click listener, else the activity's onMenuItemSelected.
 */
public class ActionMenu implements Menu {
    /**
     * Source of strings, drawables, the package manager, layout inflation and onMenuItemSelected;
     * Sub and Item reach it through this field.
     */
    protected final Activity activity;
    /**
     * Top-level entries only, sorted by order; entries of a sub-menu live in that Sub's own list.
     */
    private final List<Item> items = new ArrayList<Item>();
    /**
     * Picks which shortcut findShortcut compares: alphabetic when true, numeric when false, which
     * is the starting value.
     */
    private boolean qwertyMode;

    public ActionMenu(Activity activity) {
        this.activity = activity;
    }

    @Override
    public MenuItem add(CharSequence title) {
        // NONE (0) as order puts the item after every existing entry of order 0 or below and
        // before any entry with a larger order.
        return add(NONE, NONE, NONE, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        // The title resource is resolved right away through the activity, so an unknown id fails
        // here rather than when the item is shown.
        return add(NONE, NONE, NONE, activity.getString(titleRes));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        return addItem(new Item(this, groupId, itemId, order, title));
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return add(groupId, itemId, order, activity.getString(titleRes));
    }

    /** Items are kept by order; equal orders keep the order they were added in. */
    private Item addItem(Item item) {
        // Scanning back from the end and stepping past only strictly larger orders keeps equal
        // orders in insertion order; with orders [0, 5, 5, 9], a new 5 stops at index 3, after
        // both 5s and before the 9.
        int index = items.size();
        while (index > 0 && items.get(index - 1).order > item.order) {
            index--;
        }
        items.add(index, item);
        return item;
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        return addSubMenu(NONE, NONE, NONE, title);
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        return addSubMenu(NONE, NONE, NONE, activity.getString(titleRes));
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        // The entry is added first and the Sub stored on it, so hasSubMenu, getSubMenu and the
        // recursion in findItem see it; callers fill the returned Sub, not the item.
        Item item = addItem(new Item(this, groupId, itemId, order, title));
        item.subMenu = new Sub(activity, item);
        return item.subMenu;
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return addSubMenu(groupId, itemId, order, activity.getString(titleRes));
    }

    /** One item for each activity that handles the intent, as Menu documents. */
    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller,
            Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        PackageManager pm = activity.getPackageManager();
        // The query always gets 0 as flags; the caller's flags are read only for
        // FLAG_APPEND_TO_GROUP.
        List<ResolveInfo> found = pm.queryIntentActivityOptions(caller, specifics, intent, 0);
        // Without FLAG_APPEND_TO_GROUP the group's earlier items are dropped first, so repeated
        // calls replace the entries instead of piling them up.
        if ((flags & FLAG_APPEND_TO_GROUP) == 0) {
            removeGroup(groupId);
        }
        for (int i = 0; i < found.size(); i++) {
            ResolveInfo ri = found.get(i);
            // A negative specificIndex means the match came from the general intent; otherwise the
            // matching specific intent is copied, and either copy is then pinned to the resolved
            // activity.
            Intent rintent = new Intent(ri.specificIndex < 0 ? intent : specifics[ri.specificIndex]);
            rintent.setComponent(new ComponentName(ri.activityInfo.applicationInfo.packageName,
                    ri.activityInfo.name));
            MenuItem item = add(groupId, itemId, order, ri.loadLabel(pm)).setIcon(ri.loadIcon(pm))
                    .setIntent(rintent);
            // Only matches of a specific intent fill outSpecificItems, at that intent's index;
            // other slots keep whatever the caller put there.
            if (outSpecificItems != null && ri.specificIndex >= 0) {
                outSpecificItems[ri.specificIndex] = item;
            }
        }
        return found.size();
    }

    @Override
    public void removeItem(int id) {
        // findItem may return an entry of a sub-menu, so the entry is taken out of its own menu's
        // list; only the first entry with the id goes.
        Item item = (Item) findItem(id);
        if (item != null) {
            item.menu.items.remove(item);
        }
    }

    @Override
    public void removeGroup(int groupId) {
        // Walking backwards lets remove(i) shift later elements without skipping one; entries
        // inside sub-menus are not touched.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).groupId == groupId) {
                items.remove(i);
            }
        }
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        // Only top-level entries change; exclusive is stored per item and read later by
        // Item.setChecked.
        for (Item item : items) {
            if (item.groupId == group) {
                item.setCheckable(checkable);
                item.exclusive = exclusive;
            }
        }
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        for (Item item : items) {
            if (item.groupId == group) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        for (Item item : items) {
            if (item.groupId == group) {
                item.setEnabled(enabled);
            }
        }
    }

    @Override
    public boolean hasVisibleItems() {
        // Only top-level visible flags count, so a visible entry whose sub-menu is empty still
        // makes this true.
        for (Item item : items) {
            if (item.visible) {
                return true;
            }
        }
        return false;
    }

    /** The item with the id, looked for in the sub-menus too. */
    @Override
    public MenuItem findItem(int id) {
        // Depth-first: an entry's own id is compared before its sub-menu, and a match in an
        // earlier entry's sub-menu wins over a later top-level entry with the same id.
        for (Item item : items) {
            if (item.itemId == id) {
                return item;
            }
            if (item.subMenu != null) {
                MenuItem found = item.subMenu.findItem(id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public MenuItem getItem(int index) {
        // index is a position in the sorted top-level list, not an id; out of range it throws
        // IndexOutOfBoundsException.
        return items.get(index);
    }

    /**
     * No state marks the menu as open, so there is nothing to reset.
     */
    @Override
    public void close() {
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        // flags are ignored; a matching entry runs through performItemAction, which also checks
        // that it is enabled.
        Item item = findShortcut(keyCode, event);
        return item != null && performItemAction(item);
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return findShortcut(keyCode, event) != null;
    }

    private Item findShortcut(int keyCode, KeyEvent event) {
        // The typed character and each shortcut are both lower-cased, so 'S' and 's' select the
        // same entry; a key without a Unicode character gives 0, which never matches because
        // shortcuts of 0 are skipped.
        char key = Character.toLowerCase((char) event.getUnicodeChar());
        // Only top-level entries are searched, and the first enabled match in list order wins.
        for (Item item : items) {
            char shortcut = qwertyMode ? item.alphabeticShortcut : item.numericShortcut;
            if (item.enabled && shortcut != 0 && Character.toLowerCase(shortcut) == key) {
                return item;
            }
        }
        return null;
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        // Unlike shortcuts, this reaches sub-menu entries through findItem; flags are ignored.
        Item item = (Item) findItem(id);
        return item != null && performItemAction(item);
    }

    /** The item's own listener first, then its intent, then the activity. */
    private boolean performItemAction(Item item) {
        // A disabled entry returns false before its listener, intent or the activity is reached.
        if (!item.enabled) {
            return false;
        }
        // A listener that returns false lets the intent, and then the activity, handle the entry.
        if (item.clickListener != null && item.clickListener.onMenuItemClick(item)) {
            return true;
        }
        // An entry with an intent starts that activity and never reaches onMenuItemSelected.
        if (item.intent != null) {
            activity.startActivity(item.intent);
            return true;
        }
        // FEATURE_OPTIONS_PANEL makes Activity treat this as an options-menu selection and pass it
        // to onOptionsItemSelected.
        return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
        qwertyMode = isQwerty;
    }

    /** A sub-menu: its items live in it; its own item lives in the parent menu. */
    static class Sub extends ActionMenu implements SubMenu {
        /**
         * The entry in the parent menu that stands for this sub-menu; setIcon and getItem()
         * forward to it.
         */
        private final Item item;
        /**
         * Header values are only stored; clearHeader resets all three to null.
         */
        CharSequence headerTitle;
        Drawable headerIcon;
        View headerView;

        Sub(Activity activity, Item item) {
            super(activity);
            this.item = item;
        }

        @Override
        public SubMenu setHeaderTitle(int titleRes) {
            return setHeaderTitle(activity.getString(titleRes));
        }

        @Override
        public SubMenu setHeaderTitle(CharSequence title) {
            headerTitle = title;
            return this;
        }

        @Override
        public SubMenu setHeaderIcon(int iconRes) {
            // The drawable is loaded at once here, unlike Item.setIcon(int), which waits until
            // getIcon.
            return setHeaderIcon(activity.getDrawable(iconRes));
        }

        @Override
        public SubMenu setHeaderIcon(Drawable icon) {
            headerIcon = icon;
            return this;
        }

        @Override
        public SubMenu setHeaderView(View view) {
            headerView = view;
            return this;
        }

        @Override
        public void clearHeader() {
            headerTitle = null;
            headerIcon = null;
            headerView = null;
        }

        @Override
        public SubMenu setIcon(int iconRes) {
            // The icon goes to the parent's entry, not to the header, which has its own icon
            // field.
            item.setIcon(iconRes);
            return this;
        }

        @Override
        public SubMenu setIcon(Drawable icon) {
            item.setIcon(icon);
            return this;
        }

        /**
         * Returns the parent's entry; the inherited getItem(int) still indexes this sub-menu's own
         * list.
         */
        @Override
        public MenuItem getItem() {
            return item;
        }
    }

    /** An item of the menu. */
    static class Item implements MenuItem {
        /**
         * The menu whose list holds this item, a Sub for sub-menu entries; removeItem and
         * setChecked work on its list.
         */
        final ActionMenu menu;
        final int groupId;
        final int itemId;
        final int order;
        CharSequence title;
        CharSequence titleCondensed;
        Drawable icon;
        /**
         * A resource id kept until getIcon turns it into a Drawable; 0 means none.
         */
        int iconRes;
        Intent intent;
        char numericShortcut;
        char alphabeticShortcut;
        boolean checkable;
        boolean checked;
        boolean exclusive;
        /**
         * New items start visible and enabled, while checkable, checked and exclusive start false.
         */
        boolean visible = true;
        boolean enabled = true;
        Sub subMenu;
        OnMenuItemClickListener clickListener;
        int showAsAction;
        View actionView;
        ActionProvider actionProvider;
        boolean actionViewExpanded;
        OnActionExpandListener expandListener;

        Item(ActionMenu menu, int groupId, int itemId, int order, CharSequence title) {
            this.menu = menu;
            this.groupId = groupId;
            this.itemId = itemId;
            this.order = order;
            this.title = title;
        }

        @Override
        public int getItemId() {
            return itemId;
        }

        @Override
        public int getGroupId() {
            return groupId;
        }

        @Override
        public int getOrder() {
            return order;
        }

        @Override
        public MenuItem setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        @Override
        public MenuItem setTitle(int titleRes) {
            return setTitle(menu.activity.getString(titleRes));
        }

        @Override
        public CharSequence getTitle() {
            return title;
        }

        @Override
        public MenuItem setTitleCondensed(CharSequence title) {
            titleCondensed = title;
            return this;
        }

        @Override
        public CharSequence getTitleCondensed() {
            // Falls back to the full title when no condensed one was set.
            return titleCondensed != null ? titleCondensed : title;
        }

        @Override
        public MenuItem setIcon(Drawable icon) {
            // Setting a drawable clears the resource id and setting an id clears the drawable, so
            // the last setter wins and getIcon never reloads over a given drawable.
            this.icon = icon;
            this.iconRes = 0;
            return this;
        }

        @Override
        public MenuItem setIcon(int iconRes) {
            this.icon = null;
            this.iconRes = iconRes;
            return this;
        }

        /** The icon, loaded when first asked for. */
        @Override
        public Drawable getIcon() {
            // The first call with a resource id caches the loaded drawable in icon, so later calls
            // reuse it; with neither set, null comes back.
            if (icon == null && iconRes != 0) {
                icon = menu.activity.getResources().getDrawable(iconRes, menu.activity.getTheme());
            }
            return icon;
        }

        @Override
        public MenuItem setIntent(Intent intent) {
            this.intent = intent;
            return this;
        }

        @Override
        public Intent getIntent() {
            return intent;
        }

        @Override
        public MenuItem setShortcut(char numericChar, char alphaChar) {
            numericShortcut = numericChar;
            alphabeticShortcut = alphaChar;
            return this;
        }

        @Override
        public MenuItem setNumericShortcut(char numericChar) {
            numericShortcut = numericChar;
            return this;
        }

        @Override
        public char getNumericShortcut() {
            return numericShortcut;
        }

        @Override
        public MenuItem setAlphabeticShortcut(char alphaChar) {
            alphabeticShortcut = alphaChar;
            return this;
        }

        @Override
        public char getAlphabeticShortcut() {
            return alphabeticShortcut;
        }

        @Override
        public MenuItem setCheckable(boolean checkable) {
            this.checkable = checkable;
            return this;
        }

        @Override
        public boolean isCheckable() {
            return checkable;
        }

        /** Checking an exclusive item unchecks the others of its group. */
        @Override
        public MenuItem setChecked(boolean checked) {
            // Only exclusive items of the same group in this item's own menu list are cleared, and
            // only when checking; unchecking, or checking a non-exclusive item, leaves the others
            // alone. With exclusive A, B and C in one group and B checked, checking C clears all
            // three and then sets C.
            if (checked && exclusive) {
                for (Item other : menu.items) {
                    if (other.groupId == groupId && other.exclusive) {
                        other.checked = false;
                    }
                }
            }
            // This also re-sets the current item, which the loop above cleared along with the
            // others; checkable is not consulted.
            this.checked = checked;
            return this;
        }

        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public MenuItem setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public MenuItem setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public boolean hasSubMenu() {
            return subMenu != null;
        }

        @Override
        public SubMenu getSubMenu() {
            return subMenu;
        }

        @Override
        public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) {
            clickListener = listener;
            return this;
        }

        @Override
        public ContextMenu.ContextMenuInfo getMenuInfo() {
            // Always null, as this menu keeps no ContextMenuInfo.
            return null;
        }

        @Override
        public void setShowAsAction(int actionEnum) {
            showAsAction = actionEnum;
        }

        @Override
        public MenuItem setShowAsActionFlags(int actionEnum) {
            // Same effect as setShowAsAction, but returns the item for chaining.
            setShowAsAction(actionEnum);
            return this;
        }

        @Override
        public MenuItem setActionView(View view) {
            actionView = view;
            return this;
        }

        @Override
        public MenuItem setActionView(int resId) {
            // Inflated with a null root, so layout attributes on the layout's root element are not
            // applied.
            return setActionView(LayoutInflater.from(menu.activity).inflate(resId, null));
        }

        @Override
        public View getActionView() {
            return actionView;
        }

        @Override
        public MenuItem setActionProvider(ActionProvider actionProvider) {
            this.actionProvider = actionProvider;
            return this;
        }

        @Override
        public ActionProvider getActionProvider() {
            return actionProvider;
        }

        @Override
        public boolean expandActionView() {
            // Expanding needs an action view and a collapsed state; a listener returning false
            // vetoes it and leaves the state as it was. Only the flag changes; the view itself is
            // not touched.
            if (actionView == null || actionViewExpanded) {
                return false;
            }
            if (expandListener != null && !expandListener.onMenuItemActionExpand(this)) {
                return false;
            }
            actionViewExpanded = true;
            return true;
        }

        @Override
        public boolean collapseActionView() {
            // Already collapsed gives false; a vetoing listener keeps the item expanded.
            if (!actionViewExpanded) {
                return false;
            }
            if (expandListener != null && !expandListener.onMenuItemActionCollapse(this)) {
                return false;
            }
            actionViewExpanded = false;
            return true;
        }

        @Override
        public boolean isActionViewExpanded() {
            return actionViewExpanded;
        }

        @Override
        public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
            expandListener = listener;
            return this;
        }
    }
}
