/*
 * Hosts the main screen: a content frame that starts with a ShowFragment, and a right-side drawer
 * that holds the player fragment. The drawer opens and closes through the action-bar buttons, user
 * drags, the back key, and a PlayerLoadingChangeEvent whose state is LOADING. The _playerVisible
 * flag is the shared state: every open or close path sets it, then refreshes the action-bar
 * buttons, the player fragment's visibility hint and analytics tracking. The drawer stays locked
 * closed until the player has something loaded, and onStart replays the current player state so
 * the UI matches after a restart.
 */
package com.telmezo.custom;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.data.DataManager;
import com.telmezo.custom.player.PlayerFragment;
import com.telmezo.custom.prod.app_12756.R;
import com.telmezo.custom.show.ShowFragment;
import com.telmezo.lib.audio.player.LoadingState;
import com.telmezo.lib.audio.player.PlayerManager;
import com.telmezo.lib.events.PlayerLoadingChangeEvent;
import com.telmezo.lib.events.ShowUpdateSuccessEvent;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.support.HockeyAppService;
import com.telmezo.lib.user.UserManager;

public class MainActivity extends MenuActivity {


    /**
     * ActionBar modes
     */
    public enum ActionBarState
    {
        /**
         * Selects which of the two action-bar views setActionBarState shows; the other one is set
         * to GONE.
         */
        NORMAL,
        REFRESH
    }


    /**
     * Members
     */
    private DrawerLayout _drawerLayout;
    private ImageButton _actionBarPlayerOpenButton;
    private ImageButton _actionBarPlayerCloseButton;
    private PlayerFragment _playerFragment;
    private PlayerManager _playerManager;
    private View _actionBarNormal;
    private View _actionBarRefresh;
    private TextView _actionBarTitle;
    private HockeyAppService _hockeyApp;
    /**
     * True while the player drawer counts as open; it is read by _getCurrentlyVisibleFragment,
     * onBackPressed and _updatePlayerButton, and written only in _openPlayer, _closePlayer,
     * _onPlayerOpened and _onPlayerClosed.
     */
    private boolean _playerVisible = false;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        System.out.println("onCreate");

        setContentView(R.layout.activity_main);

        // Get manager instances
        _playerManager = Managers.getManager(PlayerManager.class);

        // Check for app updates with HockeyApp
        CustomAppConfig appConfig = CustomAppConfig.getCurrent();
        // The crash and update flags come from the app config; this object checks for updates here
        // in onCreate and checks for crashes on every onStart.
        this._hockeyApp = new HockeyAppService(
                this,
                appConfig,
                appConfig.isHockeyAppCrashEnabled(),
                appConfig.isHockeyAppUpdateEnabled()
        );
        this._hockeyApp.checkForUpdates();

        // Find player drawer layout
        _drawerLayout = (DrawerLayout) findViewById(R.id.main_layout);
        // Keeps _playerVisible in step when the user drags the drawer rather than using the
        // buttons.
        _drawerLayout.setDrawerListener(new DrawerChangeListener());

