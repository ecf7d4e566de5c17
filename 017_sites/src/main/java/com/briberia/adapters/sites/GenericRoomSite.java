/*
 * Builds a RoomSite that is tied to no particular room. Its location is the ROOM bean URL encoded
 * with an empty UUID, built once when the class loads and reused by every instance.
 */
package com.briberia.adapters.sites;

import com.briberia.monako.dao.DaoUrlEncoder;
import com.briberia.monako.data.bean.BeanClassEnum;

import java.net.MalformedURLException;
import java.net.URL;

public class GenericRoomSite extends RoomSite {

    //==========================================================================
    // CONSTANTS
    private static final URL genericRoomURL;

    //==========================================================================
    // CONSTRUCTORS
    static {
        try {
            // The empty UUID makes the RoomSite constructor skip loading a RoomBean, so the room
            // stays null.
            genericRoomURL = DaoUrlEncoder.getInstance().encodeBeanUrl(BeanClassEnum.ROOM, "");
        } catch (MalformedURLException ex) {
            // Failing here aborts class initialization, so later uses of this class fail as well.
            throw new IllegalStateException("<clinit> - Cannot create the generic room URL!");
        }
    }

    /**
     * Constructor
     *
     */
    public GenericRoomSite() {
        super(genericRoomURL);
    }



    //==========================================================================
    // PUBLIC METHODS
    @Override
    public String getName() {
        // Overridden because RoomSite.getName reads the room's UUID, which is null for this site.
        return "GenericRoom";
    }
}
