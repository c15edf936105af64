/*
 * Binds the views of one inflated configuration screen layout to typed, final fields so that
 * callers can reach each widget without looking it up by ID themselves. Control comes in through
 * either inflate overload, which builds the view tree and passes its root to bind, or straight
 * through bind when the tree already exists. bind looks up every required child by resource ID in
 * a fixed order and stops at the first one that cannot be found, then reports that ID by its
 * resource name. Only when every lookup succeeds does bind call the private constructor, so each
 * public field of a finished binding refers to a view that was present. A binding holds references
 * into one view tree and is never refreshed, so a new tree needs a new bind call.
 */
package ru.lorbetia.j2meloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;

import ru.lorbetia.j2meloader.R;

/**
 * Immutable holder of one configuration view tree: each field is assigned once in the constructor
 * and none can be reassigned, so a binding always reflects the tree it was built from. It
 * implements ViewBinding only through getRoot, which lets generic code that accepts any
 * ViewBinding attach or inspect the root without knowing the concrete layout.
 */
public final class ActivityConfigBinding implements ViewBinding {
  /**
   * Root of the bound tree as returned by getRoot; bind sets it to the same object as
   * wholeConfigRoot, so the two fields are interchangeable references to one ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageButton addScreenSizeToPresets;

  /**
   * A ConstraintLayout Barrier is a helper that positions itself from the views it references and
   * draws nothing, so it is kept here only so that code can read or change those references at run
   * time.
   */
  @NonNull
  public final Barrier barrierScreenConfig;

  @NonNull
  public final TextView buttonShapeHint;

  /**
   * The Spinner fields hold widgets whose selection and adapter are set by the code using this
   * binding; the binding itself sets neither, so a Spinner starts with whatever the layout
   * declares.
   */
  @NonNull
  public final Spinner buttonShapeSelector;

  @NonNull
  public final TextView buttonsLayoutHint;

  @NonNull
  public final Spinner buttonsLayoutSelector;

  /**
   * The only SeekBar in the layout; its range and starting progress come from the layout or from
   * the calling code, not from this class.
   */
  @NonNull
  public final SeekBar changeOpacitySeekbar;

  @NonNull
  public final TextView configInputTitle;

  /**
   * The SwitchMaterial fields are compound buttons, so their checked state and change listeners
   * are read and set through the standard CompoundButton methods on these references.
   */
  @NonNull
  public final SwitchMaterial enableAntiAliasingToggle;

  @NonNull
  public final SwitchMaterial enableHapticFeedbackToggle;

  @NonNull
  public final SwitchMaterial enableTouchInputToggle;

  @NonNull
  public final SwitchMaterial filteringToggle;

  @NonNull
  public final TextView fontConfigOptionsTitle;

  @NonNull
  public final ConstraintLayout fontConfigRoot;

  /**
   * The EditText fields expose raw user text only; any parsing into numbers, colors or properties
   * happens in the calling code, and the binding applies no validation of its own.
   */
  @NonNull
  public final EditText fontSizeLarge;

  @NonNull
  public final EditText fontSizeMedium;

  @NonNull
  public final EditText fontSizeSmall;

  @NonNull
  public final SwitchMaterial forceFullscreenToggle;

  @NonNull
  public final SwitchMaterial forceOpacityForOffscreenKeysToggle;

  @NonNull
  public final EditText fpsLimit;

  @NonNull
  public final TextView fpsLimitHint;

  @NonNull
  public final TextView graphicalModeHint;

  @NonNull
  public final Spinner graphicalModeSelector;

  @NonNull
  public final SwitchMaterial immediateProcessingToggle;

  /**
   * Second Barrier in the layout, held for the same reason as barrierScreenConfig: it has no
   * visible content of its own.
   */
  @NonNull
  public final Barrier inputConfigBarrier;

  @NonNull
  public final ConstraintLayout inputConfigRoot;

  /**
   * The only check box among the toggles: unlike the SwitchMaterial fields it is typed as
   * AppCompatCheckBox, so code that treats all toggles alike should go through their shared
   * CompoundButton type.
   */
  @NonNull
  public final AppCompatCheckBox keepAspectRatioToggle;

  /**
   * The five fields ending in ColorHex are plain EditText widgets, so a color typed into one of
   * them is just text until the calling code converts it.
   */
  @NonNull
  public final EditText keyboardNotPressedButtonBackgroundColorHex;

  @NonNull
  public final EditText keyboardNotPressedButtonLabelColorHex;

  @NonNull
  public final EditText keyboardOutlineColorHex;

  @NonNull
  public final EditText keyboardPressedButtonBackgroundColorHex;

  @NonNull
  public final EditText keyboardPressedButtonLabelColorHex;

  @NonNull
  public final TextView msHint;

  @NonNull
  public final TextView opacityHint;

  @NonNull
  public final SwitchMaterial parallelScreenRedrawingToggle;

