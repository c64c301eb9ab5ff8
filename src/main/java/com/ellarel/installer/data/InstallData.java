/*
 * Holds the installer's configuration model and maps it to and from an XML document with JAXB,
 * where each annotated getter decides whether a value becomes an attribute or a child element.
 * Beyond storage, it answers questions about the current selection: which product, package, EULAs
 * and installer module apply, and which archives fit a platform. Product and package lists are
 * sorted lazily the first time their getters run; the two flags record this, and only the setters
 * reset them. Package-level state such as selection, order and visibility can live on product
 * decorators, and getActivePackages copies it onto the shared Package objects.
 */
package com.ellarel.installer.data;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.data.adapters.ReferenceableXmlAdapter;
import com.ellarel.installer.data.adapters.ShortcutXmlAdapter;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "install")
@XmlType(propOrder={"platforms", "archivePasswd", "forbiddenChars", "defaultProgramGroupFolder", "products", "packages", "SWModules", "deviceModules", "scripts", "shortcuts", "panels", "archives", "symlinks", "billboards"})
public class InstallData implements Serializable {
    private static final long serialVersionUID = 1L;
    private String version;
    private String imageBuildVersion = null;
    private ProductLine productLine = ProductLine.VIVADO;
    private String archivePasswd = null;
    private String defaultProgramGroupFolder = "Ellarel Design Tools";
    // Default destination length limit of 50, written as an attribute through getDestMaxLength.
    private int destMaxLength = 50;

    private List<Product> products = new ArrayList<Product>();
    private List<Package> packages = new ArrayList<Package>();
    private List<SWModule<?>> swModules = new ArrayList<SWModule<?>>();
    private List<DeviceModule<?>> devModules = new ArrayList<DeviceModule<?>>();
    private List<Script> scripts = new ArrayList<Script>();
    private List<Platform> platforms = new ArrayList<Platform>();
    private List<Archive> archives = new ArrayList<Archive>();
    private List<SymlinkContainer> symlinks = new ArrayList<SymlinkContainer>();
    private List<InstallGUIPanels> panels = new ArrayList<InstallGUIPanels>();

    private Set<Billboard> billboards = new HashSet<Billboard>();
    private Set<Shortcut> shortcuts = new HashSet<Shortcut>();
    private InstallConsts.InstallType installType = InstallConsts.InstallType.Install;

    // Record that a list has already been sorted by its getter, so later calls skip the sort;
    // elements added to the returned list afterwards are not re-sorted.
    @XmlTransient private boolean packagesSorted = false;
    @XmlTransient private boolean productsSorted = false;

    private String forbiddenChars = ": *?;\";][|<>$%~'{}()&^\u00c2\u00a3!\u00c2\u00ac,#@\u00c2\u00a6+=`\u00c3\u00b3\u00c3\u0178";

    // Not written to XML because its getter is marked XmlTransient; it is only filled through the
    // setter.
    private Properties dynamicLanguageProperties;

    @XmlElement(name = "platforms")
	public List<Platform> getPlatforms() {
        return platforms;
    }

    public void setPlatforms(List<Platform> platforms) {
        this.platforms = platforms;
    }

    @XmlAttribute
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @XmlAttribute(name = "imageBuildVersion")
    public String getImageVersion() {
        return imageBuildVersion;
    }

    public void setImageVersion(String imageVersion) {
        this.imageBuildVersion = imageVersion;
    }

    @XmlAttribute(name = "productLine")
    public ProductLine getProductLine() {
        return productLine;
    }

    public void setProductLine(ProductLine productLine) {
        this.productLine = productLine;
    }

    @XmlElementWrapper(name = "products")
    @XmlElement(name = "product")
    @XmlJavaTypeAdapter(ReferenceableXmlAdapter.class)
    public List<Product> getProducts() {
        // Sorts in place with the elements' natural order the first time only; an empty list
        // leaves the flag false, so it is sorted once it gets elements.
        if (!productsSorted && !products.isEmpty()) {
            Collections.sort(products);
            productsSorted = true;
        }
        return products;
    }

    @XmlElementWrapper(name = "packages")
    @XmlElement(name = "package")
    @XmlJavaTypeAdapter(ReferenceableXmlAdapter.class)
    public List<Package> getPackages() {
        if (!packagesSorted && !packages.isEmpty()) {
            Collections.sort(packages);
            packagesSorted = true;
        }
        return packages;
    }

    // Builds a new list of the top-level packages followed by each product's decorated packages in
    // sorted product order; a package listed in several places appears once per place.
    public List<Package> getAllPackages() {
        List<Package> res = new LinkedList<Package>();
        res.addAll(getPackages());
        for (Product prod : getProducts()) {
            for (IDataEltDecorator<Package> packD : prod.getPackages()) {
                res.add(packD.getElement());
            }
        }
        return res;
    }

