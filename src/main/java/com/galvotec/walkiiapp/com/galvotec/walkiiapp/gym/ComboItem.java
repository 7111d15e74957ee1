/*
 * Serializable holder pairing an int type and an int target with a calorie amount; the no-argument
 * constructor leaves all three at zero.
 */
package com.galvotec.walkiiapp.com.galvotec.walkiiapp.gym;

import java.io.Serializable;

public class ComboItem implements Serializable {
    public int type;
    public int target;
    public double calories;

    public ComboItem() {

    }

    public ComboItem(int type, int target, double calories) {
        this.type = type;
        this.target = target;
        this.calories = calories;
    }
}
