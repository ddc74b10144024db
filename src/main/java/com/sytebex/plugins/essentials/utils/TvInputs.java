/*
 * Bridges Android's TV input service to a Capacitor plugin. It lists the device's TV inputs,
 * launches one by id, and forwards input added, removed and state-changed callbacks to JavaScript
 * listeners. getInputs and launchInput take a PluginCall, do their work on the shared executor,
 * and finish the call with resolve or reject. Launching runs up to nine strategies in a fixed
 * order and stops at the first one that reports success. Monitoring keeps one callback in
 * inputCallback: startMonitoring sets it, stopMonitoring unregisters and clears it, and a second
 * start without a stop in between does nothing.
 */
package com.sytebex.plugins.essentials.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sytebex.plugins.essentials.EssentialsPlugin;
import com.sytebex.plugins.essentials.PluginLogger;

import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;

public class TvInputs {
	private static final String TAG = "CustomLog.EssentialsPlugin.TvInputs";
	
	private final EssentialsPlugin plugin;
	private final Context context;
	private final ExecutorService executor;
	/**
	 * Set before registration is attempted and cleared only by stopMonitoring, so it serves as the
	 * started flag for both monitoring methods.
	 */
	private TvInputManager.TvInputCallback inputCallback;
	
	public TvInputs(EssentialsPlugin plugin, ExecutorService executor) {
		this.plugin = plugin;
		// The context is captured once here, so the later null checks inside the executor tasks
		// only catch a plugin that returned null at construction.
		this.context = plugin.getContext();
		this.executor = executor;
	}
	
	/**
	 * Start monitoring TV input changes
	 */
	public void startMonitoring() {
		// Makes repeated calls harmless, so at most one callback is ever registered by this
		// object.
		if (inputCallback != null) {
			return; // Already started
		}
		
		TvInputManager manager = (TvInputManager) context.getSystemService(Context.TV_INPUT_SERVICE);
		// Without a TV input service, monitoring is not started and inputCallback stays null, so a
		// later call can try again.
		if (manager == null) {
			return;
		}
		
		inputCallback = new TvInputManager.TvInputCallback() {
			@Override
			public void onInputStateChanged(String inputId, int state) {
				// Added and removed events pass -1, which notifyChange treats as "no state" and
				// drops from the payload.
				notifyChange("stateChanged", inputId, state);
			}
			
			@Override
			public void onInputAdded(String inputId) {
				notifyChange("added", inputId, -1);
			}
			
			@Override
			public void onInputRemoved(String inputId) {
				notifyChange("removed", inputId, -1);
			}
		};
		
		try {
			// Posting callbacks to the main looper means notifyChange, and with it
			// notifyListeners, runs on the main thread.
			manager.registerCallback(inputCallback, new Handler(Looper.getMainLooper()));
			PluginLogger.d(TAG, "Started monitoring TV input changes");
		} catch (Exception e) {
			PluginLogger.e(TAG, "Failed to register TV input callback", e);
		}
	}
	
	/**
	 * Stop monitoring TV input changes
	 */
	public void stopMonitoring() {
		if (inputCallback == null) {
			return;
		}
		
		// The manager is looked up again instead of being stored from startMonitoring.
		TvInputManager manager = (TvInputManager) context.getSystemService(Context.TV_INPUT_SERVICE);
		if (manager != null) {
			try {
				manager.unregisterCallback(inputCallback);
			} catch (Exception e) {
				PluginLogger.e(TAG, "Failed to unregister TV input callback", e);
			}
		}
		
		// Cleared even if unregistering threw, so a later startMonitoring registers a fresh
		// callback.
		inputCallback = null;
		PluginLogger.d(TAG, "Stopped monitoring TV input changes");
	}
	
	/**
	 * Notify listeners of input changes
	 */
	private void notifyChange(String eventType, String inputId, int state) {
		JSObject data = new JSObject();
		data.put("eventType", eventType);
		data.put("inputId", inputId);
		// For example, onInputAdded("x") sends {eventType:"added", inputId:"x"}, while a state
		// change also carries the integer state.
		if (state != -1) {
			data.put("state", state);
		}
		// Passing false means Capacitor does not retain the event for listeners that are added
		// later.
		plugin.notifyListeners("tvInputStateChange", data, false);
	}
	
