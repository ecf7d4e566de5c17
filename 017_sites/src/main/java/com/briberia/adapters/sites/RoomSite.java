package com.briberia.adapters.sites;

import com.briberia.icontrol.common.gui.filechooser.DirectoryService;
import com.briberia.icontrol.web.site.Site;
import com.briberia.icontrol.web.site.SiteException;
import com.briberia.icontrol.web.site.WidgetFileManager;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.dao.DaoUrlEncoder;
import com.briberia.monako.data.bean.Bean;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.room.RoomBean;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A site corresponding to a room.
 */
public class RoomSite implements Site {

    //==========================================================================
    // ATTRIBUTES
    private static final Log log = LogFactory.getLog(RoomSite.class);

    private URL location;
    private RoomBean room;

    // The paths for each category of element.
    private URL pagesPath;
    private URL imagesPath;
    private URL scriptsPath;
    private URL widgetPath;

    //==========================================================================
    // CONSTRUCTORS
    /**
     * Constructor
     *
     * @param siteUrl the RoomBean URL.
     */
    RoomSite(URL siteUrl) {
        // Null and any protocol other than "miranda.data.access" are rejected before any field is
        // set.
        if (siteUrl == null ||
            siteUrl.getProtocol().equals("miranda.data.access") == false) {
            throw new IllegalArgumentException("<init> - the URL [" + siteUrl
                                               + "] is not a RoomSite URL.");
        }

        location = siteUrl;
        try {
            String uuid = DaoUrlEncoder.getInstance().decodeUuid(siteUrl);
            // A blank UUID, as used by GenericRoomSite, leaves room null. getName and
            // getDirectoryService then dereference null, so subclasses with no room must override
            // what they use.
            if (StringUtils.isNotBlank(uuid) == true) {
                // Fetched through the URL's protocol handler; the content must be a RoomBean, or
                // the cast throws.
                this.room = (RoomBean) location.getContent();
            }
        } catch (IOException ex) {
            // A failed load is logged and the site is not built.
            log.error("<init> - Cannot retrieve our RoomBean!", ex);
            throw new IllegalArgumentException("<init> - Cannot retrieve the RoomBean of ["
                                               + siteUrl + "].", ex);
        }

        try {
            // Each base URL uses an empty UUID, so every RoomSite shares the same category paths
            // regardless of its room. If encoding fails, the remaining fields stay null and
            // construction still completes.
            this.pagesPath = DaoUrlEncoder.getInstance().encodeBeanUrl(BeanClassEnum.LAYOUT, "");
            this.imagesPath = DaoUrlEncoder.getInstance().encodeBeanUrl(BeanClassEnum.IMAGES, "");
            this.widgetPath = DaoUrlEncoder.getInstance().encodeBeanUrl(BeanClassEnum.WIDGETS, "");
            this.scriptsPath = DaoUrlEncoder.getInstance().encodeBeanUrl(BeanClassEnum.SCRIPT, "");
        } catch (MalformedURLException ex) {
            log.fatal(
                    "<init> - The URL for our diverse paths is malformed!",
                    ex);
        }
    }

    //==========================================================================
    // PUBLIC METHODS
    /**
     * Is this site located in the local filesystem or remote?
     *
     * @return Returns <code>true</code> if this site is local.
     */
    public boolean isLocal() {
        return true;
    }

    /**
     * Retrieves this site full name.
     *
     * @return the site name.
     */
    public String getName() {
        // The room UUID doubles as the per-site folder name in expandWidget.
        return room.getUUID();
    }

    /**
     * Exports this site to specified file. Not supported.
     *
     * @param targetFile the file to export this site.
     *
     * @throws UnsupportedOperationException Always thrown.
     */
    public void export(File targetFile) throws Exception {
        throw new UnsupportedOperationException("Cannot export a RoomSite for now.");
    }

    /**
     * Exports all referenced widgets. Not supported.
     *
     * @param target the folder to export the referenced widgets.
     *
     * @throws UnsupportedOperationException Always thrown.
     */
    public void downloadSiteWidgets(File target) throws Exception {
        throw new UnsupportedOperationException("Cannot export a RoomSite for now.");
    }

    /**
     * Transfer the site to the target. Not supported.
     *
     * @param target the destination of the site.
     *
     * @throws UnsupportedOperationException Always thrown.
     */
    public void transfer(String target) throws Exception {
        throw new UnsupportedOperationException("Cannot transfer a RoomSite for now.");
    }