  @NonNull
  public final EditText scaleRatio;

  @NonNull
  public final TextView scaleRatioHint;

  @NonNull
  public final TextView scaleTypeHint;

  @NonNull
  public final Spinner scaleTypeSelector;

  @NonNull
  public final EditText screenBackgroundHexColor;

  @NonNull
  public final TextView screenConfigOptionsTitle;

  @NonNull
  public final ConstraintLayout screenConfigRoot;

  @NonNull
  public final TextView screenGravityHint;

  @NonNull
  public final Spinner screenGravitySelector;

  @NonNull
  public final EditText screenHeight;

  @NonNull
  public final TextView screenOrientationHint;

  @NonNull
  public final Spinner screenOrientationSelector;

  @NonNull
  public final EditText screenWidth;

  @NonNull
  public final Button selectScreenBackgroundColor;

  @NonNull
  public final TextView separatorFirst;

  @NonNull
  public final TextView separatorSecond;

  /**
   * Typed as LinearLayout, not ConstraintLayout like the other containers, so constraint-based
   * helpers do not apply to its children.
   */
  @NonNull
  public final LinearLayout shaderRoot;

  @NonNull
  public final Spinner shaderSelector;

  @NonNull
  public final Button showFontSizePresets;

  @NonNull
  public final SwitchMaterial showFontSizesInScaledPixelsToggle;

  @NonNull
  public final SwitchMaterial showFpsToggle;

  @NonNull
  public final Button showKeyMappings;

  @NonNull
  public final ImageButton showScreenSizePresets;

  @NonNull
  public final SwitchMaterial showVirtualKeyboardToggle;

  @NonNull
  public final ImageButton swapScreenSides;

  @NonNull
  public final EditText systemProperties;

  @NonNull
  public final ConstraintLayout systemPropertiesConfigRoot;

  @NonNull
  public final TextView systemPropertiesTitle;

  @NonNull
  public final ImageButton tuneSelectedShader;

  @NonNull
  public final Button updateEncoding;

  /**
   * The five Button fields starting with updateKeyboard pair by name with the five ColorHex text
   * fields above; the binding does not wire them together, that pairing is done wherever click
   * listeners are set.
   */
  @NonNull
  public final Button updateKeyboardNotPressedButtonBackgroundColor;

  @NonNull
  public final Button updateKeyboardNotPressedButtonLabelColor;

  @NonNull
  public final Button updateKeyboardOutlineColor;

  @NonNull
  public final Button updateKeyboardPressedButtonBackgroundColor;

  @NonNull
  public final Button updateKeyboardPressedButtonLabelColor;

  /**
   * A ConstraintLayout Group changes the visibility of all the views it references in one call, so
   * setting visibility here overrides the visibility of each member view set one at a time.
   */
  @NonNull
  public final Group virtualKeyboardConfigGroup;

  @NonNull
  public final EditText virtualKeyboardHideDelay;

  @NonNull
  public final TextView virtualKeyboardHideDelayHint;

  /**
   * Same ScrollView object as rootView; it is filled by casting the root rather than by an ID
   * lookup, because bind searches only beneath the root and would never find the root's own ID.
   */
  @NonNull
  public final ScrollView wholeConfigRoot;

