/*
 * Models an installable package that groups decorated software modules, decorated device modules,
 * registry entries, pre- and post-install scripts and the packages it can upgrade to, and is bound
 * to and from XML through its annotated getters. The module and script getters sort their backing
 * lists in place on every call. The selection queries, the install-list builder, the debug output
 * and the deep setters therefore all walk decorators in that sorted order. Selection and
 * visibility flags on each decorator decide which modules count as selected, visible or due for
 * install, and which scripts run on a given platform. Packages compare and sort by their order
 * attribute alone.
 */
package com.ellarel.installer.data;

import com.ellarel.installer.api.InstallerFactory;
import com.ellarel.installer.data.adapters.ReferenceableXmlAdapter;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "Package")
public class Package extends IDataElementWithPlatform<Package> implements ScriptContainer, Comparable<Package> {

    private static final long serialVersionUID = 1L;
    /**
     * Each decorator wraps a module together with its selection, visibility and install state.
     * getSWModules sorts this list in place, so anyone holding a reference to it sees its order
     * change.
     */
    private List<IDataEltDecorator<SWModule<?>>> swModules = new ArrayList<IDataEltDecorator<SWModule<?>>>();
    private List<IDataEltDecorator<DeviceModule<?>>> devModules = new ArrayList<IDataEltDecorator<DeviceModule<?>>>();
    private List<RegistryEntry> registryEntries = new ArrayList<RegistryEntry>();
    /**
     * Sort key used by compareTo; lower values sort first under Collections.sort.
     */
    private Integer order = 1;
    private Boolean selected = false;
    private Boolean visible = true;
    private String xInstallKey = "Vivado";
    /**
     * Held only at runtime: its getter is marked XmlTransient, so it is neither written to nor
     * read from XML, and clone does not carry it over.
     */
    private String runtimeInstallPath;
    private List<IDataEltDecorator<Script>> preInstScripts = new ArrayList<IDataEltDecorator<Script>>();
    private List<IDataEltDecorator<Script>> postInstScripts = new ArrayList<IDataEltDecorator<Script>>();
    /**
     * Marshalled through ReferenceableXmlAdapter, so each upgrade target goes through that adapter
     * in XML instead of being bound as a plain nested Package.
     */
    private List<Package> toUpgradeToPackages = new ArrayList<Package>();

    public Package() {
        super();
    }

    public Package(String refKey) {
        super(refKey);
    }

    @XmlElementWrapper(name = "decoratedSWModules")
    @XmlElement(name = "decoratedSWModule")
    public List<IDataEltDecorator<SWModule<?>>> getSWModules() {
        Collections.sort(swModules);
        return swModules;
    }

    public void setSWModules(List<IDataEltDecorator<SWModule<?>>> swModules) {
        this.swModules = swModules;
    }

    /**
     * Each selected decorator adds its module first, then the sub-modules it reports as selected.
     * An unselected decorator adds nothing, not even selected children.
     */
    public List<Module<?>> getSelectedSWModules() {
        List<Module<?>> lst = new ArrayList<Module<?>>();
        for (IDataEltDecorator<SWModule<?>> dec : getSWModules()) {
            if (dec.isSelected()) {
                lst.add(dec.getElement());
                lst.addAll(dec.getSelectedModules());
            }
        }
        return lst;
    }

    /**
     * Appends to the new list that getSelectedVisibleSWModules built, so software modules come
     * before device modules in the result.
     */
    public List<Module<?>> getSelectedVisibleModules() {
        List<Module<?>> modules = getSelectedVisibleSWModules();
        modules.addAll(getSelectedVisibleDeviceModules());
        return modules;
    }

    /**
     * A decorator counts only when it is both selected and visible. Its own selected, visible
     * children then follow the module itself.
     */
    public List<Module<?>> getSelectedVisibleSWModules() {
        List<Module<?>> lst = new ArrayList<Module<?>>();
        for (IDataEltDecorator<SWModule<?>> dec : getSWModules()) {
            if (dec.isSelected() && dec.isVisible()) {
                lst.add(dec.getElement());
                lst.addAll(dec.getSelectedVisibleModules());
            }
        }
        return lst;
    }

    public List<Module<?>> getSelectedVisibleDeviceModules() {
        List<Module<?>> lst = new ArrayList<Module<?>>();
        for (IDataEltDecorator<DeviceModule<?>> dec : getDeviceModules()) {
            if (dec.isSelected() && dec.isVisible()) {
                lst.add(dec.getElement());
                lst.addAll(dec.getSelectedVisibleModules());
            }
        }
        return lst;
    }

