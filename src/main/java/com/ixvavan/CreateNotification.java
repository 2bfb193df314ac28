/*
 * Declares an empty activity with nothing beyond the platform Activity.
 */
package com.ixvavan;

import android.app.Activity;

public class CreateNotification extends Activity {

}
