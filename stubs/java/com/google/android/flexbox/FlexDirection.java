// Stand-in for the flexbox library's FlexDirection (the served 3.x is AndroidX-only).
// Only the value the app uses; FlexboxLayoutManager always lays out in rows.
package com.google.android.flexbox;

public interface FlexDirection {
    int ROW = 0;
}
