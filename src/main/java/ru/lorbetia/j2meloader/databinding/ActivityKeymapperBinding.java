/*
 * Holds typed references to the views of the key-mapper screen: a FrameLayout root containing a
 * layer, a popup ConstraintLayout with a message text, a title and twenty-four virtual key
 * buttons. Callers get an instance from inflate, which builds the activity_keymapper layout and
 * passes its root to bind, or they call bind directly on a tree that is already inflated. bind
 * looks up every child by resource ID in a fixed order and builds the instance only when all of
 * them are found. If any is missing, it throws and names the first missing ID. Once built, the
 * references are final and do not change.
 */
package ru.lorbetia.j2meloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.lorbetia.j2meloader.R;

/**
 * Through ViewBinding, code that only knows the interface can still reach the layout root via
 * getRoot. Every other view is a public final field, set once by the private constructor.
 */
public final class ActivityKeymapperBinding implements ViewBinding {

    @NonNull
    public final FrameLayout keyMapperLayer;
    @NonNull
    public final ConstraintLayout keyMapperPopup;
    @NonNull
    public final TextView keyMapperPopupMsg;
    @NonNull
    public final TextView title;
    @NonNull
    public final Button virtualKey0;
    @NonNull
    public final Button virtualKey1;
    @NonNull
    public final Button virtualKey2;
    @NonNull
    public final Button virtualKey3;
    @NonNull
    public final Button virtualKey4;
    @NonNull
    public final Button virtualKey5;
    @NonNull
    public final Button virtualKey6;
    @NonNull
    public final Button virtualKey7;
    @NonNull
    public final Button virtualKey8;
    @NonNull
    public final Button virtualKey9;
    @NonNull
    public final Button virtualKeyA;
    @NonNull
    public final Button virtualKeyB;
    @NonNull
    public final Button virtualKeyC;
    @NonNull
    public final Button virtualKeyD;
    @NonNull
    public final Button virtualKeyDown;
    @NonNull
    public final Button virtualKeyF;
    @NonNull
    public final Button virtualKeyLeft;
    @NonNull
    public final Button virtualKeyLeftSoft;
    @NonNull
    public final Button virtualKeyMenu;
    @NonNull
    public final Button virtualKeyPound;
    @NonNull
    public final Button virtualKeyRight;
    @NonNull
    public final Button virtualKeyRightSoft;
    @NonNull
    public final Button virtualKeyStar;
    @NonNull
    public final Button virtualKeyUp;
    /**
     * Kept private and exposed only through getRoot. It is the same object bind received, cast to
     * FrameLayout.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Private, so instances come only from bind, which has already checked that every argument is
     * non-null. The constructor only stores references and does no lookups.
     */
    private ActivityKeymapperBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout keyMapperLayer,
                                     @NonNull ConstraintLayout keyMapperPopup, @NonNull TextView keyMapperPopupMsg,
                                     @NonNull TextView title, @NonNull Button virtualKey0,
                                     @NonNull Button virtualKey1, @NonNull Button virtualKey2,
                                     @NonNull Button virtualKey3, @NonNull Button virtualKey4,
                                     @NonNull Button virtualKey5, @NonNull Button virtualKey6,
                                     @NonNull Button virtualKey7, @NonNull Button virtualKey8,
                                     @NonNull Button virtualKey9, @NonNull Button virtualKeyA,
                                     @NonNull Button virtualKeyB, @NonNull Button virtualKeyC,
                                     @NonNull Button virtualKeyD, @NonNull Button virtualKeyDown,
                                     @NonNull Button virtualKeyF, @NonNull Button virtualKeyLeft,
                                     @NonNull Button virtualKeyLeftSoft, @NonNull Button virtualKeyMenu,
                                     @NonNull Button virtualKeyPound, @NonNull Button virtualKeyRight,
                                     @NonNull Button virtualKeyRightSoft, @NonNull Button virtualKeyStar,
                                     @NonNull Button virtualKeyUp) {
        this.rootView = rootView;
        this.keyMapperLayer = keyMapperLayer;
        this.keyMapperPopup = keyMapperPopup;
        this.keyMapperPopupMsg = keyMapperPopupMsg;
        this.title = title;
        this.virtualKey0 = virtualKey0;
        this.virtualKey1 = virtualKey1;
        this.virtualKey2 = virtualKey2;
        this.virtualKey3 = virtualKey3;
        this.virtualKey4 = virtualKey4;
        this.virtualKey5 = virtualKey5;
        this.virtualKey6 = virtualKey6;
        this.virtualKey7 = virtualKey7;
        this.virtualKey8 = virtualKey8;
        this.virtualKey9 = virtualKey9;
        this.virtualKeyA = virtualKeyA;
        this.virtualKeyB = virtualKeyB;
        this.virtualKeyC = virtualKeyC;
        this.virtualKeyD = virtualKeyD;
        this.virtualKeyDown = virtualKeyDown;
        this.virtualKeyF = virtualKeyF;
        this.virtualKeyLeft = virtualKeyLeft;
        this.virtualKeyLeftSoft = virtualKeyLeftSoft;
        this.virtualKeyMenu = virtualKeyMenu;
        this.virtualKeyPound = virtualKeyPound;
        this.virtualKeyRight = virtualKeyRight;
        this.virtualKeyRightSoft = virtualKeyRightSoft;
        this.virtualKeyStar = virtualKeyStar;
        this.virtualKeyUp = virtualKeyUp;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        // Returns the same object that bind received as rootView.
        return rootView;
    }

    @NonNull
    @CheckResult
    public static ActivityKeymapperBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attachment, so the returned root is detached and has no
        // layout params taken from a parent.
        return inflate(inflater, null, false);
    }

    @NonNull
    @CheckResult
    public static ActivityKeymapperBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent while attachToParent is false lets the inflater build layout params from
        // the parent without adding the view. Adding happens explicitly below, so bind always
        // receives the layout's own root and never the parent, which an attaching inflate would
        // return instead.
        View root = inflater.inflate(R.layout.activity_keymapper, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it
        // directly.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind throws if the inflated layout lacks any required ID, so this method either returns
        // a complete binding or fails.
        return bind(root);
    }

    @NonNull
    public static ActivityKeymapperBinding bind(@NonNull View rootView) {
        // id is declared outside the labeled block so that after a break it still holds the ID
        // whose lookup failed.
        int id;
        // Each lookup assigns id first and breaks out on null, so the first missing view in this
        // order is the one reported. For example, if keyMapperPopup is absent, id equals
        // R.id.keyMapperPopup at the break, and none of the later lookups run.
        missingId:
        {
            id = R.id.keyMapperLayer;
            // Searches the views below rootView for this ID. A null result means the layout has no
            // such view.
            FrameLayout keyMapperLayer = ViewBindings.findChildViewById(rootView, id);
            if (keyMapperLayer == null) {
                break missingId;
            }

            // keyMapperPopup and keyMapperPopupMsg are each searched from rootView, not from one
            // another. So bind succeeds whether or not the message view is nested inside the
            // popup.
            id = R.id.keyMapperPopup;
            ConstraintLayout keyMapperPopup = ViewBindings.findChildViewById(rootView, id);
            if (keyMapperPopup == null) {
                break missingId;
            }

            id = R.id.keyMapperPopupMsg;
            TextView keyMapperPopupMsg = ViewBindings.findChildViewById(rootView, id);
            if (keyMapperPopupMsg == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // From here on, every virtual key button is required. A layout that lacks any one of
            // them makes bind throw rather than return a partial binding.
            id = R.id.virtual_key_0;
            Button virtualKey0 = ViewBindings.findChildViewById(rootView, id);
            if (virtualKey0 == null) {
                break missingId;
            }

            id = R.id.virtual_key_1;
            Button virtualKey1 = ViewBindings.findChildViewById(rootView, id);
            if (virtualKey1 == null) {
                break missingId;
            }

            id = R.id.virtual_key_2;
            Button virtualKey2 = ViewBindings.findChildViewById(rootView, id);
            if (virtualKey2 == null) {
                break missingId;
            }

            id = R.id.virtual_key_3;
            Button virtualKey3 = ViewBindings.findChildViewById(rootView, id);
            if (virtualKey3 == null) {
                break missingId;
            }

            id = R.id.virtual_key_4;
            Button virtualKey4 = ViewBindings.findChildViewById(rootView, id);
            if (virtualKey4 == null) {
                break missingId;
            }

            id = R.id.virtual_key_5;
            Button virtualKey5 = ViewBindings.findChildViewById(rootView, id);
            if (virtualKey5 == null) {
                break missingId;
            }

            id = R.id.virtual_key_6;
            Button virtualKey6 = ViewBindings.findChildViewById(rootView, id);
            if (virtualKey6 == null) {
                break missingId;
            }

            id = R.id.virtual_key_7;
            Button virtualKey7 = ViewBindings.findChildViewById(rootView, id);
            if (virtualKey7 == null) {
                break missingId;
            }

            id = R.id.virtual_key_8;
            Button virtualKey8 = ViewBindings.findChildViewById(rootView, id);
            if (virtualKey8 == null) {
                break missingId;
            }

            id = R.id.virtual_key_9;
            Button virtualKey9 = ViewBindings.findChildViewById(rootView, id);
            if (virtualKey9 == null) {
                break missingId;
            }

            id = R.id.virtual_key_a;
            Button virtualKeyA = ViewBindings.findChildViewById(rootView, id);
            if (virtualKeyA == null) {
                break missingId;
            }

            id = R.id.virtual_key_b;
            Button virtualKeyB = ViewBindings.findChildViewById(rootView, id);
            if (virtualKeyB == null) {
                break missingId;
            }

            id = R.id.virtual_key_c;
            Button virtualKeyC = ViewBindings.findChildViewById(rootView, id);
            if (virtualKeyC == null) {
                break missingId;
            }

            id = R.id.virtual_key_d;
            Button virtualKeyD = ViewBindings.findChildViewById(rootView, id);
            if (virtualKeyD == null) {
                break missingId;
            }

            id = R.id.virtual_key_down;
            Button virtualKeyDown = ViewBindings.findChildViewById(rootView, id);
            if (virtualKeyDown == null) {
                break missingId;
            }

            id = R.id.virtual_key_f;
            Button virtualKeyF = ViewBindings.findChildViewById(rootView, id);
            if (virtualKeyF == null) {
                break missingId;
            }

            id = R.id.virtual_key_left;
            Button virtualKeyLeft = ViewBindings.findChildViewById(rootView, id);
            if (virtualKeyLeft == null) {
                break missingId;
            }

            id = R.id.virtual_key_left_soft;
            Button virtualKeyLeftSoft = ViewBindings.findChildViewById(rootView, id);
            if (virtualKeyLeftSoft == null) {
                break missingId;
            }

            id = R.id.virtual_key_menu;
            Button virtualKeyMenu = ViewBindings.findChildViewById(rootView, id);
            if (virtualKeyMenu == null) {
                break missingId;
            }

            id = R.id.virtual_key_pound;
            Button virtualKeyPound = ViewBindings.findChildViewById(rootView, id);
            if (virtualKeyPound == null) {
                break missingId;
            }

            id = R.id.virtual_key_right;
            Button virtualKeyRight = ViewBindings.findChildViewById(rootView, id);
            if (virtualKeyRight == null) {
                break missingId;
            }

            id = R.id.virtual_key_right_soft;
            Button virtualKeyRightSoft = ViewBindings.findChildViewById(rootView, id);
            if (virtualKeyRightSoft == null) {
                break missingId;
            }

            id = R.id.virtual_key_star;
            Button virtualKeyStar = ViewBindings.findChildViewById(rootView, id);
            if (virtualKeyStar == null) {
                break missingId;
            }

            // This is the last required view, so reaching the return below means every lookup
            // succeeded.
            id = R.id.virtual_key_up;
            Button virtualKeyUp = ViewBindings.findChildViewById(rootView, id);
            if (virtualKeyUp == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a FrameLayout. A root of another class
            // would throw ClassCastException here even though all the children were found.
            return new ActivityKeymapperBinding((FrameLayout) rootView, keyMapperLayer, keyMapperPopup,
                    keyMapperPopupMsg, title, virtualKey0, virtualKey1, virtualKey2, virtualKey3, virtualKey4,
                    virtualKey5, virtualKey6, virtualKey7, virtualKey8, virtualKey9, virtualKeyA, virtualKeyB,
                    virtualKeyC, virtualKeyD, virtualKeyDown, virtualKeyF, virtualKeyLeft, virtualKeyLeftSoft,
                    virtualKeyMenu, virtualKeyPound, virtualKeyRight, virtualKeyRightSoft, virtualKeyStar, virtualKeyUp);
        }
        // Reached only through a break. getResourceName turns the numeric ID into its
        // package:type/name form for the message. The local variable missingId does not clash with
        // the label of the same name, because labels have their own namespace in Java.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null means callers of bind and inflate never receive a
        // binding with absent views.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
