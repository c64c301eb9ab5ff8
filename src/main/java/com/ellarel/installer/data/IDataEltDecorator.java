/*
 * Wraps an installable element in a tree node that carries installer flags (selection, visibility,
 * read-only, already-installed, expanded, remote install, upgrade-mode run, device need) and an
 * ordered list of child decorators, with JAXB annotations for XML persistence. Recursive methods
 * walk the tree to spread selection, apply visibility overrides read from settings, collect the
 * elements to install, flatten the nodes, and push change and save-root state down to the
 * elements. Every traversal goes through getModules, which sorts the children in place by order
 * first, so siblings are always visited in ascending order. Copies come in two forms: clone shares
 * the element and the child objects, while deepClone hands the whole node to
 * Serialization.deepCopy.
 */
package com.ellarel.installer.data;

import com.ellarel.installer.data.adapters.ReferenceableXmlAdapter;
import com.ellarel.installer.utils.Serialization;
import com.ellarel.installer.utils.LogUtils;
import com.ellarel.installer.utils.RuntimeUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.slf4j.Logger;

@XmlRootElement(name = "IDataEltDecorator")
public class IDataEltDecorator<T extends IDataElementWithPlatform<?>>
    implements Serializable, Comparable<IDataEltDecorator<T>> {

  private static final long serialVersionUID = 1L;

  private final static Logger LOGGER =
      LogUtils.getLogger(IDataEltDecorator.class.getCanonicalName());

  /**
   * Written to XML through ReferenceableXmlAdapter. Most tree methods dereference it without a
   * null check, so each node they reach needs an element.
   */
  private T element;
  /**
   * Sort key used by compareTo. The default of 1 lets unordered siblings compare equal, and
   * because Collections.sort is stable they keep their insertion order.
   */
  private Integer order;
  /**
   * The Boolean flags are boxed, and methods such as setAllSelected and isAllSelected unbox them,
   * so they must stay non-null. The constructor sets a default for each one.
   */
  private Boolean selected;
  private Boolean visible;
  private Boolean readOnly;
  private Boolean alreadyInstalled;
  private Boolean expanded;
  private Boolean remoteInstall;

  /**
   * When set to true, the module is processed during post-installation even if the installation
   * is in upgrade mode.
   */
  private Boolean runOnUpgradeMode;
  /**
   * When requires device is set to true, the device is needed to perform the installation.
   */
  private Boolean requiresDevice;

  /**
   * Child decorators. getModules re-sorts this live list on every read.
   */
  private List<IDataEltDecorator<T>> modules;

  /**
   * JAXB needs this no-arg constructor, and clone uses it too. It sets every default before any
   * setter or unmarshalling runs.
   */
  public IDataEltDecorator() {
    order = 1;
    selected = false;
    visible = true;
    readOnly = false;
    alreadyInstalled = false;
    expanded = false;
    remoteInstall = false;
    runOnUpgradeMode = false;
    requiresDevice = false;
    modules = new ArrayList<IDataEltDecorator<T>>();
  }

  /**
   * Calls this() first so the defaults are in place before the element is assigned.
   */
  public IDataEltDecorator(T platform) {
    this();
    setElement(platform);
  }

  /**
   * @return the order
   */
  @XmlAttribute
  public Integer getOrder() {
    return order;
  }

  /**
   * @param order the order to set
   */
  public void setOrder(Integer order) {
    this.order = order;
  }

  /**
   * @return the element
   */
  @XmlElement
  @XmlJavaTypeAdapter(ReferenceableXmlAdapter.class)
  public T getElement() {
    return element;
  }

  /**
   * @param element the element to set
   */
  public void setElement(T element) {
    this.element = element;
  }

  /**
   * @return the selected
   */
  @XmlAttribute
  public Boolean isSelected() {
    return selected;
  }

  /**
   * @param selected the selected to set
   */
  public void setSelected(Boolean selected) {
    this.selected = selected;
  }

  /**
   * Sets this node even if it is itself read-only, then recurses into each child. For example, in
   * root, A (read-only), B (child of A), calling it on root with true selects root only, and A and
   * B keep their values.
   */
  public void setAllSelected(Boolean selected) {
    setSelected(selected);
    for (IDataEltDecorator<T> module : getModules()) {
      // A read-only child is skipped together with its whole subtree.
      if (module.isReadOnly()) {
        LOGGER.debug(LocaleManager.getLocalizedString(
            StaticLanguageBundleKey.CLI_WARN_IGNORE_MODULE_SELECTION, true,
            module.getElement().getName()));
        continue;
      }
      module.setAllSelected(selected);
    }
  }

  /**
   * Returns true only when this node's own setting made it visible. When a child is overridden
   * instead, the loop breaks but the method still returns false, and children are never visited
   * once this node itself is overridden. Nodes with no element or no refKey are left untouched.
   */
  public boolean overrideVisible() {
    if (getElement() != null && getElement().getRefKey() != null) {
      // We only override visibility if we target the current platform
      if (!(getElement().getPlatforms() == null || getElement().getPlatforms().isEmpty()
          || getElement().getPlatforms().contains(Platform.All)
          || getElement().getPlatforms().contains(RuntimeUtilities.getInstallPlatform()))) {
        return false;
      }

      // For a refKey of DB, the setting looked up is DB_VISIBLE.
      String propertyName = getElement().getRefKey() + "_VISIBLE";
      // Boolean.parseBoolean is true only for "true" in any letter case, so a missing setting
      // falls back to "false" and means no override.
      boolean isVisible = Boolean.parseBoolean(RuntimeUtilities.getSetting(propertyName, "false"));

      LOGGER.trace(propertyName + " => " + isVisible);

      if (isVisible) {
        LOGGER.trace("Overriding visibility for " + propertyName);
        setVisible(true);
        return true;
      }

      // Stops at the first module whose visibility was overridden
      for (IDataEltDecorator<T> module : getModules()) {
        if (module.overrideVisible())
          break;
      }
    }

    return false;
  }

  /**
   * Sets this node, then gives the full setAllSelected treatment only to direct children that are
   * invisible. Visible children keep their state, and read-only children are skipped before the
   * visibility test is made.
   */
  public void setInvisbleChildSelected(Boolean selected) {
    setSelected(selected);
    for (IDataEltDecorator<T> module : getModules()) {
      if (module.isReadOnly()) {
        LOGGER.debug(LocaleManager.getLocalizedString(
            StaticLanguageBundleKey.CLI_WARN_IGNORE_MODULE_SELECTION, true,
            module.getElement().getName()));
        continue;
      }
      if (!module.isVisible())
        module.setAllSelected(selected);
    }
  }

  /**
   * A leaf reports its own selected flag. A parent ignores its own flag and returns the AND of its
   * children. As a side effect, a parent whose descendants are all selected is marked selected.
   * XmlTransient keeps this derived value out of the XML.
   */
  @XmlTransient
  public boolean isAllSelected() {

    if (getModules().isEmpty()) {
      return isSelected();
    }

    boolean res = true;

    for (IDataEltDecorator<T> module : getModules()) {
      // The && short-circuits, so once one child returns false, later children are not evaluated
      // and none of their auto-select side effects run.
      res = res && module.isAllSelected();
    }

    if (!selected && res) {
      setSelected(true);
    }

    return res;
  }

  /**
   * @return the readOnly
   */
  @XmlAttribute
  public Boolean isReadOnly() {
    return readOnly;
  }

  /**
   * @param readOnly the readOnly to set
   */
  public void setReadOnly(Boolean readOnly) {
    this.readOnly = readOnly;
  }

  /**
   * @return the visible
   */
  @XmlAttribute
  public Boolean isVisible() {
    return visible;
  }

  /**
   * @param visible the visible to set
   */
  public void setVisible(Boolean visible) {
    this.visible = visible;
  }

  /**
   * @return the expanded
   */
  @XmlAttribute
  public Boolean isExpanded() {
    return expanded;
  }

  /**
   * @param expanded the expanded to set
   */
  public void setExpanded(Boolean expanded) {
    this.expanded = expanded;
  }

  /**
   * @return the alreadyInstalled
   */
  @XmlTransient
  public Boolean isAlreadyInstalled() {
    return alreadyInstalled;
  }

  /**
   * @param alreadyInstalled the alreadyInstalled
   */
  public void setAlreadyInstalled(Boolean alreadyInstalled) {
    this.alreadyInstalled = alreadyInstalled;
  }

  /**
   * True if this node or any descendant is already installed. The || stops recursing into further
   * subtrees once a true has been found.
   */
  public boolean hasEltsAlreadyInstalled() {
    boolean res = false;

    if (!isAlreadyInstalled()) {
      for (IDataEltDecorator<T> module : getModules()) {
        res = res || module.hasEltsAlreadyInstalled();
      }
    } else {
      res = isAlreadyInstalled();
    }

    return res;

  }

  /**
   * @return the requiresDevice
   */
  @XmlAttribute
  public Boolean getRequiresDevice() {
    return requiresDevice;
  }

  /**
   * @param requiresDevice the requiresDevice to set
   */
  public void setRequiresDevice(Boolean requiresDevice) {
    this.requiresDevice = requiresDevice;
  }

  @XmlAttribute
  public Boolean getRemoteInstall() {
    return remoteInstall;
  }

  public void setRemoteInstall(Boolean remoteInstall) {
    this.remoteInstall = remoteInstall;
  }

  @XmlAttribute
  public Boolean getRunOnUpgradeMode() {
    return runOnUpgradeMode;
  }

  public void setRunOnUpgradeMode(Boolean runOnUpgradeMode) {
    this.runOnUpgradeMode = runOnUpgradeMode;
  }

  @Override
  public int compareTo(IDataEltDecorator<T> o) {
    // Both orders must be non-null, because Integer.compareTo unboxes its argument.
    return this.getOrder().compareTo(o.getOrder());
  }

  /**
   * @return the modules
   */
  @XmlElement(name = "DecoratedModules")
  public List<IDataEltDecorator<T>> getModules() {
    // Sorting in place on each read means children appended through the returned list, as
    // copyFields does, are put back in order on the next access.
    Collections.sort(modules);
    return modules;
  }

  @XmlTransient
  public List<T> getSelectedModules() {
    // Includes already-installed elements and ignores visibility.
    return getSelectedModules(true, false);
  }

  @XmlTransient
  public List<T> getModulesToInstall() {
    // Leaves out already-installed elements and ignores visibility.
    return getSelectedModules(false, false);
  }

  /**
   * This method search a list of IDataElementWithPlatform that are selected in the data model,
   * included selected modules.
   * 
   * @param addAlreadyInstalled Should already install dataElement be add ?
   * @param visibleOnly Should only visible data element be returned ?
   * @return The list of elements to install.
   */
  private List<T> getSelectedModules(boolean addAlreadyInstalled, boolean visibleOnly) {
    // Walks the tree depth-first and adds each descendant's elements before that descendant's own
    // element. This node's own element is never added. A parent counts only if its own flag is set
    // and all its children are selected. For example, with P selected and children A selected and
    // B not, only A is returned. If P is unselected but A and B are both selected, A and B are
    // returned but not P, because isSelected short-circuits before isAllSelected.
    List<T> res = new ArrayList<T>();

    for (IDataEltDecorator<T> module : this.getModules()) {
      res.addAll(module.getSelectedModules(addAlreadyInstalled, visibleOnly));
      if (module.getElement() != null && module.isSelected()
          && ((addAlreadyInstalled || !module.isAlreadyInstalled())
              && (!visibleOnly || (visibleOnly && module.isVisible())))
          && (module.getModules().isEmpty() || module.isAllSelected())) {
        res.add(module.getElement());
        LOGGER.trace("Module is selected name:" + module.getElement().getNameNoHtml() + " key:"
            + module.toString());
      }
    }

    return res;
  }

  /**
   * Search if a subModule has a the declared reference.
   * 
   * @param ref Referenceable object to search for
   * @return True if the element has a module with this reference, else false
   */
  public boolean hasReference(ReferenceableElement<?> ref) {
    // Checks this node's element first and then searches the children depth-first, stopping at the
    // first match. The match uses the element's equals, and every node it visits needs a non-null
    // element.
    if (getElement().equals(ref)) {
      return true;
    }

    for (IDataEltDecorator<T> module : this.getModules()) {
      if (module.hasReference(ref)) {
        return true;
      }
    }

    return false;
  }

  /**
   * This method search a list of visible IDataElementWithPlatform that are selected in the data
   * model, included selected modules.
   * 
   * @return The list of elements to install.
   */
  public List<T> getSelectedVisibleModules() {
    return getSelectedModules(true, true);
  }

  /**
   * Post-order flattening that leaves out this node. For root with child A and grandchild B, the
   * result is [B, A].
   */
  public List<IDataEltDecorator<T>> getAllModules() {
    List<IDataEltDecorator<T>> res = new ArrayList<IDataEltDecorator<T>>();

    for (IDataEltDecorator<T> module : this.getModules()) {
      res.addAll(module.getAllModules());

      res.add(module);
    }

    return res;
  }

  @Override
  public String toString() {
    return "IDataEltDecorator [element=" + getElement() + "]";
  }

  @Override
  public int hashCode() {
    // Covers every field, including the child list, so the hash recurses through the subtree. It
    // changes whenever a flag changes, so a decorator must not be mutated while it sits in a
    // hash-based collection.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((alreadyInstalled == null) ? 0 : alreadyInstalled.hashCode());
    result = prime * result + ((element == null) ? 0 : element.hashCode());
    result = prime * result + ((expanded == null) ? 0 : expanded.hashCode());
    result = prime * result + ((modules == null) ? 0 : modules.hashCode());
    result = prime * result + ((order == null) ? 0 : order.hashCode());
    result = prime * result + ((readOnly == null) ? 0 : readOnly.hashCode());
    result = prime * result + ((remoteInstall == null) ? 0 : remoteInstall.hashCode());
    result = prime * result + ((requiresDevice == null) ? 0 : requiresDevice.hashCode());
    result = prime * result + ((runOnUpgradeMode == null) ? 0 : runOnUpgradeMode.hashCode());
    result = prime * result + ((selected == null) ? 0 : selected.hashCode());
    result = prime * result + ((visible == null) ? 0 : visible.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    IDataEltDecorator<?> other = (IDataEltDecorator<?>) obj;
    if (alreadyInstalled == null) {
      if (other.alreadyInstalled != null) {
        return false;
      }
    } else if (!alreadyInstalled.equals(other.alreadyInstalled)) {
      return false;
    }
    if (element == null) {
      if (other.element != null) {
        return false;
      }
    } else if (!element.equals(other.element)) {
      return false;
    }
    if (expanded == null) {
      if (other.expanded != null) {
        return false;
      }
    } else if (!expanded.equals(other.expanded)) {
      return false;
    }
    if (modules == null) {
      if (other.modules != null) {
        return false;
      }
    } else if (!modules.equals(other.modules)) {
      return false;
    }
    if (order == null) {
      if (other.order != null) {
        return false;
      }
    } else if (!order.equals(other.order)) {
      return false;
    }
    if (readOnly == null) {
      if (other.readOnly != null) {
        return false;
      }
    } else if (!readOnly.equals(other.readOnly)) {
      return false;
    }
    if (remoteInstall == null) {
      if (other.remoteInstall != null) {
        return false;
      }
    } else if (!remoteInstall.equals(other.remoteInstall)) {
      return false;
    }
    if (requiresDevice == null) {
      if (other.requiresDevice != null) {
        return false;
      }
    } else if (!requiresDevice.equals(other.requiresDevice)) {
      return false;
    }
    if (runOnUpgradeMode == null) {
      if (other.runOnUpgradeMode != null) {
        return false;
      }
    } else if (!runOnUpgradeMode.equals(other.runOnUpgradeMode)) {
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

  /**
   * Make a shallow clone: the element and the sub modules are shared with this object.
   * 
   * @return Gives a shallow clone of this object.
   */
  @Override
  public IDataEltDecorator<T> clone() {
    // The new node gets its own list, so adding or removing children on the clone leaves the
    // original's list alone. The child objects themselves are shared, so a flag change on a child
    // shows up in both trees.
    IDataEltDecorator<T> res = new IDataEltDecorator<T>();
    res.setElement(this.getElement());

    copyFields(res);

    return res;
  }

  /**
   * Copies every flag but not the element. Children are appended to the target's existing list
   * rather than replacing it, so calling this twice adds each child twice.
   */
  public void copyFields(IDataEltDecorator<T> decorator) {
    decorator.setOrder(order);
    decorator.setSelected(selected);
    decorator.setReadOnly(readOnly);
    decorator.setVisible(visible);
    decorator.setAlreadyInstalled(alreadyInstalled);
    decorator.setRequiresDevice(requiresDevice);
    decorator.setExpanded(expanded);

    decorator.setRemoteInstall(remoteInstall);
    decorator.setRunOnUpgradeMode(runOnUpgradeMode);

    decorator.getModules().addAll(getModules());
  }

  /**
   * Return a well display tree of all Decorator an IDataElements
   * 
   * @param i initial depth
   * @return the debug tree
   */
  public String toDebugString(int i) {
    // Writes the node header at depth i, its fields and element dump at depth i+1, and each child
    // at depth i+2. For i=0, the header has no tab, the fields have one, and the children's
    // headers have two.
    StringBuilder sb = new StringBuilder();
    increaseTab(i, sb);
    sb.append("Dec=>").append(getElement().getRefKey()).append("\n");
    i++;
    increaseTab(i, sb);
    sb.append("order: ").append(getOrder()).append("\n");
    increaseTab(i, sb);
    sb.append("selected: ").append(this.isSelected()).append("\n");
    increaseTab(i, sb);
    sb.append("readOnly: ").append(this.isReadOnly()).append("\n");
    increaseTab(i, sb);
    sb.append("visible: ").append(this.isVisible()).append("\n");
    increaseTab(i, sb);
    sb.append("alreadyInstalled: ").append(this.isAlreadyInstalled()).append("\n");
    increaseTab(i, sb);
    sb.append("requiresDevices: ").append(this.getRequiresDevice()).append("\n");
    increaseTab(i, sb);
    sb.append("remoteInstall: ").append(this.getRemoteInstall()).append("\n");
    increaseTab(i, sb);
    sb.append("runOnUpgrade: ").append(this.getRunOnUpgradeMode()).append("\n");
    increaseTab(i, sb);
    sb.append("######### Module #############").append("\n");
    sb.append(getElement().toDebugString(i));
    increaseTab(i, sb);
    sb.append("######### SUB MODULES #############").append("\n");
    i++;
    for (IDataEltDecorator<T> d : getModules()) {
      sb.append(d.toDebugString(i));
    }
    return sb.toString();
  }

  /**
   * Appends one tab per level, and adds none when i is zero or negative.
   */
  protected void increaseTab(int i, StringBuilder sb) {
    for (int c = 0; c < i; c++) {
      sb.append("\t");
    }
  }

  /**
   * Delegates to Serialization.deepCopy and passes its SerializationException on to the caller,
   * unlike clone, which shares the element and the children.
   */
  public IDataEltDecorator<T> deepClone() throws Serialization.SerializationException {
    return Serialization.deepCopy(this);
  }

  /**
   * Applies the flag to this node's element and then to each descendant in sorted order. Every
   * node needs a non-null element, or the walk fails partway.
   */
  public void setDeepHasChanged(boolean hasChanged) {
    getElement().setDeepHasChanged(hasChanged);
    for (IDataEltDecorator<T> module : getModules()) {
      module.setDeepHasChanged(hasChanged);
    }
  }

  /**
   * Same pre-order walk as setDeepHasChanged, pushing one save root down to every element in the
   * subtree.
   */
  public void setDeepSaveRoot(String saveRoot) {
    getElement().setDeepSaveRoot(saveRoot);
    for (IDataEltDecorator<T> module : getModules()) {
      module.setDeepSaveRoot(saveRoot);
    }
  }
}
