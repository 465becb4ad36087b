// Stand-in for the flexbox library's FlexWrap (the served 3.x is AndroidX-only).
// Only the value the app uses; FlexboxLayoutManager always wraps.
package com.google.android.flexbox;

public interface FlexWrap {
    int WRAP = 1;
}
