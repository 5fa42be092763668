/*
 * Wraps a Context to resolve color resource ids into color ints across Android versions.
 */
package com.calnelix.utils;

import android.content.Context;
import android.os.Build;

public class Resource {
    Context ctx;
    public Resource(Context ctx) {
        this.ctx = ctx;
    }
    public int getColor(int id) {
        int color;
        // API 23 added the theme-aware overload; older releases fall back to the theme-less one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            color = ctx.getResources().getColor(id, ctx.getTheme());
        else
            color = ctx.getResources().getColor(id);
        return color;
    }

}
