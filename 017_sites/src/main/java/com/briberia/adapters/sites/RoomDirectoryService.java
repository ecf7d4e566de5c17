package com.briberia.adapters.sites;

import com.briberia.adapter.vroom.data.LayoutNode;
import com.briberia.adapter.vroom.server.mbeans.LayoutManager;
import com.briberia.adapter.vroom.server.mbeans.LayoutManagerMBean;
import com.briberia.commons.lang.ServiceException;
import com.briberia.commons.management.JmxConnectionManager;
import com.briberia.icontrol.common.gui.filechooser.DirectoryFile;
import com.briberia.icontrol.common.gui.filechooser.DirectoryService;
import com.briberia.monako.dao.BeanDAO;
import com.briberia.monako.dao.DAOException;
import com.briberia.monako.dao.DAOManager;
import com.briberia.monako.dao.DAOManagerException;
import com.briberia.monako.dao.DaoUrlEncoder;
import com.briberia.monako.dao.NotFoundException;
import com.briberia.monako.data.bean.BeanClassEnum;
import com.briberia.monako.data.bean.room.RoomBean;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.Icon;
import javax.swing.UIManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Monako directory service.
 */
public class RoomDirectoryService implements DirectoryService {

    //==========================================================================
    // ATTRIBUTES
    private static final Log log = LogFactory.getLog(RoomDirectoryService.class);

    /**
     * Read once, when the class loads, from the look and feel installed at that time.
     */
    private static Icon iconDirectory = UIManager.getIcon("FileView.directoryIcon");
    private static Icon iconFile = UIManager.getIcon("FileView.fileIcon");
    /**
     * These strings are both the filter names accepted by acceptFilter and the values returned by
     * getTypeDescription.
     */
    private static String DIRECTORY_DESCRIPTION = "directory",
            FILE_DESCRIPTION = "file";

    /**
     * The three maps are kept in step: updateCache adds a node to all three and removeFromCache
     * removes it from all three. pathToFileMap is keyed by File.getPath().
     */
    private HashMap nodeToFileMap = new HashMap();
    private HashMap fileToNodeMap = new HashMap();
    private HashMap pathToFileMap = new HashMap();

    private LayoutNode rootNode;
    private String roomName;

    /**
     * Null accepts every node.
     */
    private final NodeFilter filter;

    //==========================================================================
    // CONSTRUCTORS
    /**
     * Constructor
     *
     * @param room The room whose layouts are listed.
     * @param filter A LayoutNode filter, or <code>null</code> to accept every node.
     */
    public RoomDirectoryService(RoomBean room, NodeFilter filter) {
        // Must be set before updateNodes below, because updateCache consults the filter.
        this.filter = filter;
        // Read before updateNodes because the root File is named after the room, not after the
        // root node.
        roomName = room.getFriendlyName();

        // get the layout descriptors
        LayoutManagerMBean manager = getLayoutManager();
        LayoutNode root;
        // Only a ServiceException turns into null; in that case the descriptors are read
        // in-process.
        if (manager == null) {
            // no MBean server available, retrieve the descriptors locally
            root = LayoutManager.retrieveLayoutDescriptors();
        } else {
            root = manager.getLayoutDescriptors();
        }

        // find the room layout descriptor
        LayoutNode[] rooms = root.getChildren();
        LayoutNode ourRoom = null;
        if (rooms != null) {
            for (LayoutNode room2 : rooms) {
                // Room descriptors are matched by comparing their friendly name with the room
                // UUID.
                if ((room2.getFriendlyName()).equals(room.getUUID())) {
                    ourRoom = room2;
                    break;
                }
            }
        }
        // With no matching descriptor, a bare node named by the room UUID stands in as the root,
        // so the service is still built.
        if (ourRoom == null) {
            ourRoom = new LayoutNode(room.getUUID());
        }

        updateNodes(ourRoom);
    }

