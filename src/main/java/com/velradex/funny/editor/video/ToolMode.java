/*
 * Plain int constants, compared directly with the warpMode value. RESTORE, 5, is the mode beyond
 * the two swirls, pull and push, and 0 stays free for no tool.
 */
package com.velradex.funny.editor.video;

/**
 * The warp tool's modes, numbered as MainActivity's warp buttons set warpMode (0 is no tool).
 * Screen y grows downwards, so a vertex whose angle about the touch point grows turns clockwise:
 * SWIRL_LEFT is the clockwise button and SWIRL_RIGHT the anticlockwise one. PULL draws the mesh
 * in towards the finger (zoom out), PUSH spreads it out (zoom in).
 */
public class ToolMode {
    public static final int SWIRL_LEFT = 1;
    public static final int SWIRL_RIGHT = 2;
    public static final int PULL = 3;
    public static final int PUSH = 4;
    public static final int RESTORE = 5;
}
