/*
 * Serializable pair of an integer identification and an image string, with no logic beyond its
 * accessors.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.io.Serializable;

public class AccountImage implements Serializable {

    private int identification;
    private String image;

    public AccountImage() {
    }

    public AccountImage(int identification) {
        this.identification = identification;
    }

    public AccountImage(int identification, String image) {
        this.identification = identification;
        this.image = image;
    }

    public int getIdentification() {
        return identification;
    }

    public void setIdentification(int identification) {
        this.identification = identification;
    }

    /**
     * Returns the value set by setImage or by the two-argument constructor; the getter's name does
     * not match setImage.
     */
    public String getImage6() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
