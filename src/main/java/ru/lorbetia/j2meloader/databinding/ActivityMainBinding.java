/*
 * Binds the main activity layout, whose root is a LinearLayout holding a FrameLayout with ID
 * container. inflate builds activity_main and hands its root to bind. bind checks the single
 * required child and throws if it is missing.
 */
package ru.lorbetia.j2meloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorbetia.j2meloader.R;

public final class ActivityMainBinding implements ViewBinding {

    @NonNull
    public final FrameLayout container;
    @NonNull
    private final LinearLayout rootView;

    /**
     * Not looked up by ID: bind passes the root itself, so drawerLayout and getRoot return the
     * same LinearLayout.
     */
    @NonNull
    public final LinearLayout drawerLayout;

    private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout container,
                                @NonNull LinearLayout drawerLayout) {
        this.rootView = rootView;
        this.container = container;
        this.drawerLayout = drawerLayout;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    @CheckResult
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    @CheckResult
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater gets parent for layout params but does not attach the view. Attachment
        // happens below, and when attachToParent is true, parent must be non-null.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id = R.id.container;
        FrameLayout container = ViewBindings.findChildViewById(rootView, id);
        if (container == null) {
            // Only one view is required, so no labeled block is needed. The message carries the
            // resource name of container.
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }

        // The root is passed twice, once as the root and once as drawerLayout. A root that is not
        // a LinearLayout throws ClassCastException here.
        return new ActivityMainBinding((LinearLayout) rootView, container,
                (LinearLayout) rootView);
    }
}
