/*
 * Maps an index into the activity_000_classes string array to the label the package manager
 * reports for that activity, giving "" when the index is out of range or no such activity is
 * declared.
 */
package com.rennono.RatSounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

final class ActivityNames {

    private ActivityNames() {
    }

    /** The label of the screen at that index of activity_000_classes, or "" when there is none. */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            // Array entries are class names relative to the package, so an entry "Foo" is looked
            // up as the package name plus ".Foo".
            ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
            return packageManager.getActivityInfo(name, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
