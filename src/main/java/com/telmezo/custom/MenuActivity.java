/*
 * Base for activities whose options menu shows login, logout, refresh and help entries, depending
 * on the signed-in user and the loaded data. Subscribes the activity to the default EventBus from
 * onStart to onStop, so handlers here and in subclasses receive events only while started.
 * Sign-in, sign-out and app-update events invalidate the menu, so onPrepareOptionsMenu recomputes
 * which entries are visible. The managers are fetched in onCreate, before any menu is prepared.
 */
package com.telmezo.custom;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.helpers.NotificationsHelper;
import com.telmezo.custom.login.LoginActivity;
import com.telmezo.custom.prod.app_12756.R;
import com.telmezo.custom.support.CustomAppSupportManager;
import com.telmezo.lib.async.AsyncCallbackBase;
import com.telmezo.lib.async.AsyncCallbackMainThread;
import com.telmezo.lib.events.UserApplicationUpdateSuccessEvent;
import com.telmezo.lib.events.UserSignInSuccessEvent;
import com.telmezo.lib.events.UserSignOutEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import de.greenrobot.event.EventBus;

public abstract class MenuActivity extends BaseActivity {


    /**
     * Members
     */
    private UserManager _userManager;
    private DataManager _dataManager;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get manager instances
        _userManager = Managers.getManager(UserManager.class);
        _dataManager = Managers.getManager(DataManager.class);

    }

    @Override
    protected void onStart()
    {
        // The base class starts first and registration follows; onStop unregisters before its base
        // call, so each register is matched by one unregister.
        super.onStart();

        // Register event handlers
        EventBus.getDefault().register(this);
    }


    @Override
    protected void onStop()
    {
        // Unregister events
        EventBus.getDefault().unregister(this);

        super.onStop();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu with actionbar items
        MenuInflater inflater = getMenuInflater();
        // Items are inflated from R.layout.menu; their visibility is decided in
        // onPrepareOptionsMenu.
        inflater.inflate(R.layout.menu, menu);

        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Show/hide login and logout buttons
        MenuItem loginMenuItem = menu.findItem(R.id.menu_login);
        // Login and logout use the same check with opposite results, so exactly one of them is
        // visible.
        loginMenuItem.setVisible(!_userManager.isUserLogged());

        MenuItem logoutMenuItem = menu.findItem(R.id.menu_logout);
        logoutMenuItem.setVisible(_userManager.isUserLogged());

        // Show/hide refresh menu (if current user is the show's owner)
        MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
        // Refresh appears only for a logged-in user whose id equals the show author's id; a show
        // with no author hides it. For example, user 7 and author 7 show it, user 7 and author 9
        // hide it.
        refreshMenuItem.setVisible(_userManager.isUserLogged() && _dataManager.getShow().getAuthor() != null && _userManager.getUser().getUserId() == _dataManager.getShow().getAuthor().getUserId());

        MenuItem helpMenuItem = menu.findItem(R.id.menu_help);
        // Help is offered only when the app has a help email to build the support intent from.
        helpMenuItem.setVisible(_dataManager.getApp().getHelpEmail() != null);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        if(item.getItemId() == R.id.menu_login)
        {
            // Login
            _onMenuItemLoginClick();
            // Returning true marks the selection as handled; the other branches below do the same.
            return true;
        }
        else if(item.getItemId() == R.id.menu_logout)
        {
            // Logout
            _onMenuItemLogoutClick();
            return true;
        }
        else if(item.getItemId() == R.id.menu_help)
        {
            // Help
            _onMenuItemHelpClick();
            return true;
        }
        else if(item.getItemId() == R.id.menu_refresh)
        {
            // Refresh
            _onMenuItemRefreshClick();
            return true;
        }

        // Ids not handled here fall through to the base activity.
        return super.onOptionsItemSelected(item);
    }


    protected void _onMenuItemLoginClick()
    {
        // Opens the login screen; the menu changes only when a UserSignInSuccessEvent arrives.
        startActivity(new Intent(this, LoginActivity.class));
    }


    protected void _onMenuItemLogoutClick()
    {
        // Visibility of the menu items is not changed here; it changes when a UserSignOutEvent
        // reaches this activity.
        Managers.getManager(UserManager.class).logout();
    }


    protected void _onMenuItemHelpClick()
    {
        // Get support manager
        CustomAppSupportManager supportManager = Managers.getManager(CustomAppSupportManager.class);

        // The support manager builds the email intent and reports back through these callbacks:
        // success starts it, and failure shows the error string as a notification.
        supportManager.createSupportEmailIntent(new AsyncCallbackMainThread<Intent, String>(new AsyncCallbackBase<Intent, String>() {
            @Override
            public void onSuccess(Intent intent)
            {
                // A chooser titled with support_title lets the user pick which app sends the
                // email.
                startActivity(Intent.createChooser(intent, getString(R.string.support_title)));
            }

            @Override
            public void onFailure(String error)
            {
                NotificationsHelper.showNotification(getApplicationContext(), error);
            }
        }));
    }


    /**
     * Passes true, unlike the false that MainActivity passes in onStart, for a refresh started by
     * the user.
     */
    protected void _onMenuItemRefreshClick()
    {
        // Refresh data
        Managers.getManager(DataManager.class).syncData(true);
    }


    /**
     * Event bus observers
     * =========================================================================================================================================================================================
     */
    public void onEventMainThread(UserSignInSuccessEvent event)
    {
        // Invalidating the menu makes the system call onPrepareOptionsMenu again; the sign-out and
        // app-update handlers below do the same.
        supportInvalidateOptionsMenu();
    }


    public void onEventMainThread(UserSignOutEvent event)
    {
        supportInvalidateOptionsMenu();
    }


    public void onEventMainThread(UserApplicationUpdateSuccessEvent event)
    {
        supportInvalidateOptionsMenu();
    }
}
