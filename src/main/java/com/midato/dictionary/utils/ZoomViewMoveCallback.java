/*
 * Callback for a touch released without moving past the slop or pinching.
 */
package com.midato.dictionary.utils;

public interface ZoomViewMoveCallback {
    void noMoveCallback();
}
