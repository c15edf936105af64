// Stand-in for the J2ME runtime's MIDlet profile (a host program, not rebuilt here): the screen,
// font and virtual keyboard settings of one MIDlet, kept as config.json in its folder
// (ProfilesManager saves and loads it).
package ru.lorbetia.j2meloader.config

import java.io.File

class ProfileModel(@Transient val dir: File) {
    var screenWidth = 0
    var screenHeight = 0
    var screenScaleToFit = false
    var screenKeepAspectRatio = false
    var screenScaleType = 0
    var screenGravity = 0
    var screenBackgroundColor = 0
    var showKeyboard = false
    var touchInput = false
    var graphicsMode = 0
    var fontSizeSmall = 0
    var fontSizeMedium = 0
    var fontSizeLarge = 0
    var fontAA = false
    var vkType = 0
    var vkButtonShape = 0
    var vkAlpha = 0
    var vkFeedback = false
    var vkBgColor = 0
    var vkFgColor = 0
    var vkBgColorSelected = 0
    var vkFgColorSelected = 0
    var vkOutlineColor = 0
}