    /**
     * @return the LayoutManagerMBean or <code>null</code> if it can't be retrieved.
     */
    private LayoutManagerMBean getLayoutManager() {
        // get the mbeaninfo of the layout manager
        String urls = System.getProperty("com.briberia.adapters.vroom.jmxurl",
                                         "service:jmx:rmi:///jndi/rmi://localhost:8086/jmxrmi");
        // The system property overrides the default JMX address.
        try {
            LayoutManagerMBean layoutMBean = (LayoutManagerMBean) JmxConnectionManager.
                    getInstance().getMBeanProxy(urls,
                                                LayoutManagerMBean.MBEAN_NAME,
                                                LayoutManagerMBean.class,
                                                0);
            return layoutMBean;
        } catch (ServiceException e) {
            log.warn("cannot connect to Layout MBean server", e);
        }
        return null;
    }

    //==========================================================================
    // PUBLIC METHODS
    /**
     * Resets the directory service so it can be used with the specified tree.
     *
     * @param aRootNode the root node.
     */
    public void updateNodes(LayoutNode aRootNode) {
        // Checked before any state changes, so a null argument leaves the previous tree and cache
        // in place.
        if (aRootNode == null) {
            throw new IllegalArgumentException("The root node cannot be null!");
        }
        this.rootNode = aRootNode;
        // Cleared first so entries from a previous tree do not survive the rebuild.
        flushCache();
        updateCache(aRootNode, null);
    }

    /**
     * Retrieves the File for the specified path.
     *
     * @param pathname the path of the File.
     *
     * @return the File at the specified path or <code>null</code> if there is none.
     */
    public File getFile(String pathname) {
        // Exact string match on File.getPath(); a path with a different prefix may need normalize
        // first.
        return (File) pathToFileMap.get(pathname);
    }

    /**
     * Retrieves the LayoutNode for the specified file.
     *
     * @param aFile the File.
     *
     * @return the LayoutNode corresponding to the File <b>for which we already have an associated LayoutNode</b> or <code>null</code>
     *         if no LayoutNode can be found for that File.
     */
    public LayoutNode getNode(File aFile) {
        return (LayoutNode) fileToNodeMap.get(aFile);
    }

    /**
     * Retrieves the File corresponding to the specified LayoutNode.
     *
     * @param node the LayoutNode for which we want to retrieve the corresponding File.
     *
     * @return the File corresponding to this LayoutNode.
     */
    public File getFile(LayoutNode node) {
        return (File) nodeToFileMap.get(node);
    }

    /**
     * Flushes all the Node/File mapping.
     */
    private void flushCache() {
        nodeToFileMap.clear();
        fileToNodeMap.clear();
        pathToFileMap.clear();
    }

    /**
     * Updates the mapping between the children of the node and their corresponding File.
     */
    private void updateCache(LayoutNode aNode, File aParentFile) {
        File currentFile = null;
        // Nodes with a null or empty friendly name get no File, and neither does any node below
        // them.
        if (aNode == null || StringUtils.isEmpty(aNode.getFriendlyName()) == true) {
            // Do nothing.
            return;
        }
        // Don't add the file to the cache if we filter it out.
        if (filter != null && filter.acceptNode(aNode) == false) {
            // A rejected node is also detached from its parent, so the LayoutNode tree itself is
            // pruned. Later getChildren calls then see only the accepted nodes. The node's subtree
            // is never visited.
            removeFromCache(aNode);
        } else {
            // Three cases: a child is named under its parent's File; a parentless non-root node
            // becomes a top-level File under its own name; the root becomes a top-level File named
            // after the room.
            if (aParentFile != null) {
                currentFile = new DirectoryFile(aParentFile, aNode.getFriendlyName(), this);
            } else if (aNode != this.rootNode) {
                // This is an error.
                log.warn("updateCache - A node doesn't have a parent but is not the root node!");
                currentFile = new DirectoryFile((String) null, aNode.getFriendlyName(), this);
            } else {
                currentFile = new DirectoryFile((String) null, roomName, this);
            }
            nodeToFileMap.put(aNode, currentFile);
            fileToNodeMap.put(currentFile, aNode);
            // If two nodes produce the same path, the later one replaces the earlier in
            // pathToFileMap. Both stay in the other two maps.
            pathToFileMap.put(currentFile.getPath(), currentFile);
            if (aNode.getChildren() != null) {
                LayoutNode[] children = aNode.getChildren();
                if (children != null) {
                    for (LayoutNode element : children) {
                        updateCache(element, currentFile);
                    }
                }
                // If all the children have been filtered out, we remove this node
                // from the cache.
                if (aNode.getChildren().length == 0 && aParentFile != null) {
                    removeFromCache(aNode);
                }
            }
        }
    }

