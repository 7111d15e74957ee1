package com.galvotec.walkiiapp.com.rinnii.walk.tool;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Shows mission cards (a mission banner and the cover drawn over it) with the banner's corner
 * radius of CORNER_RADIUS pixels, so banner and cover line up. Only the first load of a URI in
 * this process fades in.
 */
public class AnimateFirstDisplayListener4 extends AnimateFirstDisplayListener2 {

    static final int CORNER_RADIUS = 50;

    static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

    public AnimateFirstDisplayListener4() {
        super(CORNER_RADIUS, displayedImages);
    }
}