	/**
	 * Get available TV inputs
	 */
	public void getInputs(PluginCall call) {
		PluginLogger.d(TAG + ".getInputs", "getInputs called");
		
		// Everything below reports through the call, so each path must end in resolve or reject.
		executor.execute(() -> {
			try {
				if (context == null) {
					call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.TV_INPUTS.context_is_null");
					return;
				}
				
				PackageManager pm = context.getPackageManager();
				// Both feature flags are only logged and never change the result.
				boolean hasLiveTv = pm.hasSystemFeature(PackageManager.FEATURE_LIVE_TV);
				boolean hasLeanback = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
				PluginLogger.d(TAG + ".getInputs", "Diagnostics - has FEATURE_LIVE_TV: " + hasLiveTv);
				PluginLogger.d(TAG + ".getInputs", "Diagnostics - has FEATURE_LEANBACK: " + hasLeanback);
				
				TvInputManager tvInputManager = (TvInputManager) context.getSystemService(Context.TV_INPUT_SERVICE);
				if (tvInputManager == null) {
					PluginLogger.e(TAG + ".getInputs", "TvInputManager is null, not a TV device?");
					call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.TV_INPUTS.manager_not_available");
					return;
				}
				
				List<TvInputInfo> inputs = tvInputManager.getTvInputList();
				// A null list is treated as empty, so the call still resolves, with an empty
				// inputs array.
				PluginLogger.d(TAG + ".getInputs", "Raw system inputs found: " + (inputs != null ? inputs.size() : 0));
				
				JSONArray inputsArray = new JSONArray();
				if (inputs != null) {
					for (TvInputInfo input : inputs) {
						PluginLogger.d(TAG + ".getInputs", "Processing input: " + input.getId() + " type: " + input.getType());
						// Inputs of TYPE_TUNER are left out, and every other type is formatted and
						// added in system order.
						if (input.getType() != TvInputInfo.TYPE_TUNER) {  // Skip tuner inputs
							inputsArray.put(formatInput(input, tvInputManager));
						}
					}
				}
				
				JSObject result = new JSObject();
				result.put("inputs", inputsArray);
				call.resolve(result);
			} catch (Exception e) {
				PluginLogger.e(TAG + ".getInputs", "Error retrieving TV inputs", e);
				// Any exception thrown while listing or formatting ends here, with the exception
				// attached to the rejection.
				call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.TV_INPUTS.failed_to_get_inputs", e);
			}
		});
	}
	
	/**
	 * Launch a TV input
	 */
	public void launchInput(PluginCall call) {
		PluginLogger.d(TAG + ".launchInput", "launchInput called");
		
		String inputId = call.getString("id");
		// Validated on the caller thread, so a missing or empty id is rejected at once without
		// queuing work.
		if (inputId == null || inputId.isEmpty()) {
			call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.TV_INPUTS.input_id_required");
			return;
		}
		
		executor.execute(() -> {
			try {
				if (context == null) {
					call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.TV_INPUTS.context_is_null");
					return;
				}
				
				// Collects one line per attempted step and is written as a single debug entry
				// after the chain ends, whether it succeeded or not.
				StringBuilder log = new StringBuilder();
				log.append("Launch attempts for input: ").append(inputId).append("\n");
				
				// Try each method in order
				boolean success = false;
				
				// Steps 1 to 3 send the same passthrough view intent and differ only in their
				// flags or category.
				log.append("1. Trying passthrough:// with ACTION_VIEW... ");
				success = tryPassthroughStandard(inputId, log);
				
				if (!success) {
					log.append("2. Trying passthrough:// with single task flag... ");
					success = tryPassthroughSingleTask(inputId, log);
				}
				
				if (!success) {
					log.append("3. Trying passthrough:// with LEANBACK_LAUNCHER... ");
					success = tryPassthroughLeanback(inputId, log);
				}
				
				if (!success) {
					log.append("4. Trying TvContract content URI... ");
					success = tryTvContractUri(inputId, log);
				}
				
				if (!success) {
					log.append("5. Trying Live TV with passthrough data... ");
					success = tryLiveTvWithPassthrough(inputId, log);
				}
				
				if (!success) {
					log.append("6. Trying explicit TV activity... ");
					success = tryExplicitTvActivity(inputId, log);
				}
				
				if (!success) {
					log.append("7. Trying input's own package... ");
					success = tryInputPackageLaunch(inputId, log);
				}
				
				if (!success) {
					log.append("8. Trying tune broadcast... ");
					success = tryTuneBroadcast(inputId, log);
				}
				
				if (!success) {
					// Step 8 never returns true, so this step runs whenever steps 1 to 7 have all
					// failed.
					log.append("9. Trying Live TV launch with delayed tune... ");
					success = tryLiveTvWithDelayedTune(inputId, log);
				}
				
				PluginLogger.d(TAG + ".launchInput", log.toString());
				
				// Success means an activity start returned without throwing, not that the input is
				// actually shown; for step 9 the switch happens later.
				if (success) {
					JSObject result = new JSObject();
					result.put("success", true);
					result.put("inputId", inputId);
					call.resolve(result);
				} else {
					PluginLogger.e(TAG + ".launchInput", "All launch strategies failed for input: " + inputId);
					call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.TV_INPUTS.all_launch_methods_failed");
				}
			} catch (Exception e) {
				PluginLogger.e(TAG + ".launchInput", "Critical error during input launch: " + inputId, e);
				call.reject("SHARED.ERROR_MAPPINGS.ESSENTIALS_PLUGIN.TV_INPUTS.failed_to_launch_input", e);
			}
		});
	}
	