    /**
     * Removes the LayoutNode from the cache. Also removes it from its parent's children list.
     *
     * @param node The LayoutNode to remove from the cache.
     */
    private void removeFromCache(LayoutNode node) {
        // Remove it from its parent's children list.
        LayoutNode parent = node.getParent();
        if (parent != null) {
            parent.removeChild(node);
        }
        // Remove it from the cache.
        File oldFile = (File) nodeToFileMap.remove(node);
        // A node filtered out before it was cached has no File; then only the detach above takes
        // effect.
        if (oldFile != null) {
            fileToNodeMap.remove(oldFile);
            pathToFileMap.remove(oldFile.getPath());
        }
    }

    /**
     * Returns a list of the leaf File of the subtree corresponding to the File stored at this path.
     * <p>
     * This method can be called only after the <code>updateNodes()</code> method is called.
     * That is where the list of File is built.
     * </p>
     *
     * @param pathname The directory path of the file we want to get.
     *
     * @return A list of the leaf File below the starting File, or the starting File itself if it has no children.
     */
    public List getFiles(String pathname) {
        // An unknown path gives a null starting File, and the result is then a list holding one
        // null entry.
        File startingFile = getFile(pathname);
        List children = new ArrayList();
        updateFiles(startingFile, children);
        return children;
    }

    /**
     * Puts all the leaf File of the subtree starting at the specified File, recursively, in
     * the List passed as argument.
     *
     * @param file The File where the traversal starts.
     * @param files The List where we put the File.
     */
    private void updateFiles(File file, List files) {
        // A File counts as a leaf when its node has no children array. A directory with an empty
        // array adds nothing. A child node without a cached File shows up as null and is added as
        // a null entry.
        File[] children = getChildren(file, false);

        if (children != null) {
            for (File element : children) {
                updateFiles(element, files);
            }
        } else {
            files.add(file);
        }
    }

    /**
     * Checks if the specified File exists in this directory service.
     * <p>
     * Before using this method, please make sure that you've initialized the RoomDirectoryService by
     * calling the <code>updateNodes()</code> method.
     * </p>
     *
     * @param aFile the file we want to check it's existence.
     */
    public boolean exists(File aFile) {
        LayoutNode node = (LayoutNode) fileToNodeMap.get(aFile);
        return (node != null);
    }

    /**
     * Checks if the specified File can be written to on the file system.
     * <p>
     * We can never write to a Monako directory, so this method always return false.
     * </p>
     * <p>
     * Before using this method, please make sure that you've initialized the RoomDirectoryService by
     * calling the <code>updateNodes()</code> method.
     * </p>
     *
     * @param aFile the file we want to check it's writability.
     *
     * @return <code>true</code> if the file can be written to on the file system; <code>false</code> otherwise.
     */
    public boolean canWrite(File aFile) {
        return false;
    }

    /**
     * Renames/moves the <code>src</code> File to the destination <code>dest</code>.
     * This method always returns false because we can never rename a Monako directory or its files.
     *
     * @param src   the source File to rename/move.
     * @param dest  the destination where to rename/move the source File.
     *
     * @return <code>true</code> if this File was successfully renamed/moved; <code>false</code> otherwise.
     */
    public boolean renameTo(File src, File dest) {
        return false;
    }

    /**
     * Deletes the specified File.
     * <p>
     * This methods always return <code>false</code> because we never delete a Monako directory.
     * </p>
     *
     * @param aFile the file we want to delete.
     * @return <code>true</code> if the files were successfully deleted; <code>false</code> otherwise.
     */
    public boolean delete(File aFile) {
        return false;
    }