  /**
   * Private, so the only way to obtain a binding is through bind, which guarantees that no
   * argument is null. Many parameters share a type (TextView, EditText, Button, Spinner), so
   * swapping two of them in bind's call would still compile and silently bind the wrong widget;
   * the argument order in bind must match this parameter list exactly.
   */
  private ActivityConfigBinding(@NonNull ScrollView rootView,
      @NonNull ImageButton addScreenSizeToPresets, @NonNull Barrier barrierScreenConfig,
      @NonNull TextView buttonShapeHint, @NonNull Spinner buttonShapeSelector,
      @NonNull TextView buttonsLayoutHint, @NonNull Spinner buttonsLayoutSelector,
      @NonNull SeekBar changeOpacitySeekbar, @NonNull TextView configInputTitle,
      @NonNull SwitchMaterial enableAntiAliasingToggle,
      @NonNull SwitchMaterial enableHapticFeedbackToggle,
      @NonNull SwitchMaterial enableTouchInputToggle, @NonNull SwitchMaterial filteringToggle,
      @NonNull TextView fontConfigOptionsTitle, @NonNull ConstraintLayout fontConfigRoot,
      @NonNull EditText fontSizeLarge, @NonNull EditText fontSizeMedium,
      @NonNull EditText fontSizeSmall, @NonNull SwitchMaterial forceFullscreenToggle,
      @NonNull SwitchMaterial forceOpacityForOffscreenKeysToggle, @NonNull EditText fpsLimit,
      @NonNull TextView fpsLimitHint, @NonNull TextView graphicalModeHint,
      @NonNull Spinner graphicalModeSelector, @NonNull SwitchMaterial immediateProcessingToggle,
      @NonNull Barrier inputConfigBarrier, @NonNull ConstraintLayout inputConfigRoot,
      @NonNull AppCompatCheckBox keepAspectRatioToggle,
      @NonNull EditText keyboardNotPressedButtonBackgroundColorHex,
      @NonNull EditText keyboardNotPressedButtonLabelColorHex,
      @NonNull EditText keyboardOutlineColorHex,
      @NonNull EditText keyboardPressedButtonBackgroundColorHex,
      @NonNull EditText keyboardPressedButtonLabelColorHex, @NonNull TextView msHint,
      @NonNull TextView opacityHint, @NonNull SwitchMaterial parallelScreenRedrawingToggle,
      @NonNull EditText scaleRatio, @NonNull TextView scaleRatioHint,
      @NonNull TextView scaleTypeHint, @NonNull Spinner scaleTypeSelector,
      @NonNull EditText screenBackgroundHexColor, @NonNull TextView screenConfigOptionsTitle,
      @NonNull ConstraintLayout screenConfigRoot, @NonNull TextView screenGravityHint,
      @NonNull Spinner screenGravitySelector, @NonNull EditText screenHeight,
      @NonNull TextView screenOrientationHint, @NonNull Spinner screenOrientationSelector,
      @NonNull EditText screenWidth, @NonNull Button selectScreenBackgroundColor,
      @NonNull TextView separatorFirst, @NonNull TextView separatorSecond,
      @NonNull LinearLayout shaderRoot, @NonNull Spinner shaderSelector,
      @NonNull Button showFontSizePresets,
      @NonNull SwitchMaterial showFontSizesInScaledPixelsToggle,
      @NonNull SwitchMaterial showFpsToggle, @NonNull Button showKeyMappings,
      @NonNull ImageButton showScreenSizePresets,
      @NonNull SwitchMaterial showVirtualKeyboardToggle, @NonNull ImageButton swapScreenSides,
      @NonNull EditText systemProperties, @NonNull ConstraintLayout systemPropertiesConfigRoot,
      @NonNull TextView systemPropertiesTitle, @NonNull ImageButton tuneSelectedShader,
      @NonNull Button updateEncoding,
      @NonNull Button updateKeyboardNotPressedButtonBackgroundColor,
      @NonNull Button updateKeyboardNotPressedButtonLabelColor,
      @NonNull Button updateKeyboardOutlineColor,
      @NonNull Button updateKeyboardPressedButtonBackgroundColor,
      @NonNull Button updateKeyboardPressedButtonLabelColor,
      @NonNull Group virtualKeyboardConfigGroup, @NonNull EditText virtualKeyboardHideDelay,
      @NonNull TextView virtualKeyboardHideDelayHint, @NonNull ScrollView wholeConfigRoot) {
    // Plain field assignment with no lookups or copies: each field keeps the exact view object
    // bind found, so changes made through a field show up in the live tree.
    this.rootView = rootView;
    this.addScreenSizeToPresets = addScreenSizeToPresets;
    this.barrierScreenConfig = barrierScreenConfig;
    this.buttonShapeHint = buttonShapeHint;
    this.buttonShapeSelector = buttonShapeSelector;
    this.buttonsLayoutHint = buttonsLayoutHint;
    this.buttonsLayoutSelector = buttonsLayoutSelector;
    this.changeOpacitySeekbar = changeOpacitySeekbar;
    this.configInputTitle = configInputTitle;
    this.enableAntiAliasingToggle = enableAntiAliasingToggle;
    this.enableHapticFeedbackToggle = enableHapticFeedbackToggle;
    this.enableTouchInputToggle = enableTouchInputToggle;
    this.filteringToggle = filteringToggle;
    this.fontConfigOptionsTitle = fontConfigOptionsTitle;
    this.fontConfigRoot = fontConfigRoot;
    this.fontSizeLarge = fontSizeLarge;
    this.fontSizeMedium = fontSizeMedium;
    this.fontSizeSmall = fontSizeSmall;
    this.forceFullscreenToggle = forceFullscreenToggle;
    this.forceOpacityForOffscreenKeysToggle = forceOpacityForOffscreenKeysToggle;
    this.fpsLimit = fpsLimit;
    this.fpsLimitHint = fpsLimitHint;
    this.graphicalModeHint = graphicalModeHint;
    this.graphicalModeSelector = graphicalModeSelector;
    this.immediateProcessingToggle = immediateProcessingToggle;
    this.inputConfigBarrier = inputConfigBarrier;
    this.inputConfigRoot = inputConfigRoot;
    this.keepAspectRatioToggle = keepAspectRatioToggle;
    this.keyboardNotPressedButtonBackgroundColorHex = keyboardNotPressedButtonBackgroundColorHex;
    this.keyboardNotPressedButtonLabelColorHex = keyboardNotPressedButtonLabelColorHex;
    this.keyboardOutlineColorHex = keyboardOutlineColorHex;
    this.keyboardPressedButtonBackgroundColorHex = keyboardPressedButtonBackgroundColorHex;
    this.keyboardPressedButtonLabelColorHex = keyboardPressedButtonLabelColorHex;
    this.msHint = msHint;
    this.opacityHint = opacityHint;
    this.parallelScreenRedrawingToggle = parallelScreenRedrawingToggle;
    this.scaleRatio = scaleRatio;
    this.scaleRatioHint = scaleRatioHint;
    this.scaleTypeHint = scaleTypeHint;
    this.scaleTypeSelector = scaleTypeSelector;
    this.screenBackgroundHexColor = screenBackgroundHexColor;
    this.screenConfigOptionsTitle = screenConfigOptionsTitle;
    this.screenConfigRoot = screenConfigRoot;
    this.screenGravityHint = screenGravityHint;
    this.screenGravitySelector = screenGravitySelector;
    this.screenHeight = screenHeight;
    this.screenOrientationHint = screenOrientationHint;
    this.screenOrientationSelector = screenOrientationSelector;
    this.screenWidth = screenWidth;
    this.selectScreenBackgroundColor = selectScreenBackgroundColor;
    this.separatorFirst = separatorFirst;
    this.separatorSecond = separatorSecond;
    this.shaderRoot = shaderRoot;
    this.shaderSelector = shaderSelector;
    this.showFontSizePresets = showFontSizePresets;
    this.showFontSizesInScaledPixelsToggle = showFontSizesInScaledPixelsToggle;
    this.showFpsToggle = showFpsToggle;
    this.showKeyMappings = showKeyMappings;
    this.showScreenSizePresets = showScreenSizePresets;
    this.showVirtualKeyboardToggle = showVirtualKeyboardToggle;
    this.swapScreenSides = swapScreenSides;
    this.systemProperties = systemProperties;
    this.systemPropertiesConfigRoot = systemPropertiesConfigRoot;
    this.systemPropertiesTitle = systemPropertiesTitle;
    this.tuneSelectedShader = tuneSelectedShader;
    this.updateEncoding = updateEncoding;
    this.updateKeyboardNotPressedButtonBackgroundColor = updateKeyboardNotPressedButtonBackgroundColor;
    this.updateKeyboardNotPressedButtonLabelColor = updateKeyboardNotPressedButtonLabelColor;
    this.updateKeyboardOutlineColor = updateKeyboardOutlineColor;
    this.updateKeyboardPressedButtonBackgroundColor = updateKeyboardPressedButtonBackgroundColor;
    this.updateKeyboardPressedButtonLabelColor = updateKeyboardPressedButtonLabelColor;
    this.virtualKeyboardConfigGroup = virtualKeyboardConfigGroup;
    this.virtualKeyboardHideDelay = virtualKeyboardHideDelay;
    this.virtualKeyboardHideDelayHint = virtualKeyboardHideDelayHint;
    // Assigned last from the same root as rootView, completing the invariant that both root fields
    // refer to one object.
    this.wholeConfigRoot = wholeConfigRoot;
  }