	/**
	 * Method 1: Standard passthrough with ACTION_VIEW
	 */
	private boolean tryPassthroughStandard(String inputId, StringBuilder log) {
		try {
			// The id is appended without encoding, unlike the content URIs in step 4, which pass
			// it through Uri.encode.
			Uri uri = Uri.parse("passthrough://" + inputId);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// Starting an activity from a non-Activity context requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// Resolving first means a missing handler is logged as "no handler" instead of
			// surfacing as an ActivityNotFoundException.
			if (canLaunchIntent(intent)) {
				context.startActivity(intent);
				log.append("SUCCESS\n");
				return true;
			}
			log.append("FAILED (no handler)\n");
		} catch (Exception e) {
			log.append("FAILED (").append(e.getMessage()).append(")\n");
		}
		return false;
	}
	
	/**
	 * Method 2: Passthrough with new task and single top flags
	 */
	private boolean tryPassthroughSingleTask(String inputId, StringBuilder log) {
		try {
			Uri uri = Uri.parse("passthrough://" + inputId);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// Single-top lets an existing instance at the top of its task receive the intent
			// instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
			               Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			if (canLaunchIntent(intent)) {
				context.startActivity(intent);
				log.append("SUCCESS\n");
				return true;
			}
			log.append("FAILED (no handler)\n");
		} catch (Exception e) {
			log.append("FAILED (").append(e.getMessage()).append(")\n");
		}
		return false;
	}
	
	/**
	 * Method 3: With LEANBACK_LAUNCHER category
	 */
	private boolean tryPassthroughLeanback(String inputId, StringBuilder log) {
		try {
			Uri uri = Uri.parse("passthrough://" + inputId);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// With this category, only activities that also declare the leanback launcher category
			// can match.
			intent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			if (canLaunchIntent(intent)) {
				context.startActivity(intent);
				log.append("SUCCESS\n");
				return true;
			}
			log.append("FAILED (no handler)\n");
		} catch (Exception e) {
			log.append("FAILED (").append(e.getMessage()).append(")\n");
		}
		return false;
	}
	
	/**
	 * Method 4: TvContract content URI
	 */
	private boolean tryTvContractUri(String inputId, StringBuilder log) {
		try {
			// The two forms are tried in order, and the first one with a resolvable handler is
			// started.
			String[] uriFormats = {
				"content://android.media.tv/passthrough/" + Uri.encode(inputId),
				"content://android.media.tv/input/" + Uri.encode(inputId)
			};
			
			for (String uriString : uriFormats) {
				try {
					Uri uri = Uri.parse(uriString);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
					if (canLaunchIntent(intent)) {
						context.startActivity(intent);
						log.append("SUCCESS (").append(uriString).append(")\n");
						return true;
					}
				} catch (Exception e) {
					// Try next format
				}
			}
			// Reached only when neither form resolved or both threw, because per-form errors are
			// swallowed by the inner catch.
			log.append("FAILED (no handler for any format)\n");
		} catch (Exception e) {
			log.append("FAILED (").append(e.getMessage()).append(")\n");
		}
		return false;
	}
	