    /**
     * Retrieves the list of files contained in a directory. If the <code>aDir</code> File argument is not
     * a directory, the result is null.
     *
     * @param aDir the File directory to get a file list of.
     * @param useFileHiding does this method use file hiding?.
     *
     * @return array of files contained in <code>dir</code> or empty array of files if <code>dir</code> is empty.
     */
    public File[] getChildren(File aDir, boolean useFileHiding) {
        // Returns null for a File that is not cached and for a leaf node. Returns an empty array
        // for a node with an empty children list. useFileHiding is ignored.
        File[] childrenFiles = null;
        LayoutNode node = (LayoutNode) fileToNodeMap.get(aDir);
        if (node != null) {
            LayoutNode[] children = node.getChildren();
            if (children != null) {
                childrenFiles = new File[children.length];
                File childFile = null;
                for (int i = 0; i < children.length; i++) {
                    childFile = (File) nodeToFileMap.get(children[i]);
                    childrenFiles[i] = childFile;
                }
            }
        }
        return childrenFiles;
    }

    /**
     * Returns the <code>File</code> of this DirectoryService's root.
     *
     * @return the <code>File</code> of this DirectoryService's root.
     */
    public File getRoot() {
        File rootFile = null;

        if (rootNode != null) {
            rootFile = (File) nodeToFileMap.get(rootNode);
        }

        return rootFile;
    }

    /**
     * Retrieves the File type for the specified File.
     * This method returns 1 (container) if the File's node has a children list
     * (it is always considered as a directory), or 2 (data) for any other File.
     *
     * @return the file type.
     */
    public int getType(File aFile) {
        // A File that is not cached counts as data (2).
        int type = 2;
        LayoutNode node = (LayoutNode) fileToNodeMap.get(aFile);
        if (node != null) {
            if (node.getChildren() != null) {
                type = 1;
            }
        }
        return type;
    }

    /**
     * Does the specified File can be traversed if it is a directory.
     *
     * @return if the <code>aFile</code> can be traversed if it is a directory; <code>false</code> otherwise.
     */
    public boolean isTraversable(File aFile) {
        return isDirectory(aFile);
    }

    /**
     * Is the specified File a directory?
     *
     * @return <code>true</code> if <code>aFile</code> is a directory; <code>false</code> otherwise.
     */
    public boolean isDirectory(File aFile) {
        boolean isDirectory = false;
        if (getType(aFile) == 1) {
            isDirectory = true;
        }
        return isDirectory;
    }

    /**
     * Creates a new folder in the specified File directory.
     *
     * @param aContainingDir the parent directory File.
     *
     * @return the created folder or <code>null</code> if the folder was not created.
     */
    public File createNewFolder(File aContainingDir) {
        return null;
    }

    /**
     * Does the current File match the file filter specified.
     *
     * @param aFile the File to filter.
     * @param aCurrentFilter the file filter used for filtering.
     *
     * @return <code>true</code> if <code>aFile</code> matches <code>aCurrentFilter</code>; <code>false</code> otherwise.
     */
    public boolean acceptFilter(File aFile, String aCurrentFilter) {
        boolean isAcceptable = false;
        boolean isDirectory = isDirectory(aFile);
        if (isDirectory) {
            // aCurrentFilter must not be null. Only an exact "directory" or "file" matches; any
            // other filter string rejects every File.
            if (aCurrentFilter.equals(DIRECTORY_DESCRIPTION)) {
                isAcceptable = true;
            }
        } else {
            if (aCurrentFilter.equals(FILE_DESCRIPTION)) {
                isAcceptable = true;
            }
        }
        return isAcceptable;
    }

    /**
     * Returns the type description of the specified file as a String,
     * either "directory" or "file".
     *
     * @param aFile the File we want to get a description of.
     *
     * @return the File type description.
     */
    public String getTypeDescription(File aFile) {
        String description = FILE_DESCRIPTION;
        if (getType(aFile) == 1) {
            description = DIRECTORY_DESCRIPTION;
        }
        return description;
    }

    /**
     * Retrieves a human readable description for a specified File.
     * The description is the String that will be displayed to the user to identify
     * the provided File.
     *
     * @param aFile the File to retrieve a description of.
     *
     * @return the human readable description or <code>null</code> if there isn't any.
     */
    public String getFileDescription(File aFile) {
        LayoutNode node = getNode(aFile);
        if (node != null) {
            return node.getDescription();
        }
        return null;
    }