  /**
   * Satisfies the ViewBinding contract; returns the root of this binding, which is what an
   * activity passes to setContentView or a parent adds as a child.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Convenience overload for a tree with no parent: passing null and false means the inflated root
   * gets no layout parameters from a parent and is not attached anywhere, leaving attachment to
   * the caller.
   */
  @NonNull
  public static ActivityConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent decides whether the new root is added to parent; when it is true, parent must
   * be non-null, because the addView call below is made on it directly.
   */
  @NonNull
  public static ActivityConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false so that the inflater returns the layout's own root
    // rather than the parent; passing the parent still lets the root pick up that parent's layout
    // parameters, and bind below needs the layout root, not the parent.
    View root = inflater.inflate(R.layout.activity_config, parent, false);
    // Attachment is done by hand after inflation so that the value handed to bind is the layout
    // root in both cases; with attachToParent true and a null parent this call fails with a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Lookups happen after any attachment, so a missing view is reported only once the root may
    // already be inside parent.
    return bind(root);
  }

  /**
   * Works on any existing tree whose root is a ScrollView and which contains every required ID
   * beneath it; the lookups run in the order of the field names, and the first missing ID ends the
   * search. A root that is not a ScrollView fails only at the cast near the end, after all lookups
   * have succeeded, with a ClassCastException instead of the missing-view error.
   */
  @NonNull
  public static ActivityConfigBinding bind(@NonNull View rootView) {
    // Holds the ID most recently looked up; because it is assigned just before each lookup and a
    // failure breaks out at once, after the block it always names the ID that failed.
    int id;
    // Labeled block used as a single exit: every failed lookup breaks to the code after it, where
    // one error is raised, while success returns from inside the block, so reaching the code after
    // the block means some lookup failed.
    missingId: {
      // Each step sets id, searches below rootView with ViewBindings.findChildViewById, and breaks
      // out on null; the generic return type is inferred from the local variable, so a view of a
      // different class under the same ID would fail with a ClassCastException here rather than
      // with the missing-view error.
      id = R.id.add_screen_size_to_presets;
      ImageButton addScreenSizeToPresets = ViewBindings.findChildViewById(rootView, id);
      if (addScreenSizeToPresets == null) {
        break missingId;
      }

      // Helper views such as this Barrier are looked up the same way as drawn views, so removing
      // one from the layout stops bind just as removing a visible widget would.
      id = R.id.barrier_screen_config;
      Barrier barrierScreenConfig = ViewBindings.findChildViewById(rootView, id);
      if (barrierScreenConfig == null) {
        break missingId;
      }

      id = R.id.button_shape_hint;
      TextView buttonShapeHint = ViewBindings.findChildViewById(rootView, id);
      if (buttonShapeHint == null) {
        break missingId;
      }

      id = R.id.button_shape_selector;
      Spinner buttonShapeSelector = ViewBindings.findChildViewById(rootView, id);
      if (buttonShapeSelector == null) {
        break missingId;
      }

      id = R.id.buttons_layout_hint;
      TextView buttonsLayoutHint = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayoutHint == null) {
        break missingId;
      }

      id = R.id.buttons_layout_selector;
      Spinner buttonsLayoutSelector = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayoutSelector == null) {
        break missingId;
      }

      id = R.id.change_opacity_seekbar;
      SeekBar changeOpacitySeekbar = ViewBindings.findChildViewById(rootView, id);
      if (changeOpacitySeekbar == null) {
        break missingId;
      }

      id = R.id.config_input_title;
      TextView configInputTitle = ViewBindings.findChildViewById(rootView, id);
      if (configInputTitle == null) {
        break missingId;
      }

      id = R.id.enable_anti_aliasing_toggle;
      SwitchMaterial enableAntiAliasingToggle = ViewBindings.findChildViewById(rootView, id);
      if (enableAntiAliasingToggle == null) {
        break missingId;
      }

      id = R.id.enable_haptic_feedback_toggle;
      SwitchMaterial enableHapticFeedbackToggle = ViewBindings.findChildViewById(rootView, id);
      if (enableHapticFeedbackToggle == null) {
        break missingId;
      }

      id = R.id.enable_touch_input_toggle;
      SwitchMaterial enableTouchInputToggle = ViewBindings.findChildViewById(rootView, id);
      if (enableTouchInputToggle == null) {
        break missingId;
      }

      id = R.id.filtering_toggle;
      SwitchMaterial filteringToggle = ViewBindings.findChildViewById(rootView, id);
      if (filteringToggle == null) {
        break missingId;
      }

      id = R.id.font_config_options_title;
      TextView fontConfigOptionsTitle = ViewBindings.findChildViewById(rootView, id);
      if (fontConfigOptionsTitle == null) {
        break missingId;
      }

      id = R.id.font_config_root;
      ConstraintLayout fontConfigRoot = ViewBindings.findChildViewById(rootView, id);
      if (fontConfigRoot == null) {
        break missingId;
      }

      id = R.id.font_size_large;
      EditText fontSizeLarge = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeLarge == null) {
        break missingId;
      }

      id = R.id.font_size_medium;
      EditText fontSizeMedium = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeMedium == null) {
        break missingId;
      }

      id = R.id.font_size_small;
      EditText fontSizeSmall = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeSmall == null) {
        break missingId;
      }

      id = R.id.force_fullscreen_toggle;
      SwitchMaterial forceFullscreenToggle = ViewBindings.findChildViewById(rootView, id);
      if (forceFullscreenToggle == null) {
        break missingId;
      }

      // Worked case: if every lookup above succeeds and this ID is absent from the tree, the
      // lookup returns null, the break skips every later lookup, and id still holds this ID, so
      // the error names this view and nothing after it.
      id = R.id.force_opacity_for_offscreen_keys_toggle;
      SwitchMaterial forceOpacityForOffscreenKeysToggle = ViewBindings.findChildViewById(rootView, id);
      if (forceOpacityForOffscreenKeysToggle == null) {
        break missingId;
      }

      id = R.id.fps_limit;
      EditText fpsLimit = ViewBindings.findChildViewById(rootView, id);
      if (fpsLimit == null) {
        break missingId;
      }

      id = R.id.fps_limit_hint;
      TextView fpsLimitHint = ViewBindings.findChildViewById(rootView, id);
      if (fpsLimitHint == null) {
        break missingId;
      }

      id = R.id.graphical_mode_hint;
      TextView graphicalModeHint = ViewBindings.findChildViewById(rootView, id);
      if (graphicalModeHint == null) {
        break missingId;
      }

      id = R.id.graphical_mode_selector;
      Spinner graphicalModeSelector = ViewBindings.findChildViewById(rootView, id);
      if (graphicalModeSelector == null) {
        break missingId;
      }

      id = R.id.immediate_processing_toggle;
      SwitchMaterial immediateProcessingToggle = ViewBindings.findChildViewById(rootView, id);
      if (immediateProcessingToggle == null) {
        break missingId;
      }

      id = R.id.input_config_barrier;
      Barrier inputConfigBarrier = ViewBindings.findChildViewById(rootView, id);
      if (inputConfigBarrier == null) {
        break missingId;
      }

      id = R.id.input_config_root;
      ConstraintLayout inputConfigRoot = ViewBindings.findChildViewById(rootView, id);
      if (inputConfigRoot == null) {
        break missingId;
      }

      // Declared as AppCompatCheckBox, so the layout must supply a view of that class or a
      // subclass under this ID for the cast inside the lookup to succeed.
      id = R.id.keep_aspect_ratio_toggle;
      AppCompatCheckBox keepAspectRatioToggle = ViewBindings.findChildViewById(rootView, id);
      if (keepAspectRatioToggle == null) {
        break missingId;
      }

      // The five color text fields are looked up one by one like the rest; none are grouped, so
      // each must exist under its own ID.
      id = R.id.keyboard_not_pressed_button_background_color_hex;
      EditText keyboardNotPressedButtonBackgroundColorHex = ViewBindings.findChildViewById(rootView, id);
      if (keyboardNotPressedButtonBackgroundColorHex == null) {
        break missingId;
      }

      id = R.id.keyboard_not_pressed_button_label_color_hex;
      EditText keyboardNotPressedButtonLabelColorHex = ViewBindings.findChildViewById(rootView, id);
      if (keyboardNotPressedButtonLabelColorHex == null) {
        break missingId;
      }

      id = R.id.keyboard_outline_color_hex;
      EditText keyboardOutlineColorHex = ViewBindings.findChildViewById(rootView, id);
      if (keyboardOutlineColorHex == null) {
        break missingId;
      }

      id = R.id.keyboard_pressed_button_background_color_hex;
      EditText keyboardPressedButtonBackgroundColorHex = ViewBindings.findChildViewById(rootView, id);
      if (keyboardPressedButtonBackgroundColorHex == null) {
        break missingId;
      }

      id = R.id.keyboard_pressed_button_label_color_hex;
      EditText keyboardPressedButtonLabelColorHex = ViewBindings.findChildViewById(rootView, id);
      if (keyboardPressedButtonLabelColorHex == null) {
        break missingId;
      }

      id = R.id.ms_hint;
      TextView msHint = ViewBindings.findChildViewById(rootView, id);
      if (msHint == null) {
        break missingId;
      }

      id = R.id.opacity_hint;
      TextView opacityHint = ViewBindings.findChildViewById(rootView, id);
      if (opacityHint == null) {
        break missingId;
      }

      id = R.id.parallel_screen_redrawing_toggle;
      SwitchMaterial parallelScreenRedrawingToggle = ViewBindings.findChildViewById(rootView, id);
      if (parallelScreenRedrawingToggle == null) {
        break missingId;
      }

      // Found under the scale_ratio ID; the matching hint view is looked up next as its own
      // required view.
      id = R.id.scale_ratio;
      EditText scaleRatio = ViewBindings.findChildViewById(rootView, id);
      if (scaleRatio == null) {
        break missingId;
      }

      id = R.id.scale_ratio_hint;
      TextView scaleRatioHint = ViewBindings.findChildViewById(rootView, id);
      if (scaleRatioHint == null) {
        break missingId;
      }

      id = R.id.scale_type_hint;
      TextView scaleTypeHint = ViewBindings.findChildViewById(rootView, id);
      if (scaleTypeHint == null) {
        break missingId;
      }

      id = R.id.scale_type_selector;
      Spinner scaleTypeSelector = ViewBindings.findChildViewById(rootView, id);
      if (scaleTypeSelector == null) {
        break missingId;
      }

      id = R.id.screen_background_hex_color;
      EditText screenBackgroundHexColor = ViewBindings.findChildViewById(rootView, id);
      if (screenBackgroundHexColor == null) {
        break missingId;
      }

      id = R.id.screen_config_options_title;
      TextView screenConfigOptionsTitle = ViewBindings.findChildViewById(rootView, id);
      if (screenConfigOptionsTitle == null) {
        break missingId;
      }

      id = R.id.screen_config_root;
      ConstraintLayout screenConfigRoot = ViewBindings.findChildViewById(rootView, id);
      if (screenConfigRoot == null) {
        break missingId;
      }

      id = R.id.screen_gravity_hint;
      TextView screenGravityHint = ViewBindings.findChildViewById(rootView, id);
      if (screenGravityHint == null) {
        break missingId;
      }

      id = R.id.screen_gravity_selector;
      Spinner screenGravitySelector = ViewBindings.findChildViewById(rootView, id);
      if (screenGravitySelector == null) {
        break missingId;
      }

      id = R.id.screen_height;
      EditText screenHeight = ViewBindings.findChildViewById(rootView, id);
      if (screenHeight == null) {
        break missingId;
      }

      id = R.id.screen_orientation_hint;
      TextView screenOrientationHint = ViewBindings.findChildViewById(rootView, id);
      if (screenOrientationHint == null) {
        break missingId;
      }

      id = R.id.screen_orientation_selector;
      Spinner screenOrientationSelector = ViewBindings.findChildViewById(rootView, id);
      if (screenOrientationSelector == null) {
        break missingId;
      }

      id = R.id.screen_width;
      EditText screenWidth = ViewBindings.findChildViewById(rootView, id);
      if (screenWidth == null) {
        break missingId;
      }

      id = R.id.select_screen_background_color;
      Button selectScreenBackgroundColor = ViewBindings.findChildViewById(rootView, id);
      if (selectScreenBackgroundColor == null) {
        break missingId;
      }

      id = R.id.separator_first;
      TextView separatorFirst = ViewBindings.findChildViewById(rootView, id);
      if (separatorFirst == null) {
        break missingId;
      }

      id = R.id.separator_second;
      TextView separatorSecond = ViewBindings.findChildViewById(rootView, id);
      if (separatorSecond == null) {
        break missingId;
      }

      // This lookup expects a LinearLayout, unlike the ConstraintLayout containers found
      // elsewhere, and the types must match the layout exactly.
      id = R.id.shader_root;
      LinearLayout shaderRoot = ViewBindings.findChildViewById(rootView, id);
      if (shaderRoot == null) {
        break missingId;
      }

      id = R.id.shader_selector;
      Spinner shaderSelector = ViewBindings.findChildViewById(rootView, id);
      if (shaderSelector == null) {
        break missingId;
      }

      id = R.id.show_font_size_presets;
      Button showFontSizePresets = ViewBindings.findChildViewById(rootView, id);
      if (showFontSizePresets == null) {
        break missingId;
      }

      id = R.id.show_font_sizes_in_scaled_pixels_toggle;
      SwitchMaterial showFontSizesInScaledPixelsToggle = ViewBindings.findChildViewById(rootView, id);
      if (showFontSizesInScaledPixelsToggle == null) {
        break missingId;
      }

      id = R.id.show_fps_toggle;
      SwitchMaterial showFpsToggle = ViewBindings.findChildViewById(rootView, id);
      if (showFpsToggle == null) {
        break missingId;
      }

      id = R.id.show_key_mappings;
      Button showKeyMappings = ViewBindings.findChildViewById(rootView, id);
      if (showKeyMappings == null) {
        break missingId;
      }

      // Two show-presets views differ in type: this one is an ImageButton while
      // show_font_size_presets above is a Button, so the two cannot share a variable of either
      // concrete type.
      id = R.id.show_screen_size_presets;
      ImageButton showScreenSizePresets = ViewBindings.findChildViewById(rootView, id);
      if (showScreenSizePresets == null) {
        break missingId;
      }

      id = R.id.show_virtual_keyboard_toggle;
      SwitchMaterial showVirtualKeyboardToggle = ViewBindings.findChildViewById(rootView, id);
      if (showVirtualKeyboardToggle == null) {
        break missingId;
      }

      id = R.id.swap_screen_sides;
      ImageButton swapScreenSides = ViewBindings.findChildViewById(rootView, id);
      if (swapScreenSides == null) {
        break missingId;
      }

      id = R.id.system_properties;
      EditText systemProperties = ViewBindings.findChildViewById(rootView, id);
      if (systemProperties == null) {
        break missingId;
      }

      id = R.id.system_properties_config_root;
      ConstraintLayout systemPropertiesConfigRoot = ViewBindings.findChildViewById(rootView, id);
      if (systemPropertiesConfigRoot == null) {
        break missingId;
      }

      id = R.id.system_properties_title;
      TextView systemPropertiesTitle = ViewBindings.findChildViewById(rootView, id);
      if (systemPropertiesTitle == null) {
        break missingId;
      }

      id = R.id.tune_selected_shader;
      ImageButton tuneSelectedShader = ViewBindings.findChildViewById(rootView, id);
      if (tuneSelectedShader == null) {
        break missingId;
      }

      id = R.id.update_encoding;
      Button updateEncoding = ViewBindings.findChildViewById(rootView, id);
      if (updateEncoding == null) {
        break missingId;
      }

      id = R.id.update_keyboard_not_pressed_button_background_color;
      Button updateKeyboardNotPressedButtonBackgroundColor = ViewBindings.findChildViewById(rootView, id);
      if (updateKeyboardNotPressedButtonBackgroundColor == null) {
        break missingId;
      }

      id = R.id.update_keyboard_not_pressed_button_label_color;
      Button updateKeyboardNotPressedButtonLabelColor = ViewBindings.findChildViewById(rootView, id);
      if (updateKeyboardNotPressedButtonLabelColor == null) {
        break missingId;
      }

      id = R.id.update_keyboard_outline_color;
      Button updateKeyboardOutlineColor = ViewBindings.findChildViewById(rootView, id);
      if (updateKeyboardOutlineColor == null) {
        break missingId;
      }

      id = R.id.update_keyboard_pressed_button_background_color;
      Button updateKeyboardPressedButtonBackgroundColor = ViewBindings.findChildViewById(rootView, id);
      if (updateKeyboardPressedButtonBackgroundColor == null) {
        break missingId;
      }

      id = R.id.update_keyboard_pressed_button_label_color;
      Button updateKeyboardPressedButtonLabelColor = ViewBindings.findChildViewById(rootView, id);
      if (updateKeyboardPressedButtonLabelColor == null) {
        break missingId;
      }

      // The Group is required like every other view; a layout without it makes bind fail even
      // though a Group draws nothing.
      id = R.id.virtual_keyboard_config_group;
      Group virtualKeyboardConfigGroup = ViewBindings.findChildViewById(rootView, id);
      if (virtualKeyboardConfigGroup == null) {
        break missingId;
      }

      id = R.id.virtual_keyboard_hide_delay;
      EditText virtualKeyboardHideDelay = ViewBindings.findChildViewById(rootView, id);
      if (virtualKeyboardHideDelay == null) {
        break missingId;
      }

      // Last lookup in the sequence; passing this check means all required child IDs were found
      // and control falls through to building the binding.
      id = R.id.virtual_keyboard_hide_delay_hint;
      TextView virtualKeyboardHideDelayHint = ViewBindings.findChildViewById(rootView, id);
      if (virtualKeyboardHideDelayHint == null) {
        break missingId;
      }

      // The root is cast rather than found by ID, since the lookups only search below it.
      ScrollView wholeConfigRoot = (ScrollView) rootView;

      // The root is cast a second time for the rootView parameter, giving the same object as
      // wholeConfigRoot; the arguments follow the constructor's parameter order one for one, which
      // is the only thing tying each local variable to its field.
      return new ActivityConfigBinding((ScrollView) rootView, addScreenSizeToPresets,
          barrierScreenConfig, buttonShapeHint, buttonShapeSelector, buttonsLayoutHint,
          buttonsLayoutSelector, changeOpacitySeekbar, configInputTitle,
          enableAntiAliasingToggle, enableHapticFeedbackToggle, enableTouchInputToggle,
          filteringToggle, fontConfigOptionsTitle, fontConfigRoot, fontSizeLarge, fontSizeMedium,
          fontSizeSmall, forceFullscreenToggle, forceOpacityForOffscreenKeysToggle, fpsLimit,
          fpsLimitHint, graphicalModeHint, graphicalModeSelector, immediateProcessingToggle,
          inputConfigBarrier, inputConfigRoot, keepAspectRatioToggle,
          keyboardNotPressedButtonBackgroundColorHex, keyboardNotPressedButtonLabelColorHex,
          keyboardOutlineColorHex, keyboardPressedButtonBackgroundColorHex,
          keyboardPressedButtonLabelColorHex, msHint, opacityHint,
          parallelScreenRedrawingToggle, scaleRatio, scaleRatioHint, scaleTypeHint,
          scaleTypeSelector, screenBackgroundHexColor, screenConfigOptionsTitle,
          screenConfigRoot, screenGravityHint, screenGravitySelector, screenHeight,
          screenOrientationHint, screenOrientationSelector, screenWidth,
          selectScreenBackgroundColor, separatorFirst, separatorSecond, shaderRoot,
          shaderSelector, showFontSizePresets, showFontSizesInScaledPixelsToggle,
          showFpsToggle, showKeyMappings, showScreenSizePresets, showVirtualKeyboardToggle,
          swapScreenSides, systemProperties, systemPropertiesConfigRoot,
          systemPropertiesTitle, tuneSelectedShader, updateEncoding,
          updateKeyboardNotPressedButtonBackgroundColor, updateKeyboardNotPressedButtonLabelColor,
          updateKeyboardOutlineColor, updateKeyboardPressedButtonBackgroundColor,
          updateKeyboardPressedButtonLabelColor, virtualKeyboardConfigGroup,
          virtualKeyboardHideDelay, virtualKeyboardHideDelayHint, wholeConfigRoot);
    }
    // Reached only through a break, with id holding the first ID that was not found;
    // getResourceName turns it into a readable name such as a string ending in id/fps_limit, and
    // it throws if the ID has no resource entry in these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is reported as a NullPointerException naming the missing view, so callers see
    // which ID the tree lacks instead of a null field later; no partial binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