    /**
     * True when getModule2Install returns anything for the software decorators. That includes
     * children a decorator reports as to install even when its own module is not added.
     */
    public Boolean hasSWModuleToInstall() {
        return getModule2Install(getSWModules()).size() > 0;
    }

    @XmlElementWrapper(name = "decoratedDeviceModules")
    @XmlElement(name = "decoratedDeviceModule")
    public List<IDataEltDecorator<DeviceModule<?>>> getDeviceModules() {
        Collections.sort(devModules);
        return devModules;
    }

    public void setDeviceModules(List<IDataEltDecorator<DeviceModule<?>>> devices) {
        this.devModules = devices;
    }

    public List<Module<?>> getSelectedDeviceModules() {
        List<Module<?>> lst = new ArrayList<Module<?>>();
        for (IDataEltDecorator<DeviceModule<?>> dec : getDeviceModules()) {
            if (dec.isSelected()) {
                lst.add(dec.getElement());
            }
            // Unlike the software variant, this adds the decorator's selected sub-modules whether
            // or not the decorator itself is selected.
            lst.addAll(dec.getSelectedModules());
        }
        return lst;
    }

    public Boolean hasDeviceModuleToInstall() {
        return getModule2Install(getDeviceModules()).size() > 0;
    }

    public List<Module<?>> getSelectedModules() {
        List<Module<?>> lst = new ArrayList<Module<?>>();
        lst.addAll(getSelectedDeviceModules());
        lst.addAll(getSelectedSWModules());
        return lst;
    }

    /**
     * Software modules come before device modules here, the reverse of getSelectedModules.
     */
    public List<Module<?>> getModules2install() {
        List<Module<?>> lst = new ArrayList<Module<?>>();
        lst.addAll(getModule2Install(getSWModules()));
        lst.addAll(getModule2Install(getDeviceModules()));
        return lst;
    }

    /**
     * For each decorator it first takes whatever getModulesToInstall returns, then adds the
     * wrapped module only when that module is selected, not already installed, non-null, and
     * either childless or fully selected. Example: take a selected, uninstalled decorator with
     * three children, two of them selected. It contributes only what getModulesToInstall returns,
     * not its own module. With all three children selected, its module is added after that output.
     */
    private static <T extends Module<?>> List<T> getModule2Install(List<IDataEltDecorator<T>> decModules) {
        List<T> mod2install = new ArrayList<T>();
        for (IDataEltDecorator<T> dec : decModules) {
            mod2install.addAll(dec.getModulesToInstall());
            if (dec.isSelected() && !dec.isAlreadyInstalled() && dec.getElement() != null &&
                    (dec.getModules().isEmpty() || dec.isAllSelected())) {
                mod2install.add(dec.getElement());
            }
        }
        return mod2install;
    }

    /**
     * Flattens the decorator tree. Each top-level decorator is preceded by everything its own
     * getAllModules returns. All device decorators come before the software ones.
     */
    public List<IDataEltDecorator<? extends Module<?>>> getAllModules() {
        List<IDataEltDecorator<? extends Module<?>>> lst = new ArrayList<IDataEltDecorator<? extends Module<?>>>();
        for (IDataEltDecorator<? extends Module<?>> dec : getDeviceModules()) {
            lst.addAll(dec.getAllModules());
            lst.add(dec);
        }
        for (IDataEltDecorator<? extends Module<?>> dec : getSWModules()) {
            lst.addAll(dec.getAllModules());
            lst.add(dec);
        }
        return lst;
    }

    @XmlElementWrapper(name = "upgradeToPackages")
    @XmlElement(name = "upgradeToPackage")
    @XmlJavaTypeAdapter(ReferenceableXmlAdapter.class)
    public List<Package> getToUpgradeToPackages() {
        return toUpgradeToPackages;
    }

    public void setToUpgradeToPackages(List<Package> toUpgradeToPackages) {
        this.toUpgradeToPackages = toUpgradeToPackages;
    }

    @XmlAttribute
    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    @XmlAttribute
    public Boolean isSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    @XmlAttribute
    public Boolean isVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    /**
     * Equal orders compare as 0 even when the keys differ. Collections.sort is stable, so such
     * packages keep their relative list order.
     */
    @Override
    public int compareTo(Package pack) {
        return this.getOrder().compareTo(pack.getOrder());
    }