	/**
	 * Method 5: Launch Live TV app with passthrough data
	 */
	private boolean tryLiveTvWithPassthrough(String inputId, StringBuilder log) {
		try {
			String[] tvPackages = {
				"com.google.android.tv",
				"com.android.tv"
			};
			
			for (String tvPackage : tvPackages) {
				try {
					PackageManager pm = context.getPackageManager();
					// A null result, when the package is missing or has no leanback launcher
					// entry, moves on to the next package.
					Intent intent = pm.getLeanbackLaunchIntentForPackage(tvPackage);
					
					if (intent != null) {
						// Add the passthrough URI to switch to the specific input
						intent.setData(Uri.parse("passthrough://" + inputId));
						intent.setAction(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
						               Intent.FLAG_ACTIVITY_CLEAR_TOP);
						
						// Both extra keys carry the same id, for receivers that read either name.
						intent.putExtra("android.media.tv.extra.INPUT_ID", inputId);
						intent.putExtra("input_id", inputId);
						
						// Unlike the other steps, there is no resolve check here; if the start
						// throws, the inner catch tries the next package.
						context.startActivity(intent);
						log.append("SUCCESS (").append(tvPackage).append(")\n");
						return true;
					}
				} catch (Exception e) {
					// Try next package
				}
			}
			log.append("FAILED (no TV app found)\n");
		} catch (Exception e) {
			log.append("FAILED (").append(e.getMessage()).append(")\n");
		}
		return false;
	}
	