    /**
     * Normalizes the path to start from the directory's root.
     *
     * @param pathname The File's path.
     *
     * @return the normalized File's path.
     */
    public String normalize(String pathname) {
        String normalizedPath = pathname;
        // Normalize the path only if it contains the directory root path.
        // Otherwise, return the non-normalized path.
        String rootPath = getRoot().getPath();
        int index = pathname.indexOf(rootPath);
        if (index > -1) {
            normalizedPath = pathname.substring(index);
        }
        return normalizedPath;
    }

    /**
     * Retrieves the system icon for the specified File.
     *
     * @param aFile the File we retrieve an icon for.
     * @return the system icon for the File.
     */
    public Icon getIcon(File aFile) {
        Icon icon = null;
        if (isDirectory(aFile)) {
            icon = iconDirectory;
        } else {
            icon = iconFile;
        }
        return icon;
    }

    /**
     * Gets the date this file was last modified, in ms.
     *
     * @param aFile the File to know the last modification of.
     *
     * @return the File's last modification date in ms.
     */
    public long lastModified(File aFile) {
        LayoutNode node = getNode(aFile);
        long time = 0L;
        if (node != null) {
            try {
                // Opens a connection on every call. The result stays 0 for a File that is not
                // cached and on any failure.
                URL nodeUrl = DaoUrlEncoder.getInstance().encodeBeanUrl(BeanClassEnum.LAYOUT,
                                                                        node.getUUID());
                time = nodeUrl.openConnection().getLastModified();
            } catch (MalformedURLException ex) {
                log.info("lastModified - The layout '" + node.getUUID() +
                         "' cannot be converted to a URL.", ex);
            } catch (IOException ex) {
                log.info("lastModified - Cannot open a connection on the layout '" +
                         node.getUUID() + "'.", ex);
            }
        }
        return time;
    }

    /**
     * Is the specified File hidden?
     *
     * @return <code>true</code> if <code>aFile</code> is a hidden file; <code>false</code> otherwise.
     */
    public boolean isHidden(File aFile) {
        return false;
    }

    /**
     * Gets the file length in bytes.
     *
     * @param aFile the file we want to know the length of.
     *
     * @return the file length in bytes or -1 if it cannot be determined.
     */
    public long getLength(File aFile) {
        LayoutNode node = (LayoutNode) fileToNodeMap.get(aFile);
        long length = -1;
        if (node != null) {
            if (node.getUUID() != null) {
                try {
                    // The length is what available() reports on the freshly opened layout stream.
                    // It is -1 for a File that is not cached, a node without a UUID, no stream, or
                    // any caught error.
                    BeanDAO dao = DAOManager.getFactory().getBeanDAO(BeanClassEnum.LAYOUT);
                    InputStream is = dao.getInputStream(node.getUUID());
                    if (is == null) {
                        return -1L;
                    } else {
                        try {
                            return is.available();
                        } finally {
                            is.close();
                        }
                    }
                } catch (DAOException ex) {
                    log.error("getLength - Cannot retrieve the Bean.", ex);
                } catch (DAOManagerException ex) {
                    log.error("getLength - Cannot retrieve the DAOFactory.", ex);
                } catch (NotFoundException ex) {
                    log.error("getLength - The Bean cannot be found", ex);
                } catch (IOException ex) {
                    log.error("getLength - Problem reading the Bean InputStream.", ex);
                }
            }
        }
        return length;
    }

    /**
     * Gets the address of a file
     *
     * @param file The file to retrieve the address of
     *
     * @return The file address, or <code>null</code> if it cannot be determined
     */
    public String getLocation(File file) {
        LayoutNode node = (LayoutNode) fileToNodeMap.get(file);
        if (node != null && node.getUUID() != null) {
            try {
                // Gives the layout bean URL as a string. It is null for a File that is not cached,
                // a node without a UUID, or an encoding failure.
                URL beanUrl = DaoUrlEncoder.getInstance().encodeBeanUrl(BeanClassEnum.LAYOUT, node.getUUID());
                return beanUrl.toString();
            } catch (MalformedURLException ex) {
                log.error("getLocation - Cannot retrieve the Bean URL.", ex);
            }
        }
        return null;
    }
}