    @Override
    @XmlElement(name = "preInstallScript")
    public List<IDataEltDecorator<Script>> getPreInstScripts() {
        Collections.sort(preInstScripts);
        return preInstScripts;
    }

    public void setPreInstScripts(List<IDataEltDecorator<Script>> preInstScripts) {
        this.preInstScripts = preInstScripts;
    }

    /**
     * Wraps the filtered result in a new LinkedList, so callers can remove entries without
     * touching this package's lists.
     */
    public List<IDataEltDecorator<Script>> getPreInstallScriptsToExecute(Platform platform) {
        return new LinkedList<IDataEltDecorator<Script>>(getScriptsToExecute(getPreInstScripts(), platform));
    }

    @Override
    @XmlElement(name = "postInstallScript")
    public List<IDataEltDecorator<Script>> getPostInstScripts() {
        Collections.sort(postInstScripts);
        return postInstScripts;
    }

    public void setPostInstScripts(List<IDataEltDecorator<Script>> installReportScripts) {
        this.postInstScripts = installReportScripts;
    }

    @XmlElement(name = "registryEntry")
    public List<RegistryEntry> getRegistryEntries() {
        return registryEntries;
    }

    public void setRegistryEntries(List<RegistryEntry> registryEntries) {
        this.registryEntries = registryEntries;
    }

    public List<IDataEltDecorator<Script>> getPostInstallScriptsToExecute(Platform platform) {
        return new LinkedList<IDataEltDecorator<Script>>(getScriptsToExecute(getPostInstScripts(), platform));
    }

    /**
     * A script passes only if its decorator is selected and the wrapped script lists the given
     * platform. Visibility is not checked here, unlike getScriptsToView.
     */
    private static List<IDataEltDecorator<Script>> getScriptsToExecute(List<IDataEltDecorator<Script>> decScripts,
            Platform platform) {
        List<IDataEltDecorator<Script>> scripts2Execute = new ArrayList<IDataEltDecorator<Script>>();
        for (IDataEltDecorator<Script> decScript : decScripts) {
            if (decScript.isSelected() && decScript.getElement().getPlatforms().contains(platform)) {
                scripts2Execute.add(decScript);
            }
        }
        return scripts2Execute;
    }

    /**
     * Pre-install scripts come before post-install scripts. The workflow's onScriptsReady runs on
     * the full combined list before visibility and install-platform filtering.
     */
    public List<IDataEltDecorator<Script>> getScriptsToView() {
        List<IDataEltDecorator<Script>> scripts2View = new LinkedList<IDataEltDecorator<Script>>();
        scripts2View.addAll(getPreInstScripts());
        scripts2View.addAll(getPostInstScripts());
        InstallerFactory.getInstance(null).getInstallMode().onScriptsReady(scripts2View);
        // Removing through the iterator lets the LinkedList be pruned while it is walked. A script
        // survives only if it is visible and lists the platform that RuntimeUtilities reports as
        // the install platform.
        Iterator<IDataEltDecorator<Script>> decScriptIter = scripts2View.iterator();
        while (decScriptIter.hasNext()) {
            IDataEltDecorator<Script> decScript = decScriptIter.next();
            if (!decScript.isVisible()
                    || !decScript.getElement().getPlatforms().contains(RuntimeUtilities.getInstallPlatform())) {
                decScriptIter.remove();
            }
        }
        return scripts2View;
    }

    @Override
    public String toString() {
        return "Package: " + getRefKey() + " [swModules=" + swModules +
                "devModules=" + devModules + ", order=" + order + ", selected=" + selected + "]\n";
    }

    @Override
    public void copy(Package pack) {
        pack.setRefKey(getRefKey());
        pack.setSelected(isSelected());
        pack.setOrder(order);
        pack.getSWModules().addAll(getSWModules());
        pack.getDeviceModules().addAll(getDeviceModules());
    }

