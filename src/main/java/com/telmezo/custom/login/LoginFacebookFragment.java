package com.telmezo.custom.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureView;
import com.telmezo.custom.BaseFragment;
import com.telmezo.custom.config.CustomAppConfig;
import com.telmezo.custom.helpers.NotificationsHelper;
import com.telmezo.custom.prod.app_12756.R;
import com.telmezo.lib.api.resources.User;
import com.telmezo.lib.events.UserSignInFailureEvent;
import com.telmezo.lib.facebook.FBLifecycleHelper;
import com.telmezo.lib.facebook.FacebookUtil;
import com.telmezo.lib.managers.Managers;
import com.telmezo.lib.user.UserManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This fragment handles the login through a facebook session.
 */
public class LoginFacebookFragment extends BaseFragment {
	/**
	 * Class logger
	 */
	private final Logger _logger = LoggerFactory.getLogger(LoginFacebookFragment.class);
	
	/**
	 * Facebook service helper.
	 */
	private FBLifecycleHelper _fbSessionHelper;
	
	/**
	 * Global refs
	 */
	private UserManager _userManager;
	
	/**
	 * Facebook permissions required (always asked)
	 */
	private List<String> _requiredPermissions;
	
	/**
	 * Facebook permissions optional
	 */
	private List<String> _optionalPermissions;
	
	/**
	 * Facebook profile picture view
	 */
	private ProfilePictureView _profilePictureView;

	/**
	 * User name text view
	 */
	private TextView _userNameView;
	
	/**
	 * Login buttons container
	 */
	private View _buttonsContainer;
	
	/**
	 * Switch user button
	 */
	private Button _changeUserButton;
	
	/**
	 * Login button
	 */
	private Button _loginAndProceedButton;

	/**
	 * Waiting spinner
	 */
	private ImageView _waitingSpinner;
	
	/**
	 * Fields
	 */
	private GraphUser _graphUser;
	
	/**
	 * Callbacks
	 */
	private Session.StatusCallback _openSessionCallback;
	/**
	 * Each of these callbacks removes itself once it handles a final state. The same instances are
	 * also removed in _resetFBSession.
	 */
	private Session.StatusCallback _requestReadPermissionsCallback;
	private Session.StatusCallback _requestPublishPermissionsCallback;
	
	/**
	 * Instantiate this fragment.
	 * 
	 * @param reqPermissions
	 * @param optPermissions
	 * 
	 * @return
	 */
	public static LoginFacebookFragment newInstance(String[] reqPermissions, String[] optPermissions) {
		// Either array may be null; onAttach then uses an empty list.
		LoginFacebookFragment fragment = new LoginFacebookFragment();
		
		Bundle args = new Bundle();
		args.putStringArray("required_permissions", reqPermissions);
		args.putStringArray("optional_permissions", optPermissions);
		
		fragment.setArguments(args);
		
		return fragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		/*
		 * Init global refs
		 */
		_userManager = Managers.getManager(UserManager.class);
		
		/*
		 * Init the facebook service helper.
		 */
		_graphUser = null;
		// Needs CustomAppConfig.setCurrent to have run, or this line throws.
		_fbSessionHelper = new FBLifecycleHelper(
			activity,
			CustomAppConfig.getCurrent().getFacebookAppId(),
			null
		);
		
		/*
		 * Create callbacks
		 */
		_openSessionCallback = new OpenSessionCallback();
		_requestReadPermissionsCallback = new RequestReadPermissionCallback();
		_requestPublishPermissionsCallback = new RequestPublishPermissionCallback();
		
		
		/*
		 * Load required permissions from args
		 */
		if(getArguments() != null && getArguments().containsKey("required_permissions") && getArguments().getStringArray("required_permissions") != null) {
			// Arrays.asList gives a fixed-size list, so don't add to or remove from it. The open
			// callback replaces the optional list rather than editing it.
			_requiredPermissions = Arrays.asList(getArguments().getStringArray("required_permissions"));
		} else {
			_requiredPermissions = new ArrayList<String>();
		}
		
		/*
		 * Load optional permissions from args
		 */
		if(getArguments() != null && getArguments().containsKey("optional_permissions") && getArguments().getStringArray("optional_permissions") != null) {
			_optionalPermissions = Arrays.asList(getArguments().getStringArray("optional_permissions"));
		} else {
			_optionalPermissions = new ArrayList<String>();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The helper gets every lifecycle call below, and the saved state, so it can restore the
		// session.
		_fbSessionHelper.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login_facebook, container, false);
		
		/*
		 * Get views
		 */
		_profilePictureView = (ProfilePictureView) view.findViewById(R.id.login_step_facebook_profile_pic);
		_profilePictureView.setCropped(true);
		_userNameView = (TextView) view.findViewById(R.id.login_step_facebook_profile_name);
		_buttonsContainer = view.findViewById(R.id.login_step_facebook_buttons);
		_loginAndProceedButton = (Button) view.findViewById(R.id.login_step_facebook_login_button);
		_changeUserButton = (Button) view.findViewById(R.id.login_step_facebook_logout_button);
		_waitingSpinner = (ImageView) view.findViewById(R.id.login_step_facebook_waiting_spinner);
		
		/*
		 * Facebook button event
		 */
		_loginAndProceedButton.setOnClickListener(new LoginButtonListener());
		
		/*
		 * Facebook change user event
		 */
		_changeUserButton.setOnClickListener(new SwitchUserListener());
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Events are registered first, then the view is filled, then the session opens. Any
		// callback that follows finds the views ready.
		super.onActivityCreated(savedInstanceState);
		
		/*
		 * Start listening to events
		 */
		EventBus.getDefault().register(this);
		
		/*
		 * Update view
		 */
		_updateView();
		
		/*
		 * Open session
		 */
		_openSession(Session.getActiveSession());
	}
	
