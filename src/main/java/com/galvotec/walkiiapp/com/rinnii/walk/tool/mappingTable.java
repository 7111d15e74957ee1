/*
 * Holds the app's main color; isDebug always returns false, since nothing sets isdebug.
 */
package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import android.graphics.Color;

public class mappingTable {
    private boolean isdebug=false;
    public int main_color = Color.rgb(34,198,184);
    public boolean isDebug(){return isdebug;};
}
