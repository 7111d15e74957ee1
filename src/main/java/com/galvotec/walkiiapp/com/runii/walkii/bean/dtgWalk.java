/*
 * Serializable row keyed by a dtgWalkId of dataHour, accountSerialNo and dataDate. steps is a
 * boxed Integer, and calories and distance are boxed Floats, so any of them may be null.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

public class dtgWalk implements java.io.Serializable {

    // Fields

    private dtgWalkId id;
    private Integer steps;
    private Float calories;
    private Float distance;

    // Constructors

    /** default constructor */
    public dtgWalk() {
    }

    /** minimal constructor */
    public dtgWalk(dtgWalkId id) {
        // Leaves steps, calories and distance null until they are set.
        this.id = id;
    }

    /** full constructor */
    public dtgWalk(dtgWalkId id, Integer steps, Float calories , Float distance) {
        // The order is id, steps, calories, distance. calories and distance are both Float, so
        // swapping them still compiles.
        this.id = id;
        this.steps = steps;
        this.calories = calories;
        this.distance = distance;
    }

    // Property accessors

    public dtgWalkId getId() {
        return this.id;
    }

    public void setId(dtgWalkId id) {
        this.id = id;
    }

    public Integer getSteps() {
        return this.steps;
    }

    public void setSteps(Integer steps) {
        this.steps = steps;
    }

    public Float getCalories() {
        return this.calories;
    }

    public Float getDistance() {
        return this.distance;
    }

    public void setCalories(Float calories) {
        this.calories = calories;
    }

    public void setDistance(Float distance) {
        this.distance = distance;
    }

}
