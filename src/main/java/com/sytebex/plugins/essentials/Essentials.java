/*
 * Stores a Context and an Activity passed in at construction in final fields and defines no
 * methods that use them.
 */
package com.sytebex.plugins.essentials;

import android.app.Activity;
import android.content.Context;

public class Essentials {
    /// ------------------------------------------------------------------------------------------
    ///  MARK: - Constants
    /// ------------------------------------------------------------------------------------------
    private final static String TAG = "Log.Essentials";

    /// ------------------------------------------------------------------------------------------
    ///  MARK: - Private Properties
    /// ------------------------------------------------------------------------------------------
    private final Context context;
    /**
     * Both references stay fixed for the object's lifetime, since final fields cannot be
     * reassigned after the constructor.
     */
    private final Activity activity;

    /// ------------------------------------------------------------------------------------------
    ///  MARK: - Constructor
    /// ------------------------------------------------------------------------------------------
    public Essentials(Context context, Activity activity) {
        // Neither argument is checked, so a null passed in is stored as is.
        this.context = context;
        this.activity = activity;
    }

}
