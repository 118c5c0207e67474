package com.telmezo.custom.login;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.telmezo.custom.BaseActivity;
import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.prod.app_12756.R;
import com.telmezo.lib.events.UserSignInSuccessEvent;

import de.greenrobot.event.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the login fragments in R.id.login_frame. The result is 3 unless a sign-in success sets it
 * to 2. Both codes return the launching intent.
 */
public class LoginActivity extends BaseActivity {
	/**
	 * Class logger
	 */
	private final Logger _logger = LoggerFactory.getLogger(LoginActivity.class);
	
        
	private View _loadingView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/*
		 * Setup result
		 */
		setResult(3, getIntent());
		
		/*
		 * Transitions
		 */
		overridePendingTransition(R.animator.slide_in_bottom, R.animator.hold);
		
		/*
		 * Set layout
		 */
		setContentView(R.layout.activity_login);
		
		/*
		 * Setup initial fragment
		 */
		switchRootContent(new LoginWallFragment());
		
		/*
		 * Get loading view and start listening for events
		 */
		_loadingView = findViewById(R.id.login_loading);
		
		// Registered here and unregistered in onDestroy. A sign-in success event sets the result
		// and finishes the activity.
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onCreateActionBar(ActionBar actionBar, Bundle savedInstanceState) {
		super.onCreateActionBar(actionBar, savedInstanceState);
		
		actionBar.setCustomView(R.layout.actionbar_login);
	}
	
	/**
	 * Switch activity root fragment.
	 * 
	 * @param fragment
	 */
	public void switchRootContent(BaseFragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
	    
		// Clears every back stack entry left by switchContent, so the new root is the only entry
		// and Back leaves the activity.
		fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	    fragmentManager.beginTransaction().replace(R.id.login_frame, fragment).commit();
	    // Applies the replace now, so the new fragment is already in login_frame when analytics
	    // tracking updates.
	    fragmentManager.executePendingTransactions();
	    
	    updateAnalyticsTracking();
	}
	
	
	/**
	 * Switch the activity content fragment.
	 * 
	 * @param fragment
	 */
	public void switchContent(BaseFragment fragment) {
		// Support fragments compare by identity, so only the instance already shown is skipped.
		if( ! fragment.equals(getSupportFragmentManager().findFragmentById(R.id.login_frame))) {
			FragmentManager fragmentManager = getSupportFragmentManager();
		    
			// Goes on the back stack, and the last two animations play when Back pops it.
			fragmentManager.beginTransaction()
				.setCustomAnimations(
					R.animator.slide_in_right, R.animator.slide_out_left, 
					R.animator.slide_in_left, R.animator.slide_out_right
				)
			    .replace(R.id.login_frame, fragment)
			    .addToBackStack(null)
			    .commit();
			
			fragmentManager.executePendingTransactions();
			
		    updateAnalyticsTracking();
		}
	}
	
	/**
	 * Finish method override.
	 */
	@Override
	public void finish() {
		super.finish();
		
		// Must follow super.finish() to replace the exit animation with the slide down.
		overridePendingTransition(0, R.animator.slide_out_bottom);
	}
	
	/**
	 * Show loading..
	 */
	public void showLoading() {
		_loadingView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hide loading..
	 */
	public void hideLoading() {
		_loadingView.setVisibility(View.GONE);
	}
	
	/**
	 * Destroy the activity.
	 */
	@Override
	protected void onDestroy() {		
		/*
		 * Stop listening events
		 */		
		EventBus.getDefault().unregister(this);
		
		super.onDestroy();
	}

	/**
	 * Get the current visible fragment.
 	 * 
	 * @return BaseFragment or null if no fragment is visible
	 */
	@Override
	protected BaseFragment _getCurrentlyVisibleFragment() {
		return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.login_frame);
	}
	
	/**
	 * Called when the user successfully sign in.
	 * 
	 * @param event
	 */
	public void onEventMainThread(UserSignInSuccessEvent event) {
		_logger.info(String.format("Authenticated user %d via %s", event.getUser().getUserId(), event.getChannel().toString()));
		
		/*
		 * Return intent and close activity
		 */
		setResult(2, getIntent());
		// setResult must come before finish(), or the caller never gets code 2.
		finish();
	}
}
