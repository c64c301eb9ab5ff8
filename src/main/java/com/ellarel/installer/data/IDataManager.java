/*
 * Loads the installer's install data lazily and keeps it in an enum singleton. getInstallData
 * triggers load, which first tries a Java-serialized copy stored in a zip under the installer's
 * data directory. If that is disabled or fails, load JAXB-unmarshals an XML entry from the zipped
 * data file instead. Either way the result goes through fixIData, which replaces the packages with
 * deep clones whose upgrade links point inside the cloned set. fixModuleSelection then adjusts
 * module selection and visibility and drops products that are not meant for the install platform.
 * The located file paths are cached in static fields, and getUpdateData redirects one of them for
 * the length of its own load.
 */
package com.ellarel.installer.data;

import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.data.adapters.LoadException;
import com.ellarel.installer.data.adapters.XmlAdapter;
import com.ellarel.installer.utils.LocalizedException;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.Serialization;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.slf4j.Logger;

/**
 * This singleton provides access to the InstallData. When the singleton in <b>loaded</b>
 * the install data is deserialized or unmarshalled from the data file. A lot of cleanup is performed on the
 * in memory representation of the install data that is not included in the XML file
 * to make it easier to work with by the client application.
 */
public enum IDataManager {

    /**
     * The single instance whose install and update fields hold the loaded data; the public methods
     * are static and reach that state through INSTANCE.
     */
    INSTANCE ;



    /**
     * Holds the result of load; it is null until the first successful getInstallData or
     * setInstall, and it stays null after a failed load, so the next call retries.
     */
    private InstallData install = null;
    /**
     * Holds the result of getUpdateData; once filled, it is returned for any later call, whatever
     * file that call passes.
     */
    private UpdateData update = null;

    private static final Logger LOGGER = LogUtils.getLogger("com.ellarel.installer.data.IDataManager");

    /**
     * Cached location of the serialized data zip; null means either not yet resolved or nothing
     * was found on the last search.
     */
    private static File absSerIDataFile;
    /**
     * Cached location of the XML data zip; getUpdateData swaps it temporarily and restores it
     * afterwards.
     */
    private static File absIDataFile = null;

    /**
     * Tries the serialized copy first and unmarshals XML only when deSerialize returns false. Each
     * failure of the XML path is logged and rethrown as a LocalizedException that carries the
     * original message, so callers handle a single exception type.
     */
    private static void load() throws LocalizedException {

        if (deSerialize()){
            return;
        }

        try {
            unMarshal();
            LOGGER.debug("idata is now ready after completing necessary adjustments.");
        } catch (FileNotFoundException e) {
            String m = "Fatal error, could not find the idata file. ";
            LOGGER.error(m,e);
            throw new LocalizedException(m + e.getMessage());
        } catch (JAXBException e) {
            String m = "Fatal error while loading the idata file.";
            LOGGER.error(m,e);
            throw new LocalizedException(m + ", " + e);
        } catch (Exception e) {
            String m = "Fatal error while loading the idata file.";
            LOGGER.error(m,e);
            throw new LocalizedException(m + " " + e.getMessage());
        }

    }