	/**
	 * Method 6: Explicit component name for known TV activities
	 */
	private boolean tryExplicitTvActivity(String inputId, StringBuilder log) {
		try {
			// Known TV activity class names
			String[][] tvActivities = {
				{"com.google.android.tv", "com.google.android.tv.TvActivity"},
				{"com.google.android.tv", "com.google.android.tv.MainActivity"},
				{"com.android.tv", "com.android.tv.TvActivity"},
				{"com.android.tv", "com.android.tv.MainActivity"}
			};
			
			// Each pair is a package and then a class; an explicit class resolves only if that
			// exact activity exists.
			for (String[] componentInfo : tvActivities) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName(componentInfo[0], componentInfo[1]);
					intent.setData(Uri.parse("passthrough://" + inputId));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("android.media.tv.extra.INPUT_ID", inputId);
					
					if (canLaunchIntent(intent)) {
						context.startActivity(intent);
						log.append("SUCCESS (").append(componentInfo[1]).append(")\n");
						return true;
					}
				} catch (Exception e) {
					// Try next component
				}
			}
			log.append("FAILED (no component found)\n");
		} catch (Exception e) {
			log.append("FAILED (").append(e.getMessage()).append(")\n");
		}
		return false;
	}
	
	/**
	 * Method 7: Launch the input's own service package
	 */
	private boolean tryInputPackageLaunch(String inputId, StringBuilder log) {
		try {
			TvInputManager tvInputManager = (TvInputManager) context.getSystemService(Context.TV_INPUT_SERVICE);
			if (tvInputManager == null) {
				log.append("FAILED (no manager)\n");
				return false;
			}
			
			// Find the input to get its service package
			TvInputInfo targetInput = null;
			// Linear search by id; the first input whose id matches is used.
			List<TvInputInfo> inputs = tvInputManager.getTvInputList();
			if (inputs != null) {
				for (TvInputInfo input : inputs) {
					if (input.getId().equals(inputId)) {
						targetInput = input;
						break;
					}
				}
			}
			
			if (targetInput != null) {
				// Any exception from here on, including from the service info lookup, ends in the
				// outer catch and is logged as FAILED with its message.
				String servicePackage = targetInput.getServiceInfo().packageName;
				
				// Try to launch the service package
				PackageManager pm = context.getPackageManager();
				// This uses the package's ordinary launcher intent, not the leanback one used in
				// steps 5 and 9.
				Intent launchIntent = pm.getLaunchIntentForPackage(servicePackage);
				
				if (launchIntent != null) {
					// Add passthrough data to the launch intent
					launchIntent.setData(Uri.parse("passthrough://" + inputId));
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					launchIntent.putExtra("android.media.tv.extra.INPUT_ID", inputId);
					
					context.startActivity(launchIntent);
					log.append("SUCCESS (package: ").append(servicePackage).append(")\n");
					return true;
				} else {
					log.append("FAILED (no launch intent for ").append(servicePackage).append(")\n");
				}
			} else {
				log.append("FAILED (input not found)\n");
			}
		} catch (Exception e) {
			log.append("FAILED (").append(e.getMessage()).append(")\n");
		}
		return false;
	}
	
	/**
	 * Method 8: Try different broadcast actions
	 */
	private boolean tryTuneBroadcast(String inputId, StringBuilder log) {
		try {
			String[] actions = {
				"android.media.tv.action.VIEW",
				"android.media.tv.action.TUNE",
				"com.google.android.tv.action.TUNE"
			};
			
			for (String action : actions) {
				// One implicit broadcast is sent for each of the three actions, with the same data
				// and extra each time; no receiver is checked.
				Intent intent = new Intent(action);
				intent.setData(Uri.parse("passthrough://" + inputId));
				intent.putExtra("android.media.tv.extra.INPUT_ID", inputId);
				context.sendBroadcast(intent);
			}
			log.append("BROADCASTS SENT (cannot verify)\n");
			return false;  // Delivery cannot be confirmed, so later methods still run
		} catch (Exception e) {
			log.append("FAILED (").append(e.getMessage()).append(")\n");
		}
		return false;
	}
	
	/**
	 * Method 9: Launch Live TV app first, then send tune command after delay
	 */
	private boolean tryLiveTvWithDelayedTune(String inputId, StringBuilder log) {
		try {
			String[] tvPackages = {
				"com.google.android.tv",
				"com.android.tv"
			};
			// The delayed tune is a passthrough view request, so without a handler for it the
			// input cannot switch and this method fails.
			Intent tuneIntent = new Intent(Intent.ACTION_VIEW);
			tuneIntent.setData(Uri.parse("passthrough://" + inputId));
			tuneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			tuneIntent.putExtra("android.media.tv.extra.INPUT_ID", inputId);
			if (!canLaunchIntent(tuneIntent)) {
				log.append("FAILED (no handler for the tune)\n");
				return false;
			}
			
			for (String tvPackage : tvPackages) {
				// The first package that has a leanback launch intent is opened, and the tune is
				// scheduled after it.
				Intent intent = context.getPackageManager().getLeanbackLaunchIntentForPackage(tvPackage);
				if (intent != null) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					
					// Send tune command after 1 second delay
					new Handler(Looper.getMainLooper()).postDelayed(() -> {
						try {
							// Runs on the main thread 1000 ms after this method has already
							// returned true, so a failure here is only logged and cannot change
							// the resolved call.
							context.startActivity(tuneIntent);
						} catch (Exception e) {
							PluginLogger.w(TAG, "Delayed tune failed: " + e.getMessage());
						}
					}, 1000);
					
					log.append("SUCCESS (").append(tvPackage).append(" + delayed tune)\n");
					return true;
				}
			}
			log.append("FAILED (no TV app found)\n");
		} catch (Exception e) {
			log.append("FAILED (").append(e.getMessage()).append(")\n");
		}
		return false;
	}
	
	/**
	 * Check if an intent can be launched
	 */
	private boolean canLaunchIntent(Intent intent) {
		try {
			// Null means no activity matches; any exception during resolution is also treated as
			// not launchable.
			return intent.resolveActivity(context.getPackageManager()) != null;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Format TV input info into JSON
	 */
	private JSObject formatInput(TvInputInfo input, TvInputManager tvInputManager) {
		JSObject obj = new JSObject();
		obj.put("id", input.getId());
		
		CharSequence label = input.loadLabel(context);
		// A null label falls back to "Unknown".
		obj.put("label", label != null ? label.toString() : "Unknown");
		obj.put("type", input.getType());
		
		// Get input state - use state constants where:
		// INPUT_STATE_CONNECTED = 0
		// INPUT_STATE_CONNECTED_STANDBY = 1
		// INPUT_STATE_DISCONNECTED = 2
		int inputState;
		try {
			// If the state query throws, the input is reported as disconnected, so isConnected
			// becomes false.
			inputState = tvInputManager.getInputState(input.getId());
		} catch (Exception e) {
			PluginLogger.w(TAG, "Could not get input state for: " + input.getId());
			inputState = TvInputManager.INPUT_STATE_DISCONNECTED;
		}
		
		obj.put("state", inputState);
		// Only the connected state counts; standby and disconnected both give false.
		obj.put("isConnected", inputState == TvInputManager.INPUT_STATE_CONNECTED);
		
		// Add parent input ID if this is a child input
		obj.put("parentId", input.getParentId());
		
		// When there is no service info, packageName is simply left out of the object.
		if (input.getServiceInfo() != null) {
			obj.put("packageName", input.getServiceInfo().packageName);
		}
		
		return obj;
	}
}
