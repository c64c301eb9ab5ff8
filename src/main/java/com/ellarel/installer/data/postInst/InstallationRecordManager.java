package com.ellarel.installer.data.postInst;

import com.ellarel.installer.api.InstallerBaseAPI;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;

/**
 * This class manages the instRecord.dat file contents. 
 * Any component of the installer that wants to manage (save, check) the installation information 
 * can use the session singleton.
 */
public class InstallationRecordManager {
    /**
     * Logs lookup and load outcomes for the record file.
     */
    private static final Logger logger = LogUtils.getLogger(InstallationRecordManager.class.getName());

    /**
     * Eagerly created singleton shared by the whole installer session.
     */
    private static final InstallationRecordManager instance = new InstallationRecordManager();

    private InstallationRecordManager() {    }
    
    public static InstallationRecordManager getInstance(){
        return instance;
    }
    
    /**
     * Load the InstallationRecord from the installation root.
     * @param installationRoot
     * @return The loaded InstallationRecord or null.
     */
    public InstallationRecord load(String installationRoot){
        InstallationRecord installationRecord = null;
        File file = findRecordFile(installationRoot);
        if(file != null){
            installationRecord = loadFile(file);
        }
        return installationRecord;
    }  
    
    /**
     * Create a new instance of {@linkplain InstallationRecord}.
     * @param version
     * @param installationRoot
     * @param programGroupFolder
     * @param createDesktopShortcuts
     * @param createProgramGroupShortcuts
     * @param createShortcutsForAllUsers
     * @param installedPackage
     * @param installedProduct
     * @param origImagePath
     * @param xInstallDir
     * @return
     */
    public InstallationRecord create(String version,
           String installationRoot, String programGroupFolder, 
           boolean createDesktopShortcuts, boolean createProgramGroupShortcuts, 
           boolean createShortcutsForAllUsers, String installedPackage, String installedProduct, String origImagePath, String xInstallDir){
    	  
        InstallationRecord installationRecord = new InstallationRecord();
        installationRecord.setInstallationRoot(installationRoot);
        installationRecord.setxInstallDir(xInstallDir);
        installationRecord.setProgramGroupFolder(programGroupFolder);
        installationRecord.setCreateDesktopShortcuts(createDesktopShortcuts);
        installationRecord.setCreateProgramGroupShortcuts(createProgramGroupShortcuts);
        installationRecord.setCreateShortcutsForAllUsers(createShortcutsForAllUsers);
        // Version and originalVersion start with the same value.
        installationRecord.setOriginalVersion(version);
        installationRecord.setVersion(version);
        installationRecord.setInstalledPackage(installedPackage);
        installationRecord.setInstalledProduct(installedProduct);
        // Goes through the setter, so the Windows UNC conversion applies here too.
        installationRecord.setOrigImagePath(origImagePath);
        return installationRecord;
    }
    
    /**
     * Save the installationRecord object into the instRecord.dat file.
     * @param installationRecord
     */
    public static void save(InstallationRecord installationRecord, String installationRoot){
        try {
            File instRecFile = new File(getInstRecordPath(installationRoot));
            // Creates the data directory on the first save. saveToFile does not do this.
            instRecFile.getParentFile().mkdirs();
            JAXBContext context = JAXBContext.newInstance(InstallationRecord.class);         
            Marshaller m = context.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            m.marshal(installationRecord, instRecFile);
        } catch (JAXBException ex) {
            ex.printStackTrace();
            throw new IllegalStateException("Could not save the installation data file for " + installationRoot, ex);
        }
    }
    
    /**
     * Save the installationRecord object into the file at the given path.
     * @param installationRecord
     */
    public static void saveToFile(InstallationRecord installationRecord, String path){
        try {
            File instRecFile = new File(path);
            JAXBContext context = JAXBContext.newInstance(InstallationRecord.class);         
            Marshaller m = context.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            m.marshal(installationRecord, instRecFile);
        } catch (JAXBException ex) {
            ex.printStackTrace();
            throw new IllegalStateException("Could not save the installation data file " + path, ex);
        }
    }

    /**
     * Return the default installation record file path for this installation path
     * @param installationRoot
     */
    public static String getInstRecordPath(String installationRoot){
        // For example, "/opt/Ellarel" gives "/opt/Ellarel/data/instRecord.dat" on Linux.
        return installationRoot + File.separator + "data" + File.separator + "instRecord.dat";
    }
    
    /**
     * Return the default download record file path.
     * @param downloadRoot
     */
    public static String getDownloadRecordPath(String downloadRoot){
        return downloadRoot + File.separator + "data" + File.separator + "downloadRecord.dat";
    }

    /**
     * Load the installation record xml file as a java object.
     * @param xsl
     * @return InstallationRecord aka "instRecord.dat"
     */
    public static InstallationRecord loadFile(File xsl){     
        JAXBContext context;
        InstallationRecord instRecord = null;
        try {
            context = JAXBContext.newInstance(InstallationRecord.class);               
            Unmarshaller unmarshaller = context.createUnmarshaller();
            instRecord = (InstallationRecord) unmarshaller.unmarshal(xsl);
         } catch (JAXBException ex) {
              String errorMessage = "Fatal error while loading the installation data file. "+xsl;
              logger.error(errorMessage, ex);
         }
        return instRecord;        
    }

    /**
     * Find and get the installation record file.
     * @return null if not found.
     */  
    private File findRecordFile(String installationRoot) {
        // Precedence: an explicit installation root first, then the InstallRecordFile setting,
        // then the installer's own root directory.
        File f = null;
        if (installationRoot != null) {
            logger.debug("Get the installation record file from " + installationRoot);
            f = new File(getInstRecordPath(installationRoot));
        } else if(RuntimeUtilities.InstallerSetting.InstallRecordFile.getValue() != null){
            String IRECFile = RuntimeUtilities.InstallerSetting.InstallRecordFile.getValue();
            logger.debug(RuntimeUtilities.InstallerSetting.InstallRecordFile.name()+" is set to "+IRECFile);
            f = new File(IRECFile);
        } else {
            String installerDir = InstallerBaseAPI.getInstallerRootDir();    
            String path = getInstRecordPath(installerDir);
            f = new File(path);
        }
                
        // A missing file returns null, which callers treat as a fresh installation.
        if(f.exists()){          
            logger.debug("Not a fresh installation. Upgrade installation. installation data file found, "+f);
        } else {
            logger.debug("This is a fresh installation, no installation data file found.");
            f = null;       
        }
        return f;
    } 
   
}
