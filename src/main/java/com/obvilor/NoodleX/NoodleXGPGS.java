package com.obvilor.NoodleX;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.xmlpull.v1.XmlPullParser;

public class NoodleXGPGS implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	public static NoodleXGPGS mInstance = null;

	// Request codes for the UIs that we show with startActivityForResult:
	private final static int RC_SIGN_IN = 9001;
	private final static int REQUEST_ACHIEVEMENTS = 9002;
	private final static int REQUEST_LEADERBOARD = 9003;

	private static final String RESOLVING_STATE = "resolving_error";
	private static GoogleApiClient mGoogleApiClient;

	// Determines if we should auto sign in or not
	private static String signInPref = "noodleXAutoLogin";

	private static boolean mResolvingConnectionFailure = false;

	// Do we wish to sign in and then go to the achievements/leaderboards?
	// - Used if the user is not signed in.
	public static boolean signInForAchievements = false;
	public static boolean signInForLeaderboards = false;
	public static String signInForleaderboardID = "";

	// Achievement parsing
	private static ArrayList<Achievement> achievements;

	private static final String xmlFileName = "noodlexachievements";
	private static final String achievementsRecord = "unlockedAchievements";

	// Definition for our achievement
	public static class Achievement {
		String name = "";
		String id = "";

		public Achievement(String name, String id) {
			this.name = name;
			this.id = id;
		}
	}

	// Cloud save
	private static Snapshot mSnapshot = null;
	private static byte[] mCloudSaveData = null;
	private static String mCloudSaveString = null;
	private static String mSnapshotKey = "snapshot_";
	private static long mLastCloudSave = 0L; // The last time we saved to the
												// cloud, in milliseconds
	private static String mLastSaveTime = "lastCloudSave"; // Save preference
															// name
	private static long mCloudSaveLimit = 60 * 1000; // 1 minute
	private static byte[] mCloudSaveStored = null; // Cached save if save
													// request is made before
													// limit is reached
	private static Callable<Void> cloudLoadGameCallback = null;

	private final static boolean mUsesCloudSave = true;
	private final static boolean mBackUpGameDirectory = true;

	private static int resolveAttempts = 5;

	public static void init() {
		Log.d("NoodleX", "GPGS~ Initializing NoodleXGPGS...");

		// Later calls return here, so the client and achievement list are built only once.
		if (mInstance != null) {
			if (NoodleXBridge.debug) {
				Log.d("NoodleX", "GPGS~ GPGS already initialized.");
			}
			return;
		}

		// Create nessecary pointers
		mInstance = new NoodleXGPGS();

		// Saved games need the Drive app folder scope alongside the Games scope.
		mGoogleApiClient = new GoogleApiClient.Builder(NoodleXBridge.mActivity.get())
				.addConnectionCallbacks(mInstance)
				.addOnConnectionFailedListener(mInstance).addApi(Games.API)
				.addScope(Games.SCOPE_GAMES).addApi(Drive.API)
				.addScope(Drive.SCOPE_APPFOLDER)
				.setViewForPopups(NoodleXBridge.mActivity.get().getCurrentFocus()).build();

		authenticate();

		// Parse achievemnt xml
		achievements = new ArrayList<Achievement>();
		parseAchievements();

		Log.d("NoodleX", "GPGS~ NoodleXGPGS initialization complete!");
	}

	public static void onResume() {
		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ onResume called...");
		}

		// Skipped while a resolution activity is showing. Returning from it resumes this activity,
		// and onActivityResult does the connect.
		if (!mResolvingConnectionFailure && mGoogleApiClient != null) {

			if (NoodleXBridge.debug) {
				Log.d("NoodleX", "GPGS~ Handling reconnect...");
			}

			// Connect if we should auto sign in.
			if (shouldAutoSignIn() && mGoogleApiClient.isConnected() == false) {
				mGoogleApiClient.connect();
			}
		}
	}

	public static void onStop() {
		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ onStop called...");
		}

		forceCloudSave();
	}

	public static void onPause() {
		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ onPause called...");
		}

		forceCloudSave();
	}

	private static Callable<Void> authenticateCompleteCallback = null;

	@Override
	public void onConnected(Bundle bundle) {
		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ API connected...");
		}

		// Call success callback method here:
		try {
			if (authenticateCompleteCallback != null)
				authenticateCompleteCallback.call();

			if (NoodleXBridge.jni == true) {
				if (NoodleXBridge.debug == true) {
					Log.d("NoodleX", "GPGS~ Calling JNI callback method");
				}
				NoodleXBridge.authenticationComplete(isAuthenticated());
			}
		} catch (Exception e) {
			Log.e("NoodleX", "GPGS~ Failed to call authenitcate callback");
		}

		// Runs after every connect, including reconnects.
		if (mUsesCloudSave == true)
			loadFromCloud(1);

		// Did they want to sign in and immediately go to the achievements menu?
		// - This happens if the user was not logged in via GPGS. Then we
		// re-direct them
		// - to the GPGS menu.
		if (signInForAchievements == true) {
			// Flags are cleared before opening the screen so a later reconnect does not reopen it.
			signInForAchievements = false;
			openAchievementsWindow();
		}

		if (signInForLeaderboards == true) {
			signInForLeaderboards = false;
			requestLeaderboard(signInForleaderboardID);
		}

		// Unlock tracked achievements
		submitTrackedAchievements();

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Connection failed. Error: " + result.toString());
		}

		// Already attempting to resolve an error.
		if (mResolvingConnectionFailure) {
			// While a resolution screen is up, later failures are ignored so a second sign-in
			// screen is not launched. onActivityResult clears the flag for RC_SIGN_IN. The flag is
			// only set when auto sign-in is on.
			return;
		}

		// Attempt to resolve the problem depending on if we should sign in or
		// not
		if (shouldAutoSignIn())
			mResolvingConnectionFailure = true;

		// Check if there is a solution:
		if (result.hasResolution()) {
			if (NoodleXBridge.debug) {
				Log.d("NoodleX", "GPGS~ Connection failed. Result has a solution: "
						+ result.getErrorCode());
			}

			try {
				result.startResolutionForResult(NoodleXBridge.mActivity.get(), RC_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
				if (NoodleXBridge.debug) {
					Log.d("NoodleX", "GPGS~ Autoresolver did not work...: " + e.toString());
				}
				// If the resolution intent cannot be sent, reconnecting sends the next failure
				// back through this method with the flag cleared.
				mGoogleApiClient.connect();
				mResolvingConnectionFailure = false;
			}
		} else {
			Log.e("NoodleX", "GPGS~ Connection failed. Result does not have a solution...");

			// The completion callback still runs so the caller is not left waiting. Being called
			// does not mean success; check isAuthenticated().
			try {
				// See if there is a callback:
				if (NoodleXGPGS.authenticateCompleteCallback != null)
					NoodleXGPGS.authenticateCompleteCallback.call();
			} catch (Exception e) {
				Log.e("NoodleX", "GPGS~ Failed to call authenitcate callback");
			}

			// Issue resolved / (was not auto sign in).
			mResolvingConnectionFailure = false;
		}

	}

	@Override
	public void onConnectionSuspended(int cause) {
		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Connection suspended");
		}

		// Attempt reconnect if we should
		if (shouldAutoSignIn()) {
			// After an explicit sign-out the opt-out pref blocks this reconnect.
			mGoogleApiClient.connect();
		}
	}

	public static void onActivityResult(int requestCode, int responseCode,
			Intent intent) {

		if (NoodleXGPGS.mInstance == null) {
			Log.e("NoodleX", "GPGS~ onActivityResult NULL INSTANCE.");
			return;
		}

		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ onActivityResult called...");
		}


		if (requestCode == RC_SIGN_IN) {
			// Cleared whatever the result, so a later failure can start a new resolution.
			mResolvingConnectionFailure = false;

			if (responseCode == Activity.RESULT_OK) {
				if (NoodleXBridge.debug) {
					Log.d("NoodleX", "GPGS~ Conecting via onActivityResult");
				}

				// Pref so the user will still be logged in when they come back.
				saveAutoSignInPref(true);

				// Connect to client
				mGoogleApiClient.connect();
			} else {

				// With no activity left, nothing is recorded and the callback is not called.
				if (NoodleXBridge.mActivity.get() == null) {
					return;
				}

				// Error handling:
				if (responseCode == Activity.RESULT_CANCELED) {
					if (NoodleXBridge.debug) {
						Log.d("NoodleX", "GPGS~ The Player cancelled the sign in request.");
					}
					// In this case the profile did not sign in. Note this.
					saveAutoSignInPref(false);
				} else {
					Log.e("NoodleX", "GPGS~ Sign in error: " + responseCode);

					saveAutoSignInPref(false);
				}

				try {
					// See if there is a callback:
					if (NoodleXGPGS.authenticateCompleteCallback != null)
						NoodleXGPGS.authenticateCompleteCallback.call();
				} catch (Exception e) {
					Log.e("NoodleX", "GPGS~ Failed to call authenitcate callback");
				}
			}
		}

		if (requestCode == REQUEST_ACHIEVEMENTS
				|| requestCode == REQUEST_LEADERBOARD) {
			if (NoodleXBridge.debug) {
				Log.d("NoodleX", "GPGS~ Achievements/Leaderboards window was been requested.");
			}

			// The player signed out from the Achievements/Leaderboards UI.
			if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
				if (NoodleXBridge.debug)
					Log.d("NoodleX", "GPGS~ The player logged out via Achievements/Leaderboards.");
				saveAutoSignInPref(false);
				mGoogleApiClient.disconnect();

				if (NoodleXBridge.jni == true) {
					if (NoodleXBridge.debug) {
						Log.d("NoodleX", "GPGS~ Calling JNI callback method");
					}
					NoodleXBridge.authenticationComplete(false);
				}
			}
		}

		NoodleXBridge.setImmersiveMode();
	}

	public static void setAuthenticateCompleteCallback(Callable<Void> callback) {
		NoodleXGPGS.authenticateCompleteCallback = callback;
	}

	public static void authenticate() {
		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Authenticating GPGS...");
		}

		// Don't attempt to sign in if we're not initialized.
		if (mGoogleApiClient == null) {
			Log.e("NoodleX", "GPGS~ Client not initialized...");

			try {
				// See if there is a callback:
				if (NoodleXGPGS.authenticateCompleteCallback != null)
					NoodleXGPGS.authenticateCompleteCallback.call();
			} catch (Exception e) {
				Log.e("NoodleX", "GPGS~ Failed to call authenitcate callback");
			}

			return;
		}

		// We should auto sign in, not connected. Then connect.
		if (shouldAutoSignIn() && !mGoogleApiClient.isConnected()) {
			// When connect() is started, the completion callback comes later from onConnected or
			// onConnectionFailed. In every other case it runs right away.
			mGoogleApiClient.connect();
		} else {

			try {
				// See if there is a callback:
				if (NoodleXGPGS.authenticateCompleteCallback != null)
					NoodleXGPGS.authenticateCompleteCallback.call();
			} catch (Exception e) {
				Log.e("NoodleX", "GPGS~ Failed to call authenitcate callback");
			}
		}
	}

	// Whether the client exists and is connected.
	public static boolean isAuthenticated() {
		if (NoodleXGPGS.mGoogleApiClient != null
				&& NoodleXGPGS.mGoogleApiClient.isConnected())
			return true;
		return false;
	}

	/**
	 * Auto sign-in is the default. It is true until saveAutoSignInPref(false) stores the opt-out
	 * key, e.g. after the player cancels the sign-in screen.
	 */
	public static boolean shouldAutoSignIn() {
		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Checking if should autoSignIn");
		}

		// If the save pref exist, that means they should NOT auto sign in.
		if (NoodleXBridge.doesSharedPreferenceExist(signInPref)) {
			if (NoodleXBridge.debug) {
				Log.d("NoodleX", "GPGS~ Should NOT auto sign in.");
			}

			return false;
		}

		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ SHOULD auto sign in");
		}

		return true;
	}

	public static void saveAutoSignInPref(boolean autoSignIn) {

		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Saving Auto-Signin Pref: " + autoSignIn);
		}

		// If they want to sign in - make sure the pref is saved/unsaved.
		// SIGN-IN / OUT LOGIC IS INVERTED < - KEEP THIS IN MIND
		if (autoSignIn == true
				&& NoodleXBridge.doesSharedPreferenceExist(signInPref)) {
			// Sign-in logic is inverted: the pref existing means "do not auto sign in". Opting in
			// deletes it and opting out writes it; the stored 1 is never read, only its presence.
			// Calls that would not change the state leave the pref untouched.
			NoodleXBridge.removeSharedPreference(signInPref);
		} else if (!NoodleXBridge.doesSharedPreferenceExist(signInPref) && autoSignIn == false)
			NoodleXBridge.setSharedPreferencesInt(signInPref, 1);

	}

	public static void handleSignInSignOut() {

		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Sign in/out button pressed...");
		}

		// The pref is cleared before connect() so onConnectionFailed marks a resolution as in
		// progress.
		if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
			if (NoodleXBridge.debug) {
				Log.d("NoodleX", "GPGS~ Signing in!");
			}

			// Re-enable auto sign-in:
			saveAutoSignInPref(true);

			// Signing in
			mGoogleApiClient.connect();
		} else if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {

			if (NoodleXBridge.debug) {
				Log.d("NoodleX", "GPGS~ Signing out!");
			}

			// Signing out - disable auto sign-in, sign out and disconnect.
			saveAutoSignInPref(false);

			// Revokes the sign-in and disconnects. The opt-out pref keeps onResume and
			// onConnectionSuspended from reconnecting.
			Games.signOut(mGoogleApiClient);
			mGoogleApiClient.disconnect();

		} else {
			Log.e("NoodleX", "GPGS~ Something went wrong with sign in / sign out...");
		}

	}

	// Show the achievements window, signing in first if needed
	public static void handleViewAchievements() {

		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Handling achievements call.");
		}

		// User is not logged in, we should sign in and set a note that we wish
		// to go to achievements after sign in.
		if (mGoogleApiClient.isConnected() == false) {
			// Requires init() first, since the client is dereferenced. The flag makes onConnected
			// open the window once sign-in succeeds.
			signInForAchievements = true;
			handleSignInSignOut();
		} else {
			openAchievementsWindow();
		}
	}

	public static void openAchievementsWindow() {

		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Opening achievements window.");
		}

		NoodleXBridge.mActivity.get().startActivityForResult(Games.Achievements
				.getAchievementsIntent(mGoogleApiClient), REQUEST_ACHIEVEMENTS);
	}

	public static void handleUnlockAchievement(String achievementName) {

		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Handling unlock achievements.");
		}

		// Connected, unlock achievement
		if (NoodleXGPGS.mGoogleApiClient == null
				|| (NoodleXGPGS.mGoogleApiClient != null && NoodleXGPGS.mGoogleApiClient
						.isConnected() == true)) {

			// Get ID by using achievement name.
			String id = NoodleXGPGS.GetAchievementID(achievementName);

			if (id == null) {
				Log.e("NoodleX", "GPGS~ Unable to find achievement ID for name "
						+ achievementName);
				return;
			}

			// Recorded before the unlock is sent, so it is sent again on every later connect.
			NoodleXGPGS.trackUnlockedAchievement(id);

			// Unlock achievement
			Games.setViewForPopups(NoodleXGPGS.mGoogleApiClient,
					NoodleXBridge.mActivity.get().getCurrentFocus());
			Games.Achievements.unlock(NoodleXGPGS.mGoogleApiClient, id);

		} else {
			// Not connected: recorded only, and sent by submitTrackedAchievements on connect.
			String id = NoodleXGPGS.GetAchievementID(achievementName);
			if (id != null)
				NoodleXGPGS.trackUnlockedAchievement(id);
		}
	}

	public static void handleIncrementAchievement(String achievementName,
			int numSteps) {

		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Handling increment achievement.");
		}

		// Client not connected - skip
		if (NoodleXGPGS.mGoogleApiClient != null
				&& !NoodleXGPGS.mGoogleApiClient.isConnected()) {
			// Skipped only when a client exists but is not connected. Increments are not recorded,
			// so unlike unlocks they are not re-sent on reconnect.
			return;
		}

		// Get ID by using achievement name.
		String id = NoodleXGPGS.GetAchievementID(achievementName);

		if (id == null) {
			Log.e("NoodleX", "GPGS~ Unable to find achievement ID for name "
					+ achievementName);
			return;
		}

		Games.setViewForPopups(NoodleXGPGS.mGoogleApiClient,
				NoodleXBridge.mActivity.get().getCurrentFocus());
		Games.Achievements.increment(NoodleXGPGS.mGoogleApiClient, id, numSteps);
	}

	// Record unlocked achievements so they can be submitted again when
	// reconnected.
	public static void trackUnlockedAchievement(String achievementID) {

		// Duplicate IDs collapse in the set, and the whole set is written back each time.
		Set<String> unlockedAchievements = null;

		// Retrieve existing achievements
		if (NoodleXBridge.doesSharedPreferenceExist(achievementsRecord)) {
			unlockedAchievements = NoodleXBridge
					.getSharedPreferencesStringSet(achievementsRecord);
		} else {
			unlockedAchievements = new HashSet<String>();
		}

		// Add the achievement
		if (!unlockedAchievements.contains(achievementID)) {
			unlockedAchievements.add(achievementID);
		}

		// Update shared pref with new set
		NoodleXBridge.removeSharedPreference(achievementsRecord);
		NoodleXBridge.setSharedPreferencesStringSet(achievementsRecord, unlockedAchievements);
	}

	// This should be called when the player's client connects and unlocks
	// achievements (offline first)
	public static void submitTrackedAchievements() {

		// Re-sends every recorded ID on each connect. Nothing here removes IDs, so the set only
		// grows. There is no connection check, so this is meant to run from onConnected.
		if (NoodleXBridge.doesSharedPreferenceExist(achievementsRecord)) {
			Set<String> unlockedAchievements = NoodleXBridge
					.getSharedPreferencesStringSet(achievementsRecord);

			for (String currentUnlockedAchievement : unlockedAchievements) {
				Games.Achievements.unlock(mGoogleApiClient,
						currentUnlockedAchievement);
			}
		}
	}

	// For cloud save in java code
	public static String getCloudSaveString() {
		return mCloudSaveString;
	}

	// Sets the callback once the game has finished loading data for internal
	// use.
	public static void setCloudLoadCallback(Callable<Void> callback) {
		cloudLoadGameCallback = callback;
	}

	// Sets the cloud load data and calls the async load callback.
	public static void setCloudLoadData(Snapshot currentSnapshot) {

		// Runs on the AsyncTask thread from loadFromCloud, so extraction and cloudLoadGameCallback
		// also run off the UI thread. The finally block calls the callback even after a null
		// snapshot or an exception.
		try {
			// Only data read from this snapshot is extracted below.
			mCloudSaveData = null;

			// Get current locally saved data time
			long previousSaveTime = NoodleXBridge.getSharedPreferencesLong(mLastSaveTime);

			if (NoodleXBridge.debug)
				Log.d("NoodleX", "GPGS~ CLOUD~ previousSaveTime: " + previousSaveTime);

			if (currentSnapshot != null) {
				long metaDataTime = currentSnapshot.getMetadata()
						.getPlayedTime();

				if (NoodleXBridge.debug)
					Log.d("NoodleX", "GPGS~ CLOUD~ metaDataTime: "
							+ metaDataTime);

				// Both times come from saveToCloud's currentTime: the local one from the pref, the
				// cloud one as the snapshot's played time. The test is strict, so equal times keep
				// local data. With a local time of 1000, a snapshot time of 1000 keeps local
				// files, while 2000 loads the cloud bytes and extracts them.
				if (metaDataTime > previousSaveTime) {

					if (NoodleXBridge.debug)
						Log.d("NoodleX", "GPGS~ CLOUD~ Using cloud save data.");
					mCloudSaveData = currentSnapshot.getSnapshotContents()
							.readFully();
					mCloudSaveString = new String(mCloudSaveData);

				} else {
					if (NoodleXBridge.debug)
						Log.d("NoodleX", "GPGS~ CLOUD~ Using local save data.");
				}

			} else {
				mCloudSaveString = null;

				if (NoodleXBridge.debug)
					Log.d("NoodleX", "GPGS~ CLOUD~ snapshot is null");
			}

		} catch (Exception e) {
			Log.e("NoodleX", "GPGS~ CLOUD~ Getting snapshot data exception: "
					+ e.toString());

		} finally {

			try {

				// Once data is retrieved call the cloud load callback method
				// and load that data.
				if (mCloudSaveData != null) {
					if (NoodleXBridge.debug)
						Log.d("NoodleX", "GPGS~ CLOUD~ Snapshot data loaded, restoring game file directory.");

					// Restore the game directory from the cloud data.
					NoodleXBridge.extractSaveDirectory(mCloudSaveData);

				}

				if (cloudLoadGameCallback != null) {
					cloudLoadGameCallback.call();
				}

			} catch (Exception e) {
				Log.e("NoodleX", "GPGS~ CLOUD~ Callback exception: "
						+ e.toString());
			}
		}
	}

	// Load the snapshot from the cloud in the background.
	public static void loadFromCloud(final Integer snapshotNum) {

		if (mGoogleApiClient.isConnected() == false) {
			return;
		}

		if (NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ CLOUD~ loadFromCloud start. index: " + snapshotNum);

		// Index 1 gives "snapshot_1". onConnected and every save here use 1, so load and save hit
		// the same snapshot.
		final String snapshotName = mSnapshotKey + snapshotNum;

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// await() blocks, which is why this stays in doInBackground. create is false, so a
				// load never makes a missing snapshot. Conflicts resolve to the most recently
				// modified copy.
				Snapshots.OpenSnapshotResult open = Games.Snapshots.open(
						mGoogleApiClient, snapshotName, false,
						Snapshots.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).await();

				// Call callback method set in setCloudLoadCallback
				setCloudLoadData(open.getSnapshot());
				if (open.getSnapshot() != null)
					Games.Snapshots.discardAndClose(mGoogleApiClient, open.getSnapshot());

				return true;
			}

		}.execute();
	}

	public static void forceCloudSave() {
		if (NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ CLOUD~ Force saving...");

		if (mCloudSaveStored != null) {
			// Sends pending data with forceSave set, bypassing the one-minute limit. It is a no-op
			// when nothing is pending.
			saveToCloud(1, mCloudSaveStored, true);
		}

	}

	// -- This backs up the compressed game directory to the save file.
	public static void backupGameDataToCloud() {

		Log.d("NoodleX", "GPGS~ CLOUD~ Backing up game files to the cloud.");

		byte[] gameSaveData = NoodleXBridge.compressSaveDirectory();

		if (gameSaveData != null) {
			// Goes through the throttle, so several backups within a minute only replace the
			// pending copy.
			saveToCloud(1, gameSaveData, false);
		} else {
			Log.e("NoodleX", "GPGS~ CLOUD~ Failed to get save data.");
		}

	}

	// Perform the acual saving, also checks for time limit and save times
	public static void saveToCloud(final Integer snapshotNum,
			final byte[] saveData, boolean forceSave) {
		// Without a connection nothing is stored, so data passed while signed out is not kept for
		// a later forced save.
		if (mGoogleApiClient.isConnected() == false) {
			return;
		}

		// Current milliseconds time (at time of call)
		final long currentTime = System.currentTimeMillis();

		if (NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ CLOUD~ saveToCloud start, index: " + snapshotNum);

		// Always store the data so a delayed save can be forced later.
		if (saveData != null) {
			// The data is stored and the local timestamp advanced before the throttle check. A
			// deferred save therefore still counts as newer local data when setCloudLoadData
			// compares times, and forceCloudSave can send it later.
			mCloudSaveStored = saveData;

			// Set last save time to be now
			NoodleXBridge.setSharedPreferencesLong(mLastSaveTime, currentTime);
			if (NoodleXBridge.debug)
				Log.d("NoodleX", "GPGS~ CLOUD~ setting save timestamp: "
						+ currentTime);
		}

		// Less than 1 minute ago, delay save
		if (forceSave == false
				&& (currentTime - mLastCloudSave) < mCloudSaveLimit) {
			// mLastCloudSave starts at 0, so the first save always goes out. After a save at time
			// t, a call at t+30000 ms is only stored, while one at t+61000 ms is sent. Forced
			// saves skip this check.
			if (NoodleXBridge.debug) {
				Log.d("NoodleX", "GPGS~ CLOUD~ Saving too soon, storing data.");
			}

			return;
		}

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				if (NoodleXBridge.debug)
					Log.d("NoodleX", "GPGS~ CLOUD~ Getting snapshot! Creating if needed.");

				String scopedSnapshotKey = mSnapshotKey + snapshotNum;
				// create is true so the first save makes the snapshot.
				Snapshots.OpenSnapshotResult open = Games.Snapshots.open(
						mGoogleApiClient, scopedSnapshotKey, true,
						Snapshots.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).await();
				Snapshot snapshot = open.getSnapshot();

				if (snapshot != null) {

					// Write the new game data
					snapshot.getSnapshotContents().writeBytes(saveData);

					// Create the change Metadata with a playthrough time
					SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
							.setDescription("NoodleX Save")
							.setPlayedTimeMillis(currentTime).build();

					// Commit
					Games.Snapshots.commitAndClose(mGoogleApiClient, snapshot,
							metadataChange);

					// Save time
					mLastCloudSave = System.currentTimeMillis();
					// Pending data is cleared only once a snapshot opened. If opening failed, it
					// stays pending for the next forceCloudSave. Both fields here are written from
					// the background thread.
					mCloudSaveStored = null;

					return true;
				} else {
					if (NoodleXBridge.debug) {
						Log.d("NoodleX", "GPGS~ CLOUD~ Could not resolve opening snapshot for saving...");
					}

					// The value is only logged by onPostExecute.
					return open.getStatus().isSuccess();
				}

			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (NoodleXBridge.debug)
					Log.d("NoodleX", "GPGS~ Async background save completed, status: " + success);

			}

		}.execute();
	}

	public static void parseAchievements() {

		if (NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ Making xml parser.");
		InputStream inputStream = null;
		try {

			// XML res folder
			Resources res = NoodleXBridge.mActivity.get().getResources();
			// getIdentifier returns 0 when the raw resource is missing. openRawResource then
			// throws, which is caught below and leaves the list empty.
			int resourceId = res.getIdentifier(xmlFileName, "raw", NoodleXBridge.mActivity.get()
					.getPackageName());

			inputStream = res.openRawResource(resourceId);

			// Start parsing
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, null);
			parser.nextTag();

			// Loop till all achievements are read
			parser.require(XmlPullParser.START_TAG, null, "resources");
			// readAchievement consumes each string element's end tag, so the first END_TAG this
			// loop sees closes the resources element.
			while (parser.next() != XmlPullParser.END_TAG) {
				// Starts each achievement group
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					// Base name...
					if (parser.getName().equals("string")) {
						Achievement currentAchievement = readAchievement(parser);

						// Add to collection
						if (currentAchievement != null) {
							achievements.add(currentAchievement);
						}
					} else {
						parser.next();
					}
				}
			}

		} catch (Exception e) {
			Log.e("NoodleX", "GPGS~ Something went wrong parsing: " + e.toString());

		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
			}
		}
	}

	// Parse the individual achievement string tags
	public static Achievement readAchievement(XmlPullParser parser) {

		if (NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ Reading an achievement.");

		// Reads one entry of the form <string name="first_win">X1</string>, giving
		// Achievement("first_win", "X1"). It returns null for the app_id and package_name entries
		// or on a parse error, and the caller skips nulls.
		try {
			// Gather names
			parser.require(XmlPullParser.START_TAG, null, "string");
			String tag = parser.getName();
			String achievementName = "";
			String achievementID = "";

			// The base name of achievement.xml names
			if (tag.equals("string")) {

				achievementName = parser.getAttributeValue(null, "name");

				if (parser.next() == XmlPullParser.TEXT) {
					achievementID = parser.getText();
					parser.nextTag();
				}
			}

			// Make achievement model
			if (!achievementName.equals("app_id")
					&& !achievementName.equals("package_name")) {

				if (NoodleXBridge.debug)
					Log.d("NoodleX", "GPGS~ New Achievement: " + achievementName + ", "
							+ achievementID);

				return new Achievement(achievementName, achievementID);
			} else {
				if (NoodleXBridge.debug)
					Log.d("NoodleX", "GPGS~ Achievement was app information...");

				return null;
			}

		} catch (Exception e) {
			Log.e("NoodleX", "GPGS~ Something went wrong reading achievement: " + e.toString());
			return null;
		}

	}

	// Get achievement ID based on a name
	public static String GetAchievementID(String achievementName) {

		// Null before init() builds the list. The first entry with a matching name wins. Unknown
		// names are logged and return null, and callers then skip the call.
		if (achievements == null) {
			return null;
		}

		if (NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ Getting ID for: " + achievementName);

		for (int i = 0; i < achievements.size(); ++i) {
			Achievement currentAchievement = achievements.get(i);

			if (currentAchievement.name.equals(achievementName)) {
				if (NoodleXBridge.debug)
					Log.d("NoodleX", "GPGS~ Found achievment!");
				return currentAchievement.id;
			}
		}

		Log.e("NoodleX", "GPGS~ Could not find achievement " + achievementName
				+ ". Number of achievements: " + achievements.size());

		return null;
	}

	// Handle the submission of scores to leaderboards
	public static void submitScore(String leaderboardID, int score) {
		if (NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ Submiting score: " + score + " to: " + leaderboardID);

		if (NoodleXGPGS.mGoogleApiClient != null
				&& NoodleXGPGS.mGoogleApiClient.isConnected() == true) {

			Games.Leaderboards.submitScore(NoodleXGPGS.mGoogleApiClient,
					leaderboardID, score);

		} else {
			// Client not connected - cannot submit score
			Log.d("NoodleX", "GPGS~ Cannot submit score, client not initialized.");
		}
	}

	// Go to leaderboards
	public static void requestLeaderboard(String leaderboardID) {

		if (NoodleXBridge.debug)
			Log.d("NoodleX", "GPGS~ Requesting Leaderboard: " + leaderboardID);

		// The ID is kept so onConnected can open this leaderboard after sign-in. Requires init()
		// first.
		if (mGoogleApiClient.isConnected() == false) {
			signInForLeaderboards = true;
			signInForleaderboardID = leaderboardID;
			handleSignInSignOut();
		} else {
			NoodleXBridge.mActivity.get().startActivityForResult(Games.Leaderboards
					.getLeaderboardIntent(mGoogleApiClient, leaderboardID),
					REQUEST_LEADERBOARD);
		}

	}
}