    /**
     * Removes the site. Not supported.
     *
     * @throws UnsupportedOperationException Always thrown.
     */
    public void delete() throws Exception {
        throw new UnsupportedOperationException("Cannot delete a RoomSite for now.");
    }

    /**
     * Removes a page. Not supported.
     *
     * @param pageName the page name to remove.
     *
     * @throws UnsupportedOperationException Always thrown.
     */
    public void removePage(String pageName) throws Exception {
        throw new UnsupportedOperationException("Cannot remove a Page for now.");
    }

	/**
	 * Removes a widget from the site.
	 * <p>
	 * Unsupported operation.
	 * </p>
	 * 
     * @param widgetName the widget name.
     * @throws UnsupportedOperationException Always thrown.
	 */
	public void removeWidget(String widgetName) throws Exception {
        throw new UnsupportedOperationException("Cannot remove a Widget for now.");
    }

    /**
     * Retrieves this site URL.
     *
     * @return the RoomBean URL of this site.
     */
    public URL getLocation() {
        return location;
    }

    /**
     * Retrieves the pages directory.
     *
     * @return the pages directory.
     */
    public URL getPagesPath() {
        return pagesPath;
    }

    /**
     * Retrieves the scripts directory.
     *
     * @return the scripts directory.
     */
    public URL getScriptsPath() {
        return scriptsPath;
    }

