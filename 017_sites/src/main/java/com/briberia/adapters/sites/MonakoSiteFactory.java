/*
 * Resolves the Site for a page, URL or widget. Locations using the miranda.data.access protocol
 * are mapped to RoomSite or GenericRoomSite objects built from Monako bean URLs. Every other
 * location, plus deletion, listing, versioning and transfer, goes to a wrapped ICWSiteFactory. For
 * a layout page, the layout bean is loaded to find its room, while headless layouts and any data
 * access widget get the room-less GenericRoomSite. Each data access lookup builds a new site
 * object, and nothing is cached between calls.
 */
package com.briberia.adapters.sites;

import com.briberia.icontrol.web.site.Page;
import com.briberia.icontrol.web.site.Site;
import com.briberia.icontrol.web.site.SiteFactory;
import com.briberia.icontrol.web.site.impl.ICWSiteFactory;
import com.briberia.monako.dao.DaoUrlEncoder;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.layout.MultiHeadLayoutBean;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class MonakoSiteFactory implements SiteFactory {
    //==========================================================================
    // ATTRIBUTES
    private ICWSiteFactory delegatedFactory = new ICWSiteFactory();

    //==========================================================================
    // PUBLIC METHODS
    public void deleteSite(Site site) {
        delegatedFactory.deleteSite(site);
    }

    public Vector getAllSites(InetAddress address) throws Exception {
        return delegatedFactory.getAllSites(address);
    }

    public Site getSite(InetAddress address, String name) throws MalformedURLException {
        return delegatedFactory.getSite(address, name);
    }

    public Site getSite(Page page) throws UnknownHostException {
        URL url = page.getLocation();
        if (url.getProtocol().equals("miranda.data.access")) {
            // The bean type encoded in the URL picks the branch: LAYOUT, HEADLESS_LAYOUT, or
            // rejection for anything else.
            BeanClassEnum beanType = DaoUrlEncoder.getInstance().decodeBeanType(url);
            if (beanType.equals(BeanClassEnum.LAYOUT)) {
                String layoutUrl = url.toString();
                // Strip the ".mpf" suffix
                layoutUrl = StringUtils.substringBeforeLast(layoutUrl, ".mpf");
                try {
                    // Reading the content loads the layout bean. An IOException is wrapped below,
                    // and content of any other type fails the cast.
                    MultiHeadLayoutBean bean = (MultiHeadLayoutBean) (new URL(layoutUrl)).getContent();
                    String roomUuid = bean.getRoomUUID();
                    if (roomUuid == null) {
                        throw new RuntimeException("getSite - The layout specified ("
                                                   + page
                                                   + ") doesn't belong to any known room!");
                    }
                    // The site is addressed by the layout's room, so the RoomSite constructor then
                    // loads that RoomBean.
                    URL roomUrl = DaoUrlEncoder.getInstance().encodeBeanUrl(BeanClassEnum.ROOM,
                                                                            roomUuid);
                    return new RoomSite(roomUrl);
                } catch (MalformedURLException ex) {
                    throw new IllegalArgumentException("getSite - The Page [" + page
                                                               + "] is not valid.");
                } catch (IOException ex) {
                    // initCause attaches the IOException, because this constructor takes no cause
                    // argument.
                    IllegalStateException e = new
                            IllegalStateException("getSite - A problem occured while retrieving the MultiHeadLayoutBean.");
                    e.initCause(ex);
                    throw e;
                }
            } else if (beanType.equals(BeanClassEnum.HEADLESS_LAYOUT)) {
                // Headless layouts resolve to the room-less site instead of reading a room UUID.
                return new GenericRoomSite();
            } else {
                throw new IllegalArgumentException("getSite - The Page [" + page + "] is not valid.");
            }
        } else {
            // Any other protocol is resolved by the wrapped factory.
            return delegatedFactory.getSite(page);
        }
    }

    public Site getSite(URL url) throws UnknownHostException {
        if (url.getProtocol().equals("miranda.data.access")) {
            BeanClassEnum beanType = DaoUrlEncoder.getInstance().decodeBeanType(url);
            // Only ROOM URLs are accepted here, so a layout URL passed to this method is rejected.
            if (beanType.equals(BeanClassEnum.ROOM)) {
                return new RoomSite(url);
            } else {
                throw new IllegalArgumentException("getSite - The URL [" + url
                                                           + "] is not a valid Room URL.");
            }
        } else {
            return delegatedFactory.getSite(url);
        }
    }

    public String getSiteVersion() {
        return delegatedFactory.getSiteVersion();
    }

    public void transferSite(Site site, URL destination) {
        delegatedFactory.transferSite(site, destination);
    }

    public Site getSiteFromWidget(URL url) throws UnknownHostException {
        // Any data access widget URL maps to the GenericRoomSite, whatever room it names.
        if (url.getProtocol().equals("miranda.data.access")) {
            return new GenericRoomSite();
        } else {
            return delegatedFactory.getSiteFromWidget(url);
        }
    }
}
