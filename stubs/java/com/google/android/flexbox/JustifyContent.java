// Stand-in for the flexbox library's JustifyContent (the served 3.x is AndroidX-only).
// Only the value the app uses; FlexboxLayoutManager always packs rows to the start.
package com.google.android.flexbox;

public interface JustifyContent {
    int FLEX_START = 0;
}