    // Only the first selected product is used. Its decorators' selected, order and visible values
    // are written onto the shared Package objects before sorting, so those objects reflect that
    // product afterwards. With no selected product, the sorted top-level list itself is returned
    // rather than a copy.
    public List<Package> getActivePackages() {
        for (Product product : getProducts()) {
            if (product.isSelected()) {
                List<Package> list = new ArrayList<Package>();
                for (IDataEltDecorator<Package> prodPkg : product.getPackages()) {
                    prodPkg.getElement().setSelected(prodPkg.isSelected());
                    prodPkg.getElement().setOrder(prodPkg.getOrder());
                    prodPkg.getElement().setVisible(prodPkg.isVisible());
                    list.add(prodPkg.getElement());
                }
                Collections.sort(list);
                return list;
            }
        }
        return this.getPackages();
    }

    @XmlElementWrapper(name = "swModules")
    @XmlElement(name = "swModule")
    @XmlJavaTypeAdapter(ReferenceableXmlAdapter.class)
    public List<SWModule<?>> getSWModules() {
        return swModules;
    }

    public void setSWModules(List<SWModule<?>> swModules) {
        this.swModules = swModules;
    }

    @XmlElementWrapper(name = "deviceModules")
    @XmlElement(name = "deviceModule")
    @XmlJavaTypeAdapter(ReferenceableXmlAdapter.class)
    public List<DeviceModule<?>> getDeviceModules() {
        return devModules;
    }

    public void setDeviceModules(List<DeviceModule<?>> devModules) {
        this.devModules = devModules;
    }

    @XmlElementWrapper(name = "scripts")
    @XmlElement(name = "script")
    @XmlJavaTypeAdapter(ReferenceableXmlAdapter.class)
    public List<Script> getScripts() {
        return scripts;
    }

    public void setScripts(List<Script> scripts) {
        this.scripts = scripts;
    }

    // Returns the first selected product in sorted order, or null when none is selected.
    public Product getSelectedProduct() {
        // Get the selected product
        Product productToReturn = null;
        for (Product prod : this.getProducts()) {
            if (prod.isSelected()) {
                productToReturn = prod;
                break;
            }
        }
        return productToReturn;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
        // A new list may be unsorted, so the flag is cleared to make the next getProducts call
        // sort it.
        this.productsSorted = false;
    }

    // A selected package inside a selected product wins; every selected product is searched in
    // order, not just the first. Only if none is found does the first selected top-level package
    // apply, else null.
    public Package getSelectedPackage() {
        // See if we have selected product and get package selected there
        Package packageToReturn = null;
        for (Product prod : this.getProducts()) {
            if (prod.isSelected()) {
                for (IDataEltDecorator<Package> packD : prod.getPackages()) {
                    if (packD.isSelected()) {
                        return packD.getElement();
                    }
                }
            }
        }
        // otherwise get a selected pkg
        for (Package pkg : this.getPackages()) {
            if (pkg.isSelected()) {
                packageToReturn = pkg;
                break;
            }
        }
        return packageToReturn;
    }

    public void setPackages(List<Package> packages) {
        this.packages = packages;
        this.packagesSorted = false;
    }

    // Both branches give the same result: a key containing "MODULE" has a trailing "MODULE"
    // replaced by "PCKG", so "X_MODULE" becomes "X_PCKG", while "MODULE_X" contains it but does
    // not end with it and comes back unchanged.
    public String getPackageRefKeyForStandaloneProduct(Module<?> module) {

        if (module.isStandalone() && module.getRefKey().contains("MODULE")) {
           return module.getRefKey().replaceAll("MODULE$","PCKG");
        }
        if (module.getRefKey().contains("MODULE")) {
            return module.getRefKey().replaceAll("MODULE$","PCKG");
         }

        return module.getRefKey();

    }

    @XmlElementWrapper(name = "archives")
    @XmlElement(name = "archive")
    @XmlJavaTypeAdapter(ReferenceableXmlAdapter.class)
    public List<Archive> getArchives() {
        return archives;
    }

    public void setArchives(List<Archive> archives) {
        this.archives = archives;
    }
    
    // Get all archives for specific platform
    public List<Archive> getArchivesForPlatform(Platform platform) {
        List<Archive> archList = new ArrayList<Archive>();

        // iterate over all archives in the config and select only the archives
        // matching the platform
        for (Archive arch : getArchives()) {
            if (arch.getPlatforms().contains(platform)) {
                archList.add(arch);
            } else if (RuntimeUtilities.is64Bit()) {
                if (arch.getPlatforms().contains(RuntimeUtilities.getLinuxPlatform())) {
                    archList.add(arch);
                }
            }
        }
        return archList;
    }

    @XmlElementWrapper(name = "symlinkContainers")
    @XmlElement(name = "symlinkContainer")
    @XmlJavaTypeAdapter(ReferenceableXmlAdapter.class)
    public List<SymlinkContainer> getSymlinks() {
        return symlinks;
    }

    public void setSymlinks(List<SymlinkContainer> symlinks) {
        this.symlinks = symlinks;
    }

    @XmlElement(name = "panels")
    public List<InstallGUIPanels> getPanels() {
        return panels;
    }

    public void setPanels(List<InstallGUIPanels> panels) {
        this.panels = panels;
    }

    @Override
    public String toString() {
        // Only version, top-level packages, software modules, platforms and archives are included.
        return "InstallData [version=" + version + ", packages=\n" + packages + ", modules=" + swModules
                + ", platforms=" + platforms + ", archives=" + archives + "]";
    }

