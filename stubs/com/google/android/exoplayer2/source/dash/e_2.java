// Stand-in for the bundled media-player library's type e_2 and its nested c_2, which a_2 names; nothing calls them.
package com.google.android.exoplayer2.source.dash;

public class e_2 {
    public static class c_2 {
    }
}
