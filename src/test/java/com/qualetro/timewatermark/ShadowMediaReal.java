package com.qualetro.timewatermark;

import android.provider.MediaStore;

import org.robolectric.annotation.Implements;

/**
 * Replaces Robolectric's shadow of MediaStore.Images.Media, whose getBitmap answers a blank
 * 100x100 bitmap, so that the framework's own getBitmap decodes the picture.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowMediaReal {
}