    @XmlAttribute
    public InstallConsts.InstallType getInstallType() {
        return installType;
    }

    public void setInstallType(InstallConsts.InstallType installType) {
        this.installType = installType;
    }

    @XmlElement(name = "billboards")
    public Set<Billboard> getBillboards() {
        return billboards;
    }

    @XmlElement(name = "archivePasswd") 
    public String getArchivePasswd() {
        return archivePasswd;
    }

    public void setArchivePasswd(String archivePasswd) {
        this.archivePasswd = archivePasswd;
    }

    @XmlTransient
    public Properties getDynamicLanguageProperties() {
        return dynamicLanguageProperties;
    }

    public void setDynamicLanguageProperties(Properties dynamicLanguageProperties) {
        this.dynamicLanguageProperties = dynamicLanguageProperties;
    }

    @XmlAttribute
    public int getDestMaxLength() {
        return destMaxLength;
    }

    public void setDestMaxLength(int destMaxLength) {
        this.destMaxLength = destMaxLength;
    }

    @XmlElement
    public String getForbiddenChars() {
        return forbiddenChars;
    }

    public void setForbiddenChars(String forbiddenChars) {
        this.forbiddenChars = forbiddenChars;
    }

    /**
     * @return the default program group folder.
     */
    @XmlElement
    public String getDefaultProgramGroupFolder() {
        return defaultProgramGroupFolder;
    }

    /**
     * @param defaultProgramGroupFolder the default program group folder.
     */
    public void setDefaultProgramGroupFolder(String defaultProgramGroupFolder) {
        this.defaultProgramGroupFolder = defaultProgramGroupFolder;
    }

    /**
     * @return the shortcuts
     */
    @XmlElementWrapper(name = "shortcuts")
    @XmlElement(name = "shortcut")
    @XmlJavaTypeAdapter(ShortcutXmlAdapter.class)
    public Set<Shortcut> getShortcuts() {
        return shortcuts;
    }

    /**
     * @param shortcuts the shortcuts to set
     */
    public void setShortcuts(Set<Shortcut> shortcuts) {
        this.shortcuts = shortcuts;
    }

    // A TreeSet keeps each EULA type once, in sorted order. Without a selected product the
    // globally selected package is used, otherwise that product's own selected package; if no
    // package results, the set is empty.
    public Set<Module.EULAType> getEulas() {
        Set<Module.EULAType> res = new TreeSet<Module.EULAType>();
        Product product = this.getSelectedProduct();
        Package pkg = null;
        if (product == null) {
           pkg = this.getSelectedPackage();
        } else {
           pkg = product.getSelectedPackage();
        }
        if ( pkg != null) {
          for (Module<?> module : pkg.getSelectedModules()) {
             res.addAll(module.getEulas());
          }
        }
        return res;
        
    }
    
    
    // Returns the first software module flagged as the installer, or null; device modules are not
    // searched.
    public Module<?> getInstallerModule() {
        Module<?> instM = null;
        for (SWModule<?> module : this.getSWModules()) {
            if (module.isInstaller()) {
                instM = module;
                break;
            }
        }
        return instM;
    }

    @XmlType(name = "ProductLine")
    @XmlEnum(String.class)
    public static enum ProductLine {
        VIVADO,
		SDSoC,
		SDACCEL,
		SDx
    }
    
    // Keys follow the sorted package order, since getPackages sorts on first use.
    public List<String> getPkgRefs() {
    	List<String> list = new ArrayList<String>();
    	for (Package pkg : getPackages()) {
    		list.add(pkg.getRefKey());
    	}
    	return list;
    }
    
    // The whole list is scanned and the last match wins. A stored key also matches when it equals
    // pkgRef with every "@" turned into a space, so "A@B" finds a package keyed "A B".
    public Package getPkgByRef(String pkgRef) {
    	Package pkg = null;
                for (Package item : getPackages()) {
                        if (item.getRefKey().equals(pkgRef) || item.getRefKey().equals(pkgRef.replaceAll("@"," "))) {
                                pkg = item;
                        }
                }

                return pkg;
        }
	// Same matching as getPkgByRef, but over the given product's decorated packages, returning the
	// underlying Package of the last match or null.
	public Package getPkgByRefForDownloadedImage(String pkgRef,Product p) {
    	Package pkg = null;
		
		for (IDataEltDecorator<Package> packD : p.getPackages()) {				
			if (packD.getElement().getRefKey().equals(pkgRef) || packD.getElement().getRefKey().equals(pkgRef.replaceAll("@"," "))) {
                                pkg = packD.getElement();
                        }
                }
                return pkg;
        }

	
		// Same matching over sorted products: exact key or key with "@" turned into spaces, last
		// match wins, null if none.
		public Product getProdByRef(String prodRef) {
    	Product prod = null;

                for (Product item : getProducts()) {
                        if (item.getRefKey().equals(prodRef) || item.getRefKey().equals(prodRef.replaceAll("@"," "))) {
                                prod = item;
                        }
                }

                return prod;
        }
}