	@Override
    public void onResume() {
		super.onResume();
        _fbSessionHelper.onResume();
    }
	
	@Override
    public void onPause() {
		super.onPause();
        _fbSessionHelper.onPause();
    }

	@Override
	public void onDestroyView() {
		/*
		 * Stop events
		 */
		EventBus.getDefault().unregister(this);
		
		// Paired with the register in onActivityCreated. Failure events are only handled while the
		// view exists.
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		_fbSessionHelper.onDestroy();
		
		super.onDestroy();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        
		_fbSessionHelper.onSaveInstanceState(outState);
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Needed so results from the login and permission screens, started with this fragment,
		// reach the session.
		_fbSessionHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public String getAnalyticsViewName() {
		return "/login/facebook";
	}
	
	/**
	 * Called when the facebook login fails.
	 * 
	 * @param event
	 */
	public void onEventMainThread(UserSignInFailureEvent event) {
		/*
		 * Ignore if message belongs to another channel
		 */
		if(event.getChannel() != UserManager.LoginChannel.FACEBOOK) {
			// Other login channels post the same event type.
			return;
		}
		
		/*
		 * Reset state
		 */
		_hideLoadingState();
		
		/*
		 * Show notification
		 */
		NotificationsHelper.showNotification(getActivity(), event.getMessage());
	}
	
	/**
	 * Update the view based on current state.
	 */
	private void _updateView() {
		// Callbacks can arrive before the view exists or after it is gone.
		if(getView() == null) {
			return;
		}
		
		if(_graphUser != null) {
			_profilePictureView.setProfileId(_graphUser.getId());
			_userNameView.setText(_graphUser.getName());
			_loginAndProceedButton.setText(R.string.login_step_facebook_selectuser);
			_changeUserButton.setVisibility(View.VISIBLE);
		} else {
			_profilePictureView.setProfileId(null);
			_userNameView.setText(null);
			_loginAndProceedButton.setText(R.string.login_signin);
			_changeUserButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Reset the Facebook session.
	 */
	private void _resetFBSession() {
		_logger.info("Reset facebook session");
		
		/*
		 * Reset data
		 */
		_graphUser = null;
		
		/*
		 * Remove callbacks from the old session, so they
		 * don't fire for it after the new one is opened.
		 */
		Session session = Session.getActiveSession();
		
		if(session != null) {
			session.removeCallback(_openSessionCallback);
			session.removeCallback(_requestReadPermissionsCallback);
			session.removeCallback(_requestPublishPermissionsCallback);
		}
		
		/*
		 * Clear facebook session
		 */
		_fbSessionHelper.clearActiveSession();

		// Clears the name and picture before the new session starts loading.
		_updateView();
		
		/*
		 * Open new session
		 */
		_openSession(Session.getActiveSession());
	}
	
	/**
	 * Show loading spinner.
	 */
	private void _showLoadingState() {
		_buttonsContainer.setVisibility(View.GONE);
		_waitingSpinner.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hide loading spinner.
	 */
	private void _hideLoadingState() {
		_waitingSpinner.setVisibility(View.GONE);
		_buttonsContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Open facebook session.
	 * 
	 * @param session
	 */
	private void _openSession(Session session) {
		// Expects a non-null session. It shows loading first, and each branch ends in a callback
		// or in _loadFacebookUser.
		_logger.info("Opening session, current state: " + session.getState());
		
		/*
		 * Start loading..
		 */
		_showLoadingState();
		
		/*
		 * Check if session is opened
		 */
		if(session.isOpened()) {
			// Already open, so the user is fetched without opening again.
			_loadFacebookUser(session);
			
			return;
		}
		
		/*
		 * Check if the session is already opening
		 */
		if(session.getState() == SessionState.OPENING) {
			/*
			 * Just wait for the session to change its status
			 */
			session.addCallback(_openSessionCallback);
			
			return;
		}
		
		/*
		  * Open session with read permissions
		  */
		 List<String> permissions = FacebookUtil.getMissingPermissions(
			session, 
			FacebookUtil.getReadPermissions(
				session, _requiredPermissions, _optionalPermissions
			)
		 );
		 
		// Built with this fragment, so the result comes back through onActivityResult.
		Session.OpenRequest request = new Session.OpenRequest(this);
		request.setCallback(_openSessionCallback);
		request.setPermissions(permissions);
		session.openForRead(request);
	}
	
	/**
	 * Request facebook read permissions.
	 * 
	 * @param session
	 */
	private void _requestReadPermissions(Session session) {
		_logger.info("Requesting read permissions");
		
		/*
		 * Start loading..
		 */
		_showLoadingState();
		
		/*
		  * Request read permissions
		  */
		 List<String> missingPermissions = FacebookUtil.getMissingPermissions(
			session, 
			FacebookUtil.getReadPermissions(
				session, _requiredPermissions, _optionalPermissions
			)
		 );
		 
		 // An empty list skips the dialog, so this path can run straight through to the login.
		 if(missingPermissions.size() == 0) {
			/*
			 * The read permissions are already granted, 
			 * so let's directly request publish permisssions.
			 */
			 _requestPublishPermissions(session);
		 } else {
			 Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(this, missingPermissions);
			 request.setCallback(_requestReadPermissionsCallback);
			 Session.getActiveSession().requestNewReadPermissions(request);
		 }
	}
	
	/**
	 * Request facebook publish permissions.
	 * 
	 * @param session
	 */
	private void _requestPublishPermissions(Session session) {
		_logger.info("Requesting publish permissions");
		
		/*
		  * Request publish permissions
		  */
		 List<String> missingPermissions = FacebookUtil.getMissingPermissions(
			 session,
			 FacebookUtil.getPublishPermissions(
			   session, _requiredPermissions, _optionalPermissions
			)
		 );
		 
		 if(missingPermissions.size() == 0) {
			/*
			  * The publish permissions are already granted,
			  * so let's complete the procedure.
			  */
			 _onPermissionsRequestsCompleted(session);
		 } else {
			 Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(this, missingPermissions);
			 request.setCallback(_requestPublishPermissionsCallback);
			 Session.getActiveSession().requestNewPublishPermissions(request);
		 }
	 }
	
	/**
	 * Retrieve the current facebook user.
	 * 
	 * @param session
	 */
	private void _loadFacebookUser(final Session session) {
		_logger.info("Load Facebook user data");
		
		/*
		  * Fetch user details
		  */
		 Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
			// Drops the result if the view is gone or the session was replaced meanwhile, for
			// example by _resetFBSession.
			@Override
			public void onCompleted(GraphUser fbUser, Response response) {
				/*
				  * Check if the fragment has been destroyed
				  */
				 if(getView() == null || Session.getActiveSession() != session) {
					 return;
				 }
				 
				 _logger.info("Load Facebook user data callback. User: " + fbUser + ", Error: " + response.getError());
				 
				 /*
				  * Save data
				  */
				 _graphUser = fbUser;
				 
				 /*
				  * Hide loading state
				  */
				 _hideLoadingState();
				 
				 /*
				  * Update view
				  */
				 _updateView();
				 
				 // _graphUser was already set, possibly to null, before this check. On error the
				 // session is reset and reopened.
				 if(response.getError() != null) { 
					 /*
					  * Fetch failed
					  */
					 _resetFBSession(); 
				 } else { 
					 /*
					  * Fetch success
					  */
					 User user = _userManager.getUser();
				 
					 /*
					  * Continue only if the logged user is the same as the facebook one
					  */
					 if(user != null && fbUser.getId().equals(user.getFbUserId())) {
						 // Continues on its own only when the stored user's Facebook id matches.
						 // Otherwise the selectuser button waits for a tap.
						 _requestReadPermissions(session);
					 }
				 }
			}
		});
		 
		request.executeAsync();
	}
	
	/**
	 * When all permissions requests have been completed, 
	 * this callback is responsible to complete the login.
	 * 
	 * @param session
	 */
	private void _onPermissionsRequestsCompleted(Session session) {
		_logger.info("Permissions requests completed, complete login");
		
		UserManager userManager = Managers.getManager(UserManager.class);
		// Loading stays visible. Here only a FACEBOOK failure event hides it.
		userManager.loginWithFacebook(session.getAccessToken());
	}
	
	/**
	 * The button listener to open the facebook session.
	 *
	 */
	private class LoginButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			/*
			 * Get current session
			 */
			Session session = Session.getActiveSession();
			
			// An open session skips the user fetch and goes straight to permissions.
			if(session.isOpened()) {
				_requestReadPermissions(session);
			} else {
				_openSession(session);
			}
		}
	}
	
	/**
	 * The button listener to reset the facebook session
	 * and let the user switch account.
	 *
	 */
	private class SwitchUserListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			_resetFBSession();
		}
	}
	
	/**
	 * Implementation of open session callback.
	 *
	 */
	private class OpenSessionCallback implements Session.StatusCallback {
		@Override
		public void call(final Session session, SessionState state, Exception exception) {
			/*
			 * Do not process the state if still opening
			 */
			if(state == SessionState.OPENING) {
				// The callback stays attached while OPENING, so the later final state still
				// arrives.
				return;
			}
			
			/*
			 * Unset the callback
			 */
			session.removeCallback(this);
			
			/*
			 * Check if the fragment has been destroyed
			 */
			if(getView() == null) {
				// The callback is removed before this check, so a destroyed fragment stops
				// receiving it.
				return;
			}
			
			/*
			 * Handle session state
			 */
			_logger.info("Open session callback, current state: " + state);
			
			switch(state) {
				case CLOSED:
				case CLOSED_LOGIN_FAILED:
					// Leaves the buttons visible so the user can try the login again.
					_fbSessionHelper.clearActiveSession();
					_hideLoadingState();
					break;
				case OPENED:
				case OPENED_TOKEN_UPDATED:
					/*
					 * Session opened, load user info
					 */
					_optionalPermissions = FacebookUtil.filterPermissions(_optionalPermissions, true);
					_loadFacebookUser(session);
					break;
                default:
                	break;
			}
		}
	}
	
	/**
	 * Implementation of request for read permissions.
	 *
	 */
	private class RequestReadPermissionCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			/*
			 * Unset the callback
			 */
			session.removeCallback(this);
			
			/*
			 * Check if the fragment has been destroyed
			 */
			if(getView() == null) {
				return;
			}
			
			/*
			 * Handle permissions request
			 */
			_logger.info("Request read permissions callback, current state: " + state);
			
			/*
			 * Check missing required read permissions
			 */
			List<String> missingPermissions = FacebookUtil.getMissingPermissions(
				session, 
				FacebookUtil.getReadPermissions(
					session, _requiredPermissions
				)
			);
			
			// Only required permissions are checked here, so declined optional ones don't block
			// the flow.
			if(missingPermissions.size() == 0) {
				/*
				 * If there are no missing read permissions, 
				 * let's request publish permissions
				 */
				_requestPublishPermissions(session);
			} else {
				// A required permission was refused. The buttons come back so the user can retry.
				_hideLoadingState();
			}
		}
		
	}
	
	/**
	 * Implementation of request for publish permissions.
	 *
	 */
	private class RequestPublishPermissionCallback implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			/*
			 * Unset the callback
			 */
			session.removeCallback(this);
			
			/*
			 * Check if the fragment has been destroyed
			 */
			if(getView() == null) {
				return;
			}
			
			/*
			 * Handle permissions request
			 */
			_logger.info("Request publish permissions callback, current state: " + state);
			
			List<String> missingPermissions = FacebookUtil.getMissingPermissions(
				session, 
				FacebookUtil.getPublishPermissions(
					session, _requiredPermissions
				)
			);
			
			// As with read permissions, declined optional ones don't stop the login.
			if(missingPermissions.size() == 0) {
				/*
				 * If there are no missing publish permissions, 
				 * let's complete the procedure
				 */
				_onPermissionsRequestsCompleted(session);
			} else {
				_hideLoadingState();
			}
		}
		
	}
}
