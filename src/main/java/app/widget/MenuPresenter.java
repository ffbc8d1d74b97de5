package app.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import androidx.appcompat.widget.ActionMenuView;

import app.menu.MenuBuilder;
import app.menu.SubMenuBuilder;
import app.menu.impl.MenuItemImpl;

import java.util.ArrayList;

/**
 * Shows a MenuBuilder in an ActionMenuView: visible items flagged to show as actions become buttons
 * while there is room, the rest wait behind an overflow button for a popup menu, and a sub-menu
 * opens in a dialog.
 */
public final class MenuPresenter {
    public final MenuBuilder menu;
    public final ActionMenuView menuView;
    public ImageButton overflowButton;
    public PopupMenu overflowPopup;
    public AlertDialog subMenuDialog;

    public MenuPresenter(MenuBuilder menu, ActionMenuView menuView) {
        this.menu = menu;
        this.menuView = menuView;
        menuView.presenter = this;
        menu.presenter = this;
        updateMenuView();
    }

    /** Rebuilds the buttons from the menu's items. */
    public void updateMenuView() {
        ArrayList<MenuItemImpl> actions = new ArrayList<>();
        ArrayList<MenuItemImpl> overflow = new ArrayList<>();
        split(actions, overflow);
        menuView.removeAllViews();
        for (MenuItemImpl item : actions) {
            menuView.addView(itemView(item));
        }
        if (!overflow.isEmpty()) {
            if (overflowButton == null) {
                overflowButton = new ImageButton(menuView.getContext(), null, android.R.attr.actionOverflowButtonStyle);
                // The menu's owner may prepare the items before the overflow shows.
                overflowButton.setOnClickListener(v -> {
                    if (menu.callback != null) {
                        menu.changeMenuMode();
                    } else {
                        showOverflowMenu();
                    }
                });
            }
            menuView.addView(overflowButton);
        }
    }

    /**
     * Shows the items that have no button in a popup menu under the overflow button. Returns false
     * when there are none or the menu view is not in a window.
     */
    public boolean showOverflowMenu() {
        ArrayList<MenuItemImpl> actions = new ArrayList<>();
        final ArrayList<MenuItemImpl> overflow = new ArrayList<>();
        split(actions, overflow);
        if (overflow.isEmpty() || !menuView.isAttachedToWindow()) {
            return false;
        }
        dismissPopupMenus();
        View anchor = overflowButton != null && overflowButton.getParent() == menuView ? overflowButton : menuView;
        PopupMenu popup = new PopupMenu(menuView.getContext(), anchor);
        Menu popupMenu = popup.getMenu();
        for (int i = 0; i < overflow.size(); i++) {
            MenuItemImpl item = overflow.get(i);
            // A popup item's id is its position in overflow.
            popupMenu.add(Menu.NONE, i, i, item.getTitle())
                    .setIcon(item.getIcon())
                    .setEnabled(item.isEnabled())
                    .setCheckable(item.isCheckable())
                    .setChecked(item.isChecked());
        }
        popup.setOnMenuItemClickListener(clicked -> menu.performItemAction(overflow.get(clicked.getItemId()), 0));
        popup.show();
        overflowPopup = popup;
        return true;
    }

    /** Lists the sub-menu's visible items in a dialog headed by its header. */
    public boolean showSubMenu(final SubMenuBuilder subMenu) {
        final ArrayList<MenuItemImpl> shown = new ArrayList<>();
        for (MenuItemImpl item : subMenu.items) {
            if (item.isVisible()) {
                shown.add(item);
            }
        }
        if (shown.isEmpty()) {
            return false;
        }
        CharSequence[] titles = new CharSequence[shown.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = shown.get(i).getTitle();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(menuView.getContext());
        if (subMenu.headerView != null) {
            builder.setCustomTitle(subMenu.headerView);
        } else {
            builder.setTitle(subMenu.headerTitle).setIcon(subMenu.headerIcon);
        }
        builder.setItems(titles, (dialog, which) -> subMenu.performItemAction(shown.get(which), 0));
        subMenuDialog = builder.show();
        return true;
    }

    public void dismissPopupMenus() {
        if (overflowPopup != null) {
            overflowPopup.dismiss();
            overflowPopup = null;
        }
        if (subMenuDialog != null) {
            subMenuDialog.dismiss();
            subMenuDialog = null;
        }
    }

    /**
     * Visible items flagged ALWAYS or IF_ROOM get buttons while the screen has room for them; the
     * other visible items go to the overflow.
     */
    private void split(ArrayList<MenuItemImpl> actions, ArrayList<MenuItemImpl> overflow) {
        int width = menuView.getResources().getConfiguration().screenWidthDp;
        int room = width >= 600 ? 5 : width >= 500 ? 4 : width >= 360 ? 3 : 2;
        for (MenuItemImpl item : menu.items) {
            if (!item.isVisible()) {
                continue;
            }
            boolean always = (item.showAsAction & MenuItem.SHOW_AS_ACTION_ALWAYS) != 0;
            if (always || ((item.showAsAction & MenuItem.SHOW_AS_ACTION_IF_ROOM) != 0 && room > 0)) {
                actions.add(item);
                room--;
            } else {
                overflow.add(item);
            }
        }
    }

    /**
     * An item's action view where it has one (a collapsible one only while expanded), else a
     * button with its icon or title that selects it.
     */
    private View itemView(final MenuItemImpl item) {
        View actionView = item.getActionView();
        if (actionView != null && (!item.hasCollapsibleActionView() || item.isActionViewExpanded())) {
            return actionView;
        }
        Context context = menuView.getContext();
        View button;
        if (item.getIcon() != null) {
            ImageButton imageButton = new ImageButton(context, null, android.R.attr.actionButtonStyle);
            imageButton.setImageDrawable(item.getIcon());
            imageButton.setContentDescription(item.getTitle());
            button = imageButton;
        } else {
            Button textButton = new Button(context, null, android.R.attr.actionButtonStyle);
            textButton.setText(item.getTitle());
            button = textButton;
        }
        button.setEnabled(item.isEnabled());
        button.setOnClickListener(v -> menu.performItemAction(item, 0));
        return button;
    }
}
