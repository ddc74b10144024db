package com.sytebex.plugins.webview_browser;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView, sized and focused as a device's WebView is, by the View code the device's
 * WebView hands these calls on to: Robolectric's WebView provider drops them, so no WebView there
 * would get a size or take focus.
 */
@Implements(WebView.class)
public class DeviceShadowWebView extends ShadowWebView {
    @RealObject
    private WebView webView;

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // View's own code measures from the specs, bypassing WebView's override that goes to the
        // provider.
        Shadow.directlyOn((View) webView, View.class, "onMeasure", from(int.class, widthMeasureSpec), from(int.class, heightMeasureSpec));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // Returns View's answer on whether the frame changed.
        return Shadow.directlyOn((View) webView, View.class, "setFrame",
                from(int.class, left), from(int.class, top), from(int.class, right), from(int.class, bottom));
    }

    @Implementation
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Goes through ViewGroup, so the WebView and its children can take focus.
        return Shadow.directlyOn((ViewGroup) webView, ViewGroup.class, "requestFocus", from(int.class, direction), from(Rect.class, previouslyFocusedRect));
    }
}
