/*
 * Chooses the icon Drawable shown for a share target described by a ResolveInfo. Two in-app
 * package names map straight to bundled drawables. Any other target first tries the resolve
 * package's own icon, then the icon resource reported by the ResolveInfo, both loaded through
 * getIcon at the configured density, and finally falls back to ResolveInfo.loadIcon. getIcon turns
 * a missing resource into null so the caller can move on to the next source.
 */
package com.vellevo.recarga.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.vellevo.recarga.R;

public class IconLoader {
    private Context context;
    private PackageManager mPm;
    /**
     * Screen density passed to getDrawableForDensity on API 15 and up; ignored on older releases.
     */
    private int mIconDpi;

    public IconLoader(Context context, PackageManager packageManager, int iconDpi) {
        this.context = context;
        mPm = packageManager;
        mIconDpi = iconDpi;
    }

    @SuppressWarnings("deprecation")
    @TargetApi(5)
    public Drawable loadIconForResolveInfo(ResolveInfo resolveInfo) {
        Drawable dr = null;
        if ("com.vellevo.recarga.facebook".equals(resolveInfo.activityInfo.packageName)) {
            dr = context.getResources().getDrawable(R.drawable.ic_share_facebook);
        } else if ("com.vellevo.recarga.copytoclipboard".equals(resolveInfo.activityInfo.packageName)) {
            dr = context.getResources().getDrawable(R.drawable.ic_share_copy);
        } else {
            try {
                // Needs both a resolve package and a nonzero icon id, since an id of 0 means no
                // resource was declared.
                if (resolveInfo.resolvePackageName != null && resolveInfo.icon != 0) {
                    dr = getIcon(mPm.getResourcesForApplication(
                            resolveInfo.resolvePackageName), resolveInfo.icon);
                    if (dr != null) {
                        return dr;
                    }
                }
                // Second source, read from the ResolveInfo but loaded from the activity's package
                // resources rather than the resolve package.
                final int iconResourceId = resolveInfo.getIconResource();
                if (iconResourceId != 0) {
                    dr = getIcon(mPm.getResourcesForApplication(
                            resolveInfo.activityInfo.packageName),
                            iconResourceId);
                    if (dr != null) {
                        return dr;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {}
            dr = resolveInfo.loadIcon(mPm);
        }
        return dr;
    }

    @TargetApi(15)
    Drawable getIcon(Resources resources, int iconId) {
        Drawable icon = null;
        try {
            // Below API 15 the density is dropped and the default density variant is loaded; a
            // missing id yields null rather than an exception.
            icon = Build.VERSION.SDK_INT >= 15 ?
                    resources.getDrawableForDensity(iconId, mIconDpi) :
                    resources.getDrawable(iconId);
        } catch (Resources.NotFoundException e) {}
        return icon;
    }
}