    /**
     * Does this site contain a widget. Not implemented.
     *
     * @param widgetName the widget name.
     *
     * @throws UnsupportedOperationException Always thrown.
     */
    public boolean widgetExists(String widgetName) throws Exception {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    /**
     * Always throws, like the URL overload below.
     */
    public void addWidgetFile(File widgetFile, File destination) throws Exception {
        throw new UnsupportedOperationException("Not implemented yet.");
    }
    
    /**
     * Adds a widget to the site without changing its URL. Not implemented.
     * 
     * @param widgetUrl The location of the widget.
     * @param destination The sub-path of the widget within the site.
     * 
     * @throws UnsupportedOperationException Always thrown.
     */
    public void addWidgetFile(URL widgetUrl, File destination) throws Exception {
    	throw new UnsupportedOperationException("Not implemented yet.");
    }

    /**
     * Does this site contain a page. Not implemented.
     *
     * @param pageName the page name.
     *
     * @throws UnsupportedOperationException Always thrown.
     */
    public boolean pageExists(String pageName) throws Exception {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    /**
     * Adds a page to this site. Not implemented.
     *
     * @param pageFile The page.
     *
     * @throws UnsupportedOperationException Always thrown.
     */
    public void addPage(File pageFile) throws Exception {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    /**
     * Adds a script to this site. Not implemented.
     * 
     * @param scriptFile The script to add.
     * 
     * @throws UnsupportedOperationException Always thrown.
     */
	public void addScript(File scriptFile, boolean overwrite) throws Exception {
		throw new UnsupportedOperationException("Not implemented yet.");
	}
	
    /**
     * Retrieves all the pages that can be edited by ICP Studio. Not implemented.
     *
     * @throws UnsupportedOperationException Always thrown.
     */
    public Collection getAllICPPages() throws Exception {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    public List getAllPages() throws SiteException {
        try {
            // Layouts are selected by their roomUUID column (an empty UUID for a site without a
            // room). escapeSql doubles single quotes, so a UUID "a'b" is written as 'a''b' and
            // stays inside the literal.
            String query = "roomUUID='" + StringEscapeUtils.escapeSql(room == null ? "" : room.getUUID()) + "'";
            Bean[] layouts = DAOManager.getFactory().getBeanDAO(BeanClassEnum.LAYOUT).
                    executeSqlQuery(query);
            List layoutURLs = new ArrayList();

            // Null entries are skipped. Each layout is returned as a URL string, not a URL object.
            for (int x = 0; layouts != null && x < layouts.length; x++) {
                if (layouts[x] != null) {
                    URL url = DaoUrlEncoder.getInstance().encodeBeanUrl(BeanClassEnum.LAYOUT,
                                                                        layouts[x].getUUID());
                    layoutURLs.add(url.toString());
                }
            }
            return layoutURLs;
        } catch (DAOException e) {
            throw new SiteException("Cannot list layouts", e);
        } catch (DAOManagerException e) {
            throw new SiteException("Cannot list layouts", e);
        } catch (MalformedURLException e) {
            throw new SiteException("Cannot list layouts", e);
        }
    }

    /**
     * Retrieves all the widget folders. Not implemented.
     *
     * @throws UnsupportedOperationException Always thrown.
     */
    public Collection getAllWidgetsFolders() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    /**
     * Retrieves all the original widgets. Not implemented.
     *
     * @throws UnsupportedOperationException Always thrown.
     */
    public Collection getOriginalWidgets() throws Exception {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    /**
     * Retrieves the original widgets located under a specific folder. Not implemented.
     *
     * @param widgetsUrl the folder to look in.
     * @param recursive whether sub-folders are searched.
     *
     * @throws UnsupportedOperationException Always thrown.
     */
    public List getOriginalWidgets(URL widgetsUrl, boolean recursive) throws Exception {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    /**
     * Retrieves all the widgets. Not implemented.
     *
     * @throws UnsupportedOperationException Always thrown.
     */
    public List getAllWidgets() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    /**
     * Registers all this site's widget versions. Not implemented.
     *
     * @throws UnsupportedOperationException Always thrown.
     */
    public void registerWidgetVersions() throws Exception {
        throw new UnsupportedOperationException("Not implemented yet.");
    }

    /**
     * Retrieves all the scripts. Not implemented.
     *
     * @throws UnsupportedOperationException Always thrown.
     */
    public List getAllScripts() {
        throw new UnsupportedOperationException("Not implemented yet.");
    }
	
	/**
	 * Backgrounds, link images and CP set images all share the single images base path.
	 */
	public URL getBackgroundPath() {
		return imagesPath;
	}
	
	public URL addBackground(File backgroundFile) throws Exception {
		throw new UnsupportedOperationException("Not implemented yet.");
	}
	
	public Collection getAllBackgrounds() throws Exception {
		throw new UnsupportedOperationException("Not implemented yet.");
	}
	
	public URL removeBackground(String backgroundName) throws Exception {
		throw new UnsupportedOperationException("Not implemented yet.");
	}
	
	public URL getLinksImagesPath() {
		return imagesPath;
	}
	
	public void addLinkImage(File imageFile) throws Exception {
		throw new UnsupportedOperationException("Not implemented yet.");
	}
	
	public Collection getAllLinksImages() throws Exception {
		throw new UnsupportedOperationException("Not implemented yet.");
	}
	
	public URL getCPSetImagesPath() {
		return imagesPath;
	}
	
	public void addCPSetImage(File imageFile) throws Exception {
		throw new UnsupportedOperationException("Not implemented yet.");
	}
	
	public Collection getAllCPSetImages() throws Exception {
		throw new UnsupportedOperationException("Not implemented yet.");
	}
	
	public URL getWidgetLocation() {
		return widgetPath;
	}
	
	/**
	 * Expands the widget in a temporary location.
	 * <p>
	 * The widget will be expanded in:
	 * (widget temporary directory)/(site name)/(widget path without ".mwf")/
	 * </p>
	 * 
	 * @param location The widget location, resolved against the widget location of this site.
	 * 
	 * @return The expanded widget location.
	 */
	public URL expandWidget(String location) throws Exception {
		// location is resolved relative to the widget base; an absolute URL replaces the base
		// entirely.
		URL widgetURL = new URL(getWidgetLocation(), location);
		// Example: with base W and location "a/b.mwf", the relative name is "a/b", and the widget
		// expands under (temp)/(site name)/a/b/. A URL outside W yields an empty relative name.
		String relativeWidgetName = StringUtils.substringAfter(widgetURL.toString(), getWidgetLocation().toString());
		// A name without ".mwf" is kept whole.
		relativeWidgetName = StringUtils.substringBefore(relativeWidgetName, ".mwf");
		URL tempURL = WidgetFileManager.getInstance().getTempDir().toURL();
		// The trailing "/" marks the output as a directory, so later resolution stays inside it.
		// getName must be usable here.
		URL outputURL = new URL(tempURL, getName() + "/" + relativeWidgetName + "/");
		
		File outputLocation = new File(outputURL.getPath());
		return WidgetFileManager.getInstance().expandWidget(widgetURL, outputLocation);
	}

    public DirectoryService getDirectoryService() {
        // Builds a new service, and so a full node cache and layout descriptor lookup, on every
        // call. No filter is applied, so every node is accepted.
        return (new RoomDirectoryService(room, null));
    }

    /**
     * Returns without doing anything, unlike transfer(String), which throws.
     */
    public void transfer(String target, boolean overwrite) throws Exception {
    }

    /**
     * Returns without doing anything.
     */
    public void deleteDownloadedSiteWidgets(File target) throws Exception {
    }

    public RoomBean getRoomBean() {
        return room;
    }
}
