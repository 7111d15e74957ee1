/*
 * Serializable holder for one notification entry, keyed by an AchievementsId. It carries the
 * message, read flag, image, sender name, sender number and type, filled by the constructor and
 * read through getters.
 */
package com.galvotec.walkiiapp.com.runii.walkii.bean;

import java.io.Serializable;

public class NotificationListShow implements Serializable {

    // Fields

    private AchievementsId id;

    private String message;

    private boolean readed;

    private String image;

    private String name;

    private int sender;

    private int type;


    // Constructors

    /** default constructor */
    public NotificationListShow() {
    }

    /** constructor with multiple parameters */
    public NotificationListShow(AchievementsId id, String message, boolean readed, String image, String name, Integer sender, Integer type) {
        // sender and type arrive boxed but are stored as int, so a null for either throws
        // NullPointerException on unboxing.
        this.message = message;
        this.readed = readed;
        this.id = id;
        this.image = image;
        this.name = name;
        this.sender = sender;
        this.type = type;
    }

    public AchievementsId getId() {
        return id;
    }

    public String getImage(){
        return image;
    }

    public String getMessage() {

        return message;
    }

    public String getName(){
        return name;
    }

    public int getType() {
        return type;
    }

    public int getSender() {
        return sender;
    }




}