        // Setup player fragment
        _playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.main_drawer);

        // On recreation the fragment manager restores the player fragment into R.id.main_drawer,
        // so a new one is created only when none was restored.
        if(_playerFragment == null)
        {
            _playerFragment = new PlayerFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_drawer, _playerFragment)
                    .commit();
        }

        // Get current visible fragment
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_frame);

        // If current fragment has been restored sync analytics with it
        if(currentFragment != null)
        {
            // A restored content fragment and its back stack are kept, and only analytics are
            // resynced; on a fresh start the else branch installs the root ShowFragment.
            updateAnalyticsTracking();
        }
        else
        {
            // Switch to root fragment
            _switchRootContent(new ShowFragment());
        }
    }


    @Override
    protected void onCreateActionBar(ActionBar actionBar, Bundle savedInstanceState)
    {
        super.onCreateActionBar(actionBar, savedInstanceState);

        // The views below are looked up inside this custom layout, so they stay null until this
        // method runs.
        actionBar.setCustomView(R.layout.actionbar_main);

        _actionBarNormal = actionBar.getCustomView().findViewById(R.id.actionbar_normal);
        _actionBarRefresh = actionBar.getCustomView().findViewById(R.id.actionbar_refresh);
        _actionBarPlayerCloseButton = (ImageButton) actionBar.getCustomView().findViewById(R.id.actionbar_button_player_close);
        _actionBarPlayerOpenButton = (ImageButton) actionBar.getCustomView().findViewById(R.id.actionbar_button_player_open);
        _actionBarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.actionbar_main_title);

        // Handle clicks on player button
        _actionBarPlayerCloseButton.setOnClickListener(new PlayerCloseButtonListener());
        _actionBarPlayerOpenButton.setOnClickListener(new PlayerOpenButtonListener());
        // Starts with the store app name; a ShowUpdateSuccessEvent later replaces it with the show
        // title.
        _actionBarTitle.setText(CustomAppConfig.getCurrent().getStoreAppName());
    }


    @Override
    protected BaseFragment _getCurrentlyVisibleFragment()
    {
        // While the drawer counts as open this returns the player fragment; otherwise it returns
        // whatever sits in the content frame, cast to BaseFragment, or null if the frame is empty.
        return _playerVisible ? _playerFragment : ((BaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_frame));
    }

    @Override
    protected void onStart()
    {
        // The base class has registered for events by this point. The steps below replay the
        // current loading state through the event handler, which opens the player if it is
        // LOADING. They then set the drawer lock, and post a sync to the drawer's queue so it runs
        // after layout and reads the drawer's real open state.
        super.onStart();

        // Init user manager (refresh user details)
        Managers.getManager(UserManager.class).syncUser(false);

        // Init data manager (refresh data)
        Managers.getManager(DataManager.class).syncData(false);


        // Initialize player button
        this.onEventMainThread(new PlayerLoadingChangeEvent(_playerManager.getLoadingState(), _playerManager.getCurrentEpisode()));

        // Initialize player state (locked or unlocked)
        _updatePlayerLockState();

        // Initialize by syncing up player drawer state, once the layout has been initialized
        _drawerLayout.post(new DeferredDrawerSyncState());

        // Check for new crashes with HockeyApp
        this._hockeyApp.checkForCrashes();
    }


    @Override
    public void onBackPressed()
    {
        // Gives the chance to the player to handle the back press
        if(_playerVisible && _playerFragment != null && _playerFragment.onBackPressed())
            return;

        // If the player fragment did not consume the back press, it closes the drawer instead of
        // leaving the screen.
        if(_playerVisible)
        {
            // Close player fragment
            _closePlayer();
        }
        else
        {
            // Reached only with the player hidden; the content fragment gets the next chance to
            // handle back.
            BaseFragment mainFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_frame);

            // Gives the chance to the fragment to handle the back press
            if(mainFragment != null && mainFragment.onBackPressed())
                return;

            // Neither fragment handled it, so the default behaviour applies: pop the back stack or
            // finish the activity.
            super.onBackPressed();
        }
    }


    public void setActionBarState(ActionBarState mode)
    {
        // Calls made before onCreateActionBar has found the views are ignored.
        if(_actionBarNormal == null || _actionBarRefresh == null)
            return;

        // For REFRESH the normal view becomes GONE and the refresh view VISIBLE; for NORMAL it is
        // the other way round.
        _actionBarNormal.setVisibility(mode == ActionBarState.NORMAL ? View.VISIBLE : View.GONE);
        _actionBarRefresh.setVisibility(mode == ActionBarState.REFRESH ? View.VISIBLE : View.GONE);
    }


    protected void _openPlayer()
    {
        // State and UI are updated at once rather than waiting for the drawer callback, which
        // repeats the same updates through _onPlayerOpened once the drawer has opened.
        _playerVisible = true;
        _updatePlayerButton();
        _onPlayerVisibilityChange();

        _drawerLayout.openDrawer(Gravity.RIGHT);
    }


    protected void _closePlayer()
    {
        // Like _openPlayer, this updates right away; onDrawerClosed repeats the updates through
        // _onPlayerClosed.
        _playerVisible = false;
        _updatePlayerButton();
        _onPlayerVisibilityChange();

        _drawerLayout.closeDrawer(Gravity.RIGHT);
    }


    /**
     * Replace root fragment. The backstack is cleared and the fragment transaction is executed immediately.
     *
     * @param fragment
     */
    private void _switchRootContent(Fragment fragment)
    {
        // Pops every back-stack entry at once, because the null name is combined with the
        // inclusive flag, so the new fragment becomes the only root.
        FragmentManager fm = getSupportFragmentManager();

        // Clear the backstack
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Create a new fragment transaction to add the fragment as new root
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.main_frame, fragment);
        // commit only schedules the transaction; executing pending transactions next makes
        // R.id.main_frame hold the new fragment before analytics are updated.
        ft.commit();

        // Execute all pending transactions immediately
        fm.executePendingTransactions();

        // Updated analytics session
        updateAnalyticsTracking();
    }


    /**
     * Any loading state other than UNLOADED, such as LOADING, unlocks the right drawer; with
     * nothing loaded the drawer is held closed, so it can't be dragged open.
     */
    private void _updatePlayerLockState()
    {
        // The drawer can be unlocked if episode is loaded
        if(_playerManager.getLoadingState() != LoadingState.UNLOADED)
            _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
        else
            _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
    }


    private void _updatePlayerButton()
    {

        // While the player is open, only the close button shows.
        if (_playerVisible)
        {
            _actionBarPlayerOpenButton.setVisibility(View.GONE);
            _actionBarPlayerCloseButton.setVisibility(View.VISIBLE);
        }
        else
        {
            // While the player is closed, the open button appears only if something is loaded, so
            // with nothing loaded neither button is visible.
            _actionBarPlayerOpenButton.setVisibility(_playerManager.getLoadingState() == LoadingState.UNLOADED ? View.GONE : View.VISIBLE);
            _actionBarPlayerCloseButton.setVisibility(View.GONE);
        }
    }


    /**
     * Used by the drawer callbacks and the deferred sync; unlike _openPlayer it does not move the
     * drawer, because the drawer is already open.
     */
    private void _onPlayerOpened()
    {
        _playerVisible = true;
        _updatePlayerButton();
        _onPlayerVisibilityChange();
    }


    private void _onPlayerClosed()
    {
        _playerVisible = false;
        _updatePlayerButton();
        _onPlayerVisibilityChange();
    }


    protected void _onPlayerVisibilityChange()
    {
        // The hint tells the player fragment whether it is on screen; the null check covers calls
        // before onCreate has set the fragment.
        if(_playerFragment != null)
            _playerFragment.setUserVisibleHint(_playerVisible);

        // Updated analytics session
        updateAnalyticsTracking();
    }


    /**
     * Events
     * =========================================================================================================================================================================================
     */
    public void onEventMainThread(PlayerLoadingChangeEvent event)
    {
        // Update player button eventually
        _updatePlayerButton();

        // Update player lock state eventually
        _updatePlayerLockState();

        // Check if must show player
        if(event.getState() == LoadingState.LOADING)
            _openPlayer();
    }


    public void onEventMainThread(ShowUpdateSuccessEvent event)
    {
        // The action-bar title follows the show's title each time the show updates.
        _actionBarTitle.setText(event.getShow().getTitle());
    }


    /**
     * Event listeners
     * =========================================================================================================================================================================================
     */
    private class DrawerChangeListener implements DrawerLayout.DrawerListener
    {
        public void onDrawerSlide(View drawerView, float slideOffset)
        {
        }

        public void onDrawerOpened(View view)
        {
            // Also called after _openPlayer's drawer animation, so the updates run a second time
            // with the same values.
            _onPlayerOpened();
        }

        public void onDrawerClosed(View view)
        {
            // Also called after _closePlayer's animation, and after the user drags the drawer
            // shut.
            _onPlayerClosed();
        }

        public void onDrawerStateChanged(int state)
        {

        }
    }


    private class PlayerOpenButtonListener implements OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            _openPlayer();
        }
    }


    private class PlayerCloseButtonListener implements OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            _closePlayer();
        }
    }


    /**
     * Posted from onStart so it runs after the drawer's layout. The flag and its UI are then set
     * from the drawer's actual position, not from a value that may be stale after a restart.
     */
    private class DeferredDrawerSyncState implements Runnable
    {
        @Override
        public void run()
        {
            // Depending if the player is opened or not, notify the event
            if(_drawerLayout.isDrawerOpen(Gravity.RIGHT))
                _onPlayerOpened();
            else
                _onPlayerClosed();
        }
    }
}
