package com.fh.crococryptmirror.crypto;

import com.fh.crococryptmirror.datafile.Container;
import com.fh.crococryptmirror.ui.Resource;
import com.fh.crococryptmirror.ui.T;
import com.fh.crococryptmirror.utils.Ini;
import com.fh.crococryptmirror.utils.Lin;
import com.fh.crococryptmirror.utils.P;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ContainerStore {
    //Container storage mapped by their base directory
    private static final HashMap<String, Container> base2cont = new HashMap<String, Container>();

    //Sorted container storage after source directory
    private static final ArrayList<Container> conts = new ArrayList<Container>();

    //Messages for containers which failed loading or whose source is missing
    public static final ArrayList<String> notloaded_messages = new ArrayList<String>();

    public static final String CONTAINERFILE = ".container";
    public static final File containerFile(String path) {
        return containerFile(new File(path));
    }

    public static final File containerFile(File path) {
        return new File(path, CONTAINERFILE);
    }

    /** Initializes the instance by loading all containers which are known to the resource file .*/
    public static final void init() {
        //Get container paths of all containers from resource file
        Lin containers = Resource.getContainer();

        //Load each container from file
        for(int i=0; i<containers.length(); ++i) {
            // Stored paths may be portable-relative, so they are resolved before loading; a null
            // result is reported to the user and the entry is skipped rather than aborting init.
            Container tmp = load(optReadPortablePath(containers.get(i)));

            //Show notification to user if container cannot be found
            if(tmp==null)
                notloaded_messages.add(T.Load_nocontainer.msg(containers.get(i)));

            //Add if successfully loaded
            else {
                //Warn user if the container source cannot be found
                if(!tmp.getSourceFile().exists())
                    notloaded_messages.add(T.Load_nosource.msg(tmp.getSourceFile()));

                //Store in lists for fast access
                put(tmp);
            }
        }
    }

    /**
     * Loads the Ini from disk before reading values; autosync counts as enabled only when the
     * stored value is exactly 1.
     */
    public static final Container load(Ini i) {
        i.load();
        return Container.make(
            i.getDirectoryPath(),
            i.get(P.src),
            i.getLong(P.keyid),
            i.getB64(P.s),
            i.getInt(P.autosync)==1,
            CryptoCentral.getCrypto());
    }

    public static final Container load(String path) {
        final File f = containerFile(path);
        // Requires a regular file longer than one byte; an empty or one-byte .container file is
        // treated as no container and yields null.
        if(f.exists() && f.isFile() && f.length()>1)
            return load(new Ini(f));
        else
            return null;
    }

    /**
     * Matches containers whose source is the given path or a folder above it, so a source "/a/b"
     * matches "/a/b/c" but not "/a/bc".
     */
    public static final ArrayList<Container> getContainersFromSource(String startswithPath) {
        ArrayList<Container> buf = new ArrayList<Container>();
        for(Container c : conts)
            if(c.isSource(startswithPath))
                buf.add(c);
        return buf;
    }

    public static final ArrayList<Container> getContainersFromSource(ArrayList<Container> sublist, String startswithPath) {
        ArrayList<Container> buf = new ArrayList<Container>();
        for(Container c : sublist)
            if(c.isSource(startswithPath))
                buf.add(c);
        return buf;
    }

    public static final ArrayList<Container> getAll() {return conts;}

    /**
     * Read-only containers are excluded here but still included by getSyncContainers.
     */
    public static final String[] getSyncSources() {
        ArrayList<String> arr = new ArrayList<String>();
        for(Container c : conts)
            if(c.isAutosync() && !c.isReadonly())
                arr.add(c.getSourceString());
        return arr.toArray(new String[arr.size()]);
    }

    public static final ArrayList<Container> getSyncContainers() {
        ArrayList<Container> arr = new ArrayList<Container>();
        for(Container c : conts)
            if(c.isAutosync())
                arr.add(c);
        return arr;
    }

    public static final int size() {return conts.size();}
    public static final int getOrderid(Container c) {return conts.indexOf(c);}

    /** Finds a Container for a given base directory.*/
    public static final Container getContainerFromBase(File path) {
        // The map is keyed by getBaseString, so a lookup only finds a container if the canonical
        // path equals that string; the absolute path is used if canonicalization throws.
        try {return base2cont.get(path.getCanonicalPath());}
        catch (Exception e) {return base2cont.get(path.getAbsolutePath());}
    }
    public static final Container getContainerFromBase(String path) {
        try {return base2cont.get(path);}
        catch (Exception e) {return base2cont.get(path);}
    }

    /** Adds a Container to the instance structures.
     * IMPORTANT: Does not check anything, expects that the Container is proper loaded and is not in any list yet.*/
    private static final void put(Container c){
        base2cont.put(c.getBaseString(), c);
        conts.add(c);
        // The list is re-sorted by source string on every put, so getOrderid and getAll reflect
        // source order, and any index obtained before a put can shift.
        Collections.sort(conts, new Comparator<Container>(){public int compare(Container c1, Container c2){
            return c1.getSourceString().compareTo(c2.getSourceString());
        }});
    }

    public static final void remove(Container c){
        base2cont.remove(c.getBaseString());
        conts.remove(c);
        // The resource entry is removed under its portable form, which must match the form written
        // by registerNew or registerExisting for the removal to take effect.
        Resource.getContainer().remove(optWritePortablePath(c.getBaseString()));
        Resource.getContainer().save();
    }

    /** Creates a new Container for a given Ini file.
     * If the Ini file effectively contains a container does not get checked. */
    public static final void registerNew(Ini containerfile) {
        //Try to regenerate the container from the file
        Container c = load(containerfile);

        //Say that the container is located here in the resource file
        Resource.getContainer().add(optWritePortablePath(containerfile.getDirectoryPath()));
        // The resource file is saved before the container is added to the runtime lists.
        Resource.getContainer().save();

        //Add to runtime resources
        put(c);
    }

    /** Registers an already loaded container in the resource file and the runtime lists. */
    public static final void registerExisting(Container c){
        //Skip if already registered
        if(conts.contains(c))
            return;

        //Say that the container is located here in the resource file
        Resource.getContainer().add(optWritePortablePath(c.getBaseString()));
        Resource.getContainer().save();

        //Add to runtime resources
        put(c);
    }

    /** Writes the container object values to the Ini file which represents the container. */
    public static final void saveContainer2File(Container c){
        // The .container file is rewritten from the object's values: salt, source, key id and
        // autosync as 1 or 0.
        Ini ini = new Ini(containerFile(c.getBaseFile()));
        ini.setB64(P.s, c.getEncsalt());
        ini.set(P.src, c.getSourceString());
        ini.set(P.keyid, c.keyid());
        ini.set(P.autosync, c.isAutosync()?1:0);
        ini.save();
    }

    /** In case we are in portable mode, converts the portable (with shorter path) to the "real" path.
     * In normal mode, the path gets passed through. */
    private static final String optReadPortablePath(String path){
        // Paths starting with a separator, a drive letter like "C:" or a UNC "\\" prefix are
        // returned unchanged; anything else is taken as relative to the portable container, and an
        // empty string means the portable container itself.
        if(Resource.isPortable()){
            //Handle null
            if(path==null)
                return null;
            //Handle empty file (that means we just want the location where it is in portable mode)
            else if(path.length()==0)
                return Resource.getPortableContainerString();
            //Handle absolute path
            else if(path.charAt(0)==File.separatorChar)
                return path;
            //Handle absolute dos path
            else if(((path.length()>1 && path.charAt(1)==':') || path.startsWith("\\\\")))
                return path;
            //Relative path, resolved against the portable container
            else
                return new File(Resource.getPortableContainer(),path).getAbsolutePath();
        }
        return path;
    }
    /** In case we are in portable mode, converts the "real" path to a portable (with shorter) path.
     * In normal mode, the path gets passed through. */
    private static final String optWritePortablePath(String path){
        if(Resource.isPortable()){
            //Handle null
            if(path==null)
                return null;
            //Only convert paths inside the portable container
            if(path.startsWith(Resource.getPortableContainerString())){
                // Strips the portable container prefix and one leading separator, so
                // "<portable>/a/b" is stored as "a/b" and read back by optReadPortablePath as
                // relative to the portable container.
                path=path.substring(Resource.getPortableContainerString().length(), path.length());
                if(path.length()>0 && path.charAt(0)==File.separatorChar)
                    path=path.substring(1, path.length());
            }
            return path;
        }
        return path;
    }
}
