/*
 * Device-admin component the cover service must find active before locking the screen.
 */
package com.cyleLin.appFREE;

import android.app.admin.DeviceAdminReceiver;

public class MyAdminReceiver extends DeviceAdminReceiver {

}