    private static boolean deSerialize() {

        // Deserialization runs unless USE_DESERIALIZATION resolves to something other than the
        // exact string "true"; when it is not set, the default is "true".
        if (RuntimeUtilities.getEnvOrProperty("USE_DESERIALIZATION", "true").equals("true")){

            try {
                File f = getIDataSerFile();
                // No serialized zip exists in the data directory, so returning false lets load
                // fall back to XML.
                if (f == null) {
                    return false;
                }
                long start = System.currentTimeMillis();

                try (InputStream is = getInputStream(f);
                        ObjectInputStream ois = new ObjectInputStream(is);){
                    Object obj = ois.readObject();

                    // An UpdateData is also stored in the install field; fixIData returns the same
                    // type it is given.
                    if ( obj instanceof  UpdateData) {
                        UpdateData ud = (UpdateData)obj;
                        INSTANCE.install = fixIData(ud);
                    } else {
                        InstallData instData = (InstallData) obj;
                        INSTANCE.install = fixIData(instData);
                    }

                    LOGGER.trace("loaded serialized file");

                    long now = System.currentTimeMillis();
                    long gone = now - start;
                    // Splits the elapsed milliseconds into whole minutes and the remaining
                    // seconds, e.g. 125000 ms gives 2 min and 125 - 120 = 5 sec.
                    String elapsedTime =String.format("%d min, %d sec",
                            TimeUnit.MILLISECONDS.toMinutes(gone),
                            TimeUnit.MILLISECONDS.toSeconds(gone) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(gone))
                    );

                    LOGGER.debug("deserialized file: "+f +" in " + elapsedTime);

                    // Runs after fixIData, so selection and platform filtering act on the cloned
                    // packages; now marks the start of this step for its timing log.
                    fixModuleSelection(f, now);
                } catch (LoadException e){
                    LOGGER.trace("error deserialzing idata",e);
                    return false;
                }

            } catch (IOException | ClassNotFoundException e) {
                LOGGER.trace("Could not find or deserialze file", e);
                return false;
            }
        } else {
            return false;
        }
        return true;

    }

    /**
     * Parses the XML entry of the data zip into UpdateData when the file name contains udata.dat,
     * and into InstallData otherwise. It then applies the same fixIData and fixModuleSelection
     * steps as the serialized path.
     */
    private static void unMarshal() throws JAXBException, FileNotFoundException,
    Exception {
        long start = System.currentTimeMillis();

        Class<?> iDataClass = null;
        JAXBContext context = null;
        InstallData iData = null;
        File f = getIDataFile();
        // getInputStream() resolves the file through getIDataFile again, which returns the cached
        // path already held in f.
        try (InputStream is = getInputStream();){
            // The file name, not the file content, decides which JAXB root class is used.
            boolean isUData = f.getName().contains("udata.dat");
            if (isUData){
                iDataClass = UpdateData.class;
                LOGGER.trace("Loading: " + iDataClass);
                context = JAXBContext
                        .newInstance(iDataClass);
            } else {
                iDataClass = InstallData.class;
                LOGGER.trace("Loading: " + iDataClass);
                context = JAXBContext.newInstance(iDataClass);
            }


            LOGGER.trace("Loading the idata file: " + f);
            Object obj = context.createUnmarshaller().unmarshal(is);

            long now = System.currentTimeMillis();
            long gone = now - start;
            String elapsedTime =String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(gone),
                    TimeUnit.MILLISECONDS.toSeconds(gone) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(gone))
            );

            LOGGER.debug("Loaded the idata file: "+f +" in " + elapsedTime);

            if (isUData){
                iData = (UpdateData) obj;
            } else {
                iData = (InstallData) obj;
            }

            INSTANCE.install = fixIData(iData);

            // Reuses now as the start of the fix step, so the second log reports only the time
            // fixIData took.
            long loaded = now;
            now = System.currentTimeMillis();
            gone = now - loaded;
            elapsedTime =String.format("%d min, %d sec",
                    TimeUnit.MILLISECONDS.toMinutes(gone),
                    TimeUnit.MILLISECONDS.toSeconds(gone) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(gone))
            );
            LOGGER.debug("fixed idata file: "+f +" in " + elapsedTime);

            fixModuleSelection(f, now);
        }

    }

    /**Adjusts the selection and the visibility of the modules of all packages,
     * and removes the products that do not support the install platform.
     * @param f the loaded data file, used for logging
     * @param start the time the adjustment started, used for logging
     */
    private static void fixModuleSelection(File f, final long start) {
        // The stored packages are fixed first, so packages not tied to any product are still
        // adjusted. The ArrayList copy holds the same Package objects, so the changes reach the
        // stored data.
        List<Package> packs = new ArrayList<Package>(INSTANCE.install.getPackages());
        fixModuleSelection(packs);
        List<Package> pl = new ArrayList<Package>();

        Platform installPlatform = RuntimeUtilities.getInstallPlatform();
        // A product stays when it lists no platforms, lists Platform.All, or lists the platform
        // from getInstallPlatform. Any other product is removed from the collection returned by
        // getProducts through its iterator.
        for (Iterator<Product> pi = INSTANCE.install.getProducts().iterator(); pi.hasNext();) {
            final Product next = pi.next();
            if (next.getPlatforms() == null || next.getPlatforms().isEmpty() ||
                    next.getPlatforms().contains(Platform.All) ||
                    next.getPlatforms().contains(installPlatform)) {
                // pl is shared across products, so it is cleared before it receives the current
                // product's unwrapped packages.
                pl.clear();
                for (IDataEltDecorator<Package> i : next.getPackages()) {
                    pl.add(i.getElement());
                }
                fixModuleSelection(pl);
            } else {
                //remove from display
                pi.remove();
            }

        }

        long now = System.currentTimeMillis();
        long gone = +now - start;
        String elapsedTime =String.format("%d min, %d sec",
                TimeUnit.MILLISECONDS.toMinutes(gone),
                TimeUnit.MILLISECONDS.toSeconds(gone) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(gone))
                );
        LOGGER.debug("Adjusted idata file: "+f +" in " + elapsedTime);
    }

    /**
     * Works on a copy because the live package list is cleared before the clones from fixPackages
     * are added. If cloning fails, setPackages puts back that copy of the original packages, so
     * the package list is not left empty by that error.
     */
    private static <T extends InstallData> T fixIData(final T iData){
        ArrayList<Package> clone = new ArrayList<Package>(iData.getPackages());

        iData.getPackages().clear();
        try {
            iData.getPackages().addAll(fixPackages(clone));
        } catch (Serialization.SerializationException e) {
            LOGGER.debug("Could not clone the idata, will use the original one.",e);
            iData.setPackages(clone);
        }

        return iData;
    }

    /**
     * Deep-clones each package and indexes the clones by getRefKey. It then rewires each clone's
     * upgrade-target list to the clones with the same keys, so upgrade links stay within the new
     * set instead of pointing at the originals. A target whose key has no clone becomes null in
     * the list. With duplicate keys the later clone takes the map slot, so only that one is
     * rewired, while both stay in the returned list in input order.
     */
    private static <T extends InstallData> List<Package> fixPackages(final List<Package> packages) throws Serialization.SerializationException{

        Map<String,Package> pmap = new HashMap<>();

        List<Package> retClone = new ArrayList<Package>();

        //deep clone everything
        for (Package i:packages) {
            Package clone = (Package) i.deepClone();
            boolean equals = !i.getSWModules().isEmpty() && !clone.getSWModules().isEmpty()
                    && i.getSWModules().get(0).equals(clone.getSWModules().get(0));

            pmap.put(clone.getRefKey(), clone);
            retClone.add(clone);
        }

        for (Package i:pmap.values()) {
            ArrayList<Package> clone = new ArrayList<Package>(i.getToUpgradeToPackages());
            i.getToUpgradeToPackages().clear();
            for (Package upg : clone) {
                Package upgrClone = pmap.get(upg.getRefKey());
                i.getToUpgradeToPackages().add(upgrClone);
            }

        }
        return retClone;

    }

    /**
     * Opens the entry of the default data file. A LoadException passes through unchanged; any
     * other Throwable, including a FileNotFoundException from getIDataFile, is wrapped in a
     * LoadException.
     */
    private static InputStream getInputStream() throws LoadException {
        try {
            File f = getIDataFile();
            return getInputStream(f);
        } catch (LoadException le) {
            throw le;
        } catch (Throwable e) {
            throw new LoadException("Unexpected error while reading the idate", e);
        }
    }

    /**
     * Derives the entry name from the zip's own name: idata.ser.z gives idata.ser, and idata.dat
     * gives idata.xml. If that entry is missing, it tries udata.xml. The password is applied only
     * to encrypted zips. A directory entry, or no entry at all, raises LoadException. The caller
     * owns and closes the returned stream.
     */
    private static InputStream getInputStream(File f) throws LoadException {
        try {
            ZipFile zf = new ZipFile(f);
            String idataFile = "";
            String name = f.getName();
            if (name.endsWith(".ser.z")){
                idataFile = name.replace(".ser.z", ".ser");
            } else {
                idataFile = name.replace(".dat", ".xml");
            }


            String p = "<zip-password>";

            if (zf.isEncrypted()){
                zf.setPassword(p.toCharArray());
            }

            FileHeader fileHeader = zf.getFileHeader(idataFile);
            if (fileHeader == null){
                idataFile = "udata.xml";
                fileHeader = zf.getFileHeader(idataFile);
            }
            if (fileHeader != null){
                if (fileHeader.isDirectory()){
                    throw new LoadException(idataFile + " is not a file in the " + f + ".");
                } else {
                    return zf.getInputStream(fileHeader);
                }
            } else {
                throw new LoadException(idataFile + " does not exists the " + f + ".");
            }
        } catch (LoadException le){
            throw le;
        } catch (Throwable e){
            throw new LoadException("Unexpected error while reading the idate", e);
        }
    }

    /**
     * Each software and device module wrapper is handled the same way: a read-only module that is
     * not selected gets setAllSelected(false). Every module, selected or not, then has its
     * visibility overridden.
     */
    private static void fixModuleSelection(List<Package> packs) {
        for (Package i : packs) {
            for (Iterator<IDataEltDecorator<SWModule<?>>> j = i.getSWModules().iterator(); j.hasNext();) {
                IDataEltDecorator<SWModule<?>> k = j.next();
                if (k.isReadOnly() && !k.isSelected()) {
                    k.setAllSelected(false);
                }
                alterVisbility(k);
            }
            for (Iterator<IDataEltDecorator<DeviceModule<?>>> j = i.getDeviceModules().iterator(); j.hasNext();) {
                IDataEltDecorator<DeviceModule<?>> k = j.next();
                if (k.isReadOnly() && !k.isSelected()) {
                    k.setAllSelected(false);
                }
                alterVisbility(k);
            }
        }
    }

    private static void alterVisbility(IDataEltDecorator<? extends Module<?>> i) {
        i.overrideVisible();
    }

    /**
     * Prints the data as indented XML to standard output; marshalling errors are printed, not
     * thrown.
     */
    public static void dump(InstallData iData) {

        try {
            JAXBContext context = JAXBContext
                    .newInstance(InstallData.class);
            Marshaller m = context.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            m.marshal(iData, System.out);
        } catch (JAXBException e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads on first use; if load throws, install stays null and the next call tries again.
     */
    public static InstallData getInstallData() throws LocalizedException{
        if (INSTANCE.install == null){
            load();
        }
        return INSTANCE.install;
    }

    /**
     * Replacing the cached data makes later getInstallData calls skip loading.
     */
    public static void setInstall(InstallData install) {
        INSTANCE.install = install;
    }

    /**
     * Unmarshals f as UpdateData once and caches it. XmlAdapter.reset runs before unmarshalling.
     * absIDataFile points at f during the load and is restored in the finally block, even on
     * failure.
     */
    public static UpdateData getUpdateData(File f) throws LocalizedException {

        if (INSTANCE.update == null){

            // temporarily point the data file to the given one, restored afterwards
            File oldTmp = absIDataFile;

            absIDataFile = f;

            try {

                XmlAdapter.reset();

                Class<?> iDataClass = null;
                JAXBContext context = null;
                InstallData iData = null;
                iDataClass = UpdateData.class;
                LOGGER.debug("Loading: " + iDataClass);
                context = JAXBContext.newInstance(iDataClass);

                try (InputStream is = getInputStream(f)) {
                    UpdateData ud = (UpdateData) context.createUnmarshaller().unmarshal(is);
                    INSTANCE.update = fixIData(ud);
                }

            } catch (JAXBException e) {
                String m = "Fatal error while loading the udata file.";
                LOGGER.error(m,e);
                throw new LocalizedException(m + ", " + e.getMessage());
            } catch (Exception e) {
                String m = "Fatal error while loading the udata file.";
                LOGGER.error(m,e);
                throw new LocalizedException(m + ", " + e.getMessage());
            } finally {
                absIDataFile = oldTmp;
            }

        }
        return INSTANCE.update;
    }

    /**
     * Looks under the installer root for data/idata.ser.z, then data/udata.ser.z, and caches the
     * first one that exists. When neither exists, the cache is reset to null, so the search
     * repeats on the next call.
     */
    private static File getIDataSerFile() throws FileNotFoundException {

        if (absSerIDataFile == null){

            LOGGER.debug("Checking to see if Serialized IDATA_LOCATION_FROM_USER is set.");
            absSerIDataFile = new File(InstallerBaseAPI
                    .getInstallerRootDir());
            absSerIDataFile = new File(absSerIDataFile, "data");
            absSerIDataFile = new File(absSerIDataFile,
                    "idata.dat".replace(".dat",".ser.z") );
            if (absSerIDataFile.exists())  {
                LOGGER.debug("Serialized idata file found, " + absSerIDataFile);
                return absSerIDataFile;
            }

            absSerIDataFile = new File(InstallerBaseAPI
                    .getInstallerRootDir());
            absSerIDataFile = new File(absSerIDataFile, "data");
            absSerIDataFile = new File(absSerIDataFile,
                    "udata.dat".replace(".dat",".ser.z") );
            if (absSerIDataFile.exists())  {
                LOGGER.debug("Serialized udata file found, " + absSerIDataFile);
                return absSerIDataFile;
            }
            absSerIDataFile = null;
            return null;
        }
        return absSerIDataFile;
    }

    /**
     * Uses the IDataLocation setting when it is set, otherwise data/idata.dat under the installer
     * root. If that path does not exist, it tries data/udata.dat, and it throws
     * FileNotFoundException when that is missing too. Once a path has been cached, later calls
     * return it without checking again.
     */
    public static File getIDataFile() throws FileNotFoundException {

        if (absIDataFile == null){

            LOGGER.debug("Checking to see if IDATA_LOCATION_FROM_USER is set.");
            String idataLocation = RuntimeUtilities.getSettingValue(RuntimeUtilities.InstallerSetting.IDataLocation);
            if ( idataLocation != null){
                LOGGER.debug("IDATA_LOCATION_FROM_USER is set to " + idataLocation);
                absIDataFile = new File(idataLocation);
            } else {
                absIDataFile = new File(InstallerBaseAPI
                        .getInstallerRootDir());
                absIDataFile = new File(absIDataFile, "data");
                absIDataFile = new File(absIDataFile,
                        "idata.dat");
            }

            if (absIDataFile.exists())  {
                LOGGER.debug("idata file found, " + absIDataFile);
                return absIDataFile;
            }

            absIDataFile = new File(InstallerBaseAPI
                    .getInstallerRootDir());
            absIDataFile = new File(absIDataFile, "data");
            absIDataFile = new File(absIDataFile,
                    "udata.dat");
            if (absIDataFile.exists())  {
                LOGGER.debug("udata file found, " + absIDataFile);
                return absIDataFile;
            }

            throw new FileNotFoundException("The idata file not found in " + absIDataFile);
        }
        return absIDataFile;
    }



    public static void main(String ... args) throws Throwable{

        // Presetting the serialized file makes getIDataSerFile skip its search, so getInstallData
        // reads this zip directly.
        absSerIDataFile = new File("/tmp/test-idata/new/idata.ser.z");
        System.setProperty("USE_DESERIALIZATION", "true");

        InstallData d = getInstallData();

        System.out.println(d);

    }

    /**
     * Writes obj to a fixed path using standard Java object serialization.
     */
    private static void testSerialize(Object obj) throws IOException, FileNotFoundException {
        try (FileOutputStream fos = new FileOutputStream(new File("/tmp/test-idata/new/idata.ser"));
                ObjectOutputStream oos = new ObjectOutputStream(fos);){

            oos.writeObject(obj);
        }
    }
}