    /**
     * Returns true at the first visible, selected script it finds. It searches the package's
     * viewable scripts first, then the post-install and pre-install viewable scripts of each
     * selected, visible decorator in getAllModules. The module list is copied into a new ArrayList
     * before the loop.
     */
    public boolean hasScriptsToExecute() {
        for (IDataEltDecorator<Script> dSc : getScriptsToView()) {
            if (dSc.isVisible() && dSc.isSelected()) {
                return true;
            }
        }
        for (IDataEltDecorator<? extends Module<?>> dMod : new ArrayList<IDataEltDecorator<? extends Module<?>>>(
                getAllModules())) {
            if (dMod.isSelected() && dMod.isVisible()) {
                for (IDataEltDecorator<Script> dSc : dMod.getElement().getPostInstScriptsToView()) {
                    if (dSc.isVisible() && dSc.isSelected()) {
                        return true;
                    }
                }
                for (IDataEltDecorator<Script> dSc : dMod.getElement().getPreInstScriptsToView()) {
                    if (dSc.isVisible() && dSc.isSelected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @XmlAttribute
    public String getXInstallKey() {
        return xInstallKey;
    }

    public void setXInstallKey(String xInstallKey) {
        this.xInstallKey = xInstallKey;
    }

    @XmlTransient
    public String getRuntimeInstallPath() {
        return runtimeInstallPath;
    }

    public void setRuntimeInstallPath(String runtimeInstallPath) {
        this.runtimeInstallPath = runtimeInstallPath;
    }

    /**
     * Saved under the packages folder with the .pck extension, overriding the base defaults of the
     * class simple name and .idef.
     */
    @Override
    public String getSaveFolderName() {
        return "packages";
    }

    @Override
    public String getExtension() {
        return ".pck";
    }

    @Override
    public boolean isUIElement() {
        return true;
    }

    /**
     * Writes the base line at the given indent, then each software decorator and then each device
     * decorator one tab deeper.
     */
    @Override
    public String toDebugString(int nrTabs) {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toDebugString(nrTabs));
        nrTabs++;
        for (IDataEltDecorator<SWModule<?>> dec : getSWModules()) {
            sb.append(dec.toDebugString(nrTabs));
        }
        for (IDataEltDecorator<DeviceModule<?>> dec : getDeviceModules()) {
            sb.append(dec.toDebugString(nrTabs));
        }
        return sb.toString();
    }

    /**
     * Every list is passed by reference, so the copy and the original share the same module,
     * script, registry-entry and upgrade lists, and an add to one shows in the other. The runtime
     * install path is not carried over.
     */
    public Package clone() {
        Package pkgCopy = new Package(getRefKey());
        pkgCopy.setDeviceModules(getDeviceModules());
        pkgCopy.setSWModules(getSWModules());
        pkgCopy.setOrder(getOrder());
        pkgCopy.setPostInstScripts(getPostInstScripts());
        pkgCopy.setPreInstScripts(getPreInstScripts());
        pkgCopy.setRegistryEntries(getRegistryEntries());
        pkgCopy.setSelected(isSelected());
        pkgCopy.setVisible(isVisible());
        pkgCopy.setToUpgradeToPackages(getToUpgradeToPackages());
        pkgCopy.setXInstallKey(xInstallKey);
        return pkgCopy;
    }

    @Override
    public void setDeepHasChanged(boolean hasChanged) {
        super.setHasChanged(hasChanged);
        for (IDataEltDecorator<DeviceModule<?>> decMod : getDeviceModules()) {
            decMod.setDeepHasChanged(hasChanged);
        }
        for (IDataEltDecorator<SWModule<?>> decMod : getSWModules()) {
            decMod.setDeepHasChanged(hasChanged);
        }
    }

    @Override
    public void setDeepSaveRoot(String saveRoot) {
        super.setSaveRoot(saveRoot);
        for (IDataEltDecorator<DeviceModule<?>> decMod : getDeviceModules()) {
            decMod.setDeepSaveRoot(saveRoot);
        }
        for (IDataEltDecorator<SWModule<?>> decMod : getSWModules()) {
            decMod.setDeepSaveRoot(saveRoot);
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((order == null) ? 0 : order.hashCode());
        result = prime * result + ((selected == null) ? 0 : selected.hashCode());
        result = prime * result + ((visible == null) ? 0 : visible.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Package other = (Package) obj;
        if (order == null) {
            if (other.order != null) {
                return false;
            }
        } else if (!order.equals(other.order)) {
            return false;
        }
        if (selected == null) {
            if (other.selected != null) {
                return false;
            }
        } else if (!selected.equals(other.selected)) {
            return false;
        }
        if (visible == null) {
            if (other.visible != null) {
                return false;
            }
        } else if (!visible.equals(other.visible)) {
            return false;
        }
        return true;
    }

}
