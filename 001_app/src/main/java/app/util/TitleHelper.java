/*
 * Sets a title bar's text, a shared generated view ID and a fixed tinted icon with its
 * accessibility description.
 */
package app.util;

import android.content.Context;

import com.valmeno.support.utils.ColorUtils2;
import com.valmeno.support.widget.TitleBar;

import icons.IconLoader;

import app.resources.DrawableIds;
import app.resources.ResourceIds;

/**
 * 标题栏工具。
 */
public abstract class TitleHelper {

    /** 标题栏使用的固定 ID */
    public static final int viewId = ColorUtils2.generateViewId();

    /** 按资源 ID 设置标题 */
    public static void setTitleFromRes(TitleBar titleBar, int titleResId) {
        if (titleBar == null) return;
        // The string resource is resolved through the bar's own context, then passed to
        // applyTitle.
        applyTitle(titleBar, titleBar.getContext().getString(titleResId));
    }

    /** 直接传入标题字符串，同时设置 ID 和图标 */
    public static void applyTitle(TitleBar titleBar, String title) {
        if (titleBar == null) return;
        // Every bar configured here gets the same viewId, which is generated once when the class
        // loads.
        titleBar.setId(viewId);
        titleBar.setTitle(title);
        Context ctx = titleBar.getContext();
        titleBar.setIcon(IconLoader.load(ctx, DrawableIds.title_bar_icon, ResourceIds.title_bar_icon_tint),
                ctx.getString(ResourceIds.title_bar_icon_description));
    }
}
