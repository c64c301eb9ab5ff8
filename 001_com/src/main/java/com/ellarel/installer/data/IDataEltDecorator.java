/*
 * Wraps an install data element in a tree node that carries per-installation flags (selection,
 * visibility, read-only, installed state and others) and a list of child nodes, and binds to XML
 * through JAXB annotations on its getters. Children stay ordered by their order value, because
 * getModules sorts the list in place on every call and all traversals go through it. The selection
 * setters push a value down the tree but skip read-only subtrees. The selection queries walk the
 * tree depth first and add children before their parent. equals and hashCode cover every field,
 * child list included, so two nodes are equal only when their whole subtrees and flags match.
 */
package com.ellarel.installer.data;

import com.ellarel.installer.data.adapters.ReferenceableXmlAdapter;
import com.ellarel.installer.utils.ObjectCloner;
import com.ellarel.installer.utils.LogConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.log4j.Logger;

@XmlRootElement(name = "IDataEltDecorator")
public class IDataEltDecorator<T extends IDataElement<?>> implements Serializable, Comparable<IDataEltDecorator<T>> {

  private static final long serialVersionUID = 1L;
  private static final Logger LOGGER = LogConfig.getLogger(IDataEltDecorator.class.getName());

  /**
   * Sort key used by compareTo. Every node starts at 1, and Collections.sort is stable, so
   * siblings with equal order keep the order they were added in.
   */
  private Integer order = 1;
  private T element;
  private Boolean selected = false;
  private Boolean visible = true;
  private Boolean readOnly = false;
  private Boolean alreadyInstalled = false;
  private Boolean expanded = false;
  private Boolean remoteInstall = false;
  private Boolean runOnUpgradeMode = false;
  private Boolean requiresDevice = false;
  /**
   * Child nodes of the same element type. getModules sorts this list in place, so its stored order
   * can change on a read.
   */
  private List<IDataEltDecorator<T>> modules = new ArrayList<IDataEltDecorator<T>>();

  public IDataEltDecorator() {};

  public IDataEltDecorator(T element) {
    setElement(element);
  }

  @XmlAttribute
  public Integer getOrder() {
    return order;
  }

  public void setOrder(Integer order) {
    this.order = order;
  }

  @XmlElement
  @XmlJavaTypeAdapter(value=ReferenceableXmlAdapter.class)
  public T getElement() {
    return element;
  }

  public void setElement(T element) {
    this.element = element;
  }

  @XmlAttribute
  public Boolean isSelected() {
    return selected;
  }

  public void setSelected(Boolean selected) {
    this.selected = selected;
  }

  /**
   * Sets this node and then recurses into each child, so the whole subtree gets the value. A
   * read-only child is skipped together with its entire subtree, which keeps its flags as they
   * were; only a debug line is logged for it.
   */
  public void setAllSelected(Boolean selected) {
    setSelected(selected);
    for (IDataEltDecorator<T> decorator: getModules()) {
      if (decorator.isReadOnly()) {
        LOGGER.debug(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_WARN_IGNORE_MODULE_SELECTION, true, decorator.getElement().getName()));
        continue;
      }
      decorator.setAllSelected(selected);
    }
  }

  // Selects this decorator and applies the selection to its invisible, non read-only children
  public void setInvisbleChildSelected(Boolean selected) {
    setSelected(selected);
    for (IDataEltDecorator<T> decorator: getModules()) {
      if (decorator.isReadOnly()) {
        LOGGER.debug(LocaleManager.getLocalizedString(StaticLanguageBundleKey.CLI_WARN_IGNORE_MODULE_SELECTION, true, decorator.getElement().getName()));
        continue;
      }
      // Only direct children that are invisible get setAllSelected. Visible children and their
      // subtrees keep their current selection.
      if (!decorator.isVisible()) {
        decorator.setAllSelected(selected);
      }
    }
  }

  /**
   * A node without children reports its own flag; otherwise this returns true only when every
   * child subtree reports true. It also writes: when all children report true but this node is
   * unselected, this node is set selected. Example: children A and B selected and parent
   * unselected gives true, and the parent becomes selected. Not marshalled.
   */
  @XmlTransient
  public boolean isAllSelected() {
    if (getModules().isEmpty()) {
      return isSelected();
    }
    boolean selected = true;
    for (IDataEltDecorator<T> decorator: getModules()) {
      // Once selected is false, the && skips the call, so later children are neither checked nor
      // updated by this pass.
      selected = selected && decorator.isAllSelected();
    }
    if (!this.selected && selected) {
      setSelected(true);
    }
    return selected;
  }

  @XmlAttribute
  public Boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(Boolean readOnly) {
    this.readOnly = readOnly;
  }

  @XmlAttribute
  public Boolean isVisible() {
    return visible;
  }

  public void setVisible(Boolean visible) {
    this.visible = visible;
  }

  @XmlAttribute
  public Boolean isExpanded() {
    return expanded;
  }

  public void setExpanded(Boolean expanded) {
    this.expanded = expanded;
  }

  /**
   * Not saved in idata.dat.
   * 
   * @return the alreadyInstalled
   */
  @XmlTransient
  public Boolean isAlreadyInstalled() {
    return alreadyInstalled;
  }

  /**
   * @param alreadyInstalled the alreadyInstalled to set
   */
  public void setAlreadyInstalled(Boolean alreadyInstalled) {
    this.alreadyInstalled = alreadyInstalled;
  }

  /**
   * True when this node or any descendant is marked already installed. The || short-circuits, so
   * once one child subtree reports true the remaining children are not visited.
   */
  public boolean hasEltsAlreadyInstalled() {
    if (!isAlreadyInstalled()) {
      boolean installedFound = false;
      for (IDataEltDecorator<T> decorator: getModules()) {
        installedFound = installedFound || decorator.hasEltsAlreadyInstalled();
      }
      return installedFound;
    } else {
      return isAlreadyInstalled();
    }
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

  /**
   * @return the remoteInstall
   */
  @XmlAttribute
  public Boolean getRemoteInstall() {
    return remoteInstall;
  }

  /**
   * @param remoteInstall the remoteInstall to set
   */
  public void setRemoteInstall(Boolean remoteInstall) {
    this.remoteInstall = remoteInstall;
  }

  /**
   * @return the runOnUpgradeMode
   */
  @XmlAttribute
  public Boolean getRunOnUpgradeMode() {
    return runOnUpgradeMode;
  }

  /**
   * @param runOnUpgradeMode the runOnUpgradeMode to set
   */
  public void setRunOnUpgradeMode(Boolean runOnUpgradeMode) {
    this.runOnUpgradeMode = runOnUpgradeMode;
  }

  /**
   * Orders nodes by order value only, ascending. getModules relies on this when it sorts.
   */
  @Override
  public int compareTo(IDataEltDecorator<T> o) {
    return getOrder().compareTo(o.getOrder());
  }

  /**
   * Sorts the live list before returning it, so callers receive, and can modify, the stored list
   * itself in ascending order value.
   */
  @XmlElement(name = "DecoratedModules")
  public List<IDataEltDecorator<T>> getModules() {
    Collections.sort(modules);
    return modules;
  }

  /**
   * Selected elements of all descendants, including those already installed. This node's own
   * element is never part of the result.
   */
  @XmlTransient
  public List<T> getSelectedModules() {
    return getSelectedModules(true, false);
  }

  /**
   * Same walk as getSelectedModules, but elements marked already installed are left out.
   */
  @XmlTransient
  public List<T> getModulesToInstall() {
    return getSelectedModules(false, false);
  }

  /**
   * Walks the subtree depth first and adds each child's qualifying descendants before the child
   * itself, so deeper elements come first. Example: child A with selected leaves x and y, A
   * selected, gives x, y, then A.
   */
  private List<T> getSelectedModules(boolean includeInstalled, boolean visibleOnly) {
    List<T> selectedModules = new ArrayList<T>();
    for (IDataEltDecorator<T> decorator: getModules()) {
      selectedModules.addAll(decorator.getSelectedModules(includeInstalled, visibleOnly));
      T element = decorator.getElement();
      // A child is kept when it has an element, is selected, passes the installed and visibility
      // filters, and is either a leaf or has all its leaves selected. A parent with one unselected
      // child is therefore dropped, while its selected children stay.
      if (element != null && decorator.isSelected() && (includeInstalled || !decorator.isAlreadyInstalled())
          && (!visibleOnly || (visibleOnly && decorator.isVisible())) && (decorator.getModules().isEmpty() || decorator.isAllSelected())) {
        selectedModules.add(element);
        LOGGER.trace("Module is selected name:" + decorator.getElement().getNameNoHtml() + " key:" + decorator.toString());
      }
    }
    return selectedModules;
  }

  /**
   * Compares this node's element by equals, then searches the children depth first and returns at
   * the first match.
   */
  public boolean hasReference(ReferenceableElement<?> referenceableElement) {
    if (getElement().equals(referenceableElement)) {
      return true;
    } else {
      for (IDataEltDecorator<T> decorator: getModules()) {
        if (decorator.hasReference(referenceableElement)) {
          return true;
        }
      }
    }
    return false;
  }

  public List<T> getSelectedVisibleModules() {
    return getSelectedModules(true, true);
  }

  /**
   * Flattens every descendant node, but not this one, into a list; each child comes after its own
   * descendants.
   */
  public List<IDataEltDecorator<T>> getAllModules() {
    List<IDataEltDecorator<T>> selectedModules = new ArrayList<IDataEltDecorator<T>>();
    for (IDataEltDecorator<T> decorator: getModules()) {
      selectedModules.addAll(decorator.getAllModules());
      selectedModules.add(decorator);
    }
    return selectedModules;
  }

  @Override
  public String toString() {
    return "IDataEltDecorator [element=" + getElement() + "]";
  }

  /**
   * The hash covers every field including the child list, so it changes whenever a flag or child
   * changes. A node stored in a hash-based collection is not found again after such a change.
   */
  @Override
  public int hashCode() {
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
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Uses exact class equality, so an instance of a subclass never equals a plain node.
    if (getClass() != obj.getClass())
      return false;
    @SuppressWarnings("unchecked")
    IDataEltDecorator<T> other = (IDataEltDecorator<T>) obj;
    if (alreadyInstalled == null) {
      if (other.alreadyInstalled != null)
        return false;
    } else if (!alreadyInstalled.equals(other.alreadyInstalled))
      return false;
    if (element == null) {
      if (other.element != null)
        return false;
    } else if (!element.equals(other.element))
      return false;
    if (expanded == null) {
      if (other.expanded != null)
        return false;
    } else if (!expanded.equals(other.expanded))
      return false;
    if (modules == null) {
      if (other.modules != null)
        return false;
    } else if (!modules.equals(other.modules))
      return false;
    if (order == null) {
      if (other.order != null)
        return false;
    } else if (!order.equals(other.order))
      return false;
    if (readOnly == null) {
      if (other.readOnly != null)
        return false;
    } else if (!readOnly.equals(other.readOnly))
      return false;
    if (remoteInstall == null) {
      if (other.remoteInstall != null)
        return false;
    } else if (!remoteInstall.equals(other.remoteInstall))
      return false;
    if (requiresDevice == null) {
      if (other.requiresDevice != null)
        return false;
    } else if (!requiresDevice.equals(other.requiresDevice))
      return false;
    if (runOnUpgradeMode == null) {
      if (other.runOnUpgradeMode != null)
        return false;
    } else if (!runOnUpgradeMode.equals(other.runOnUpgradeMode))
      return false;
    if (selected == null) {
      if (other.selected != null)
        return false;
    } else if (!selected.equals(other.selected))
      return false;
    if (visible == null) {
      if (other.visible != null)
        return false;
    } else if (!visible.equals(other.visible))
      return false;
    return true;
  }

  /**
   * The new node gets its own child list, but that list holds the same child objects, so changing
   * a child through either node affects both.
   */
  @Override
  public IDataEltDecorator<T> clone() {
    // the element is shared, not cloned
    IDataEltDecorator<T> dec = new IDataEltDecorator<T>();
    dec.setElement(getElement());
    copyFields(dec);
    return dec;
  }

  /**
   * Writes this node's flags into dec and appends, rather than replaces, this node's children to
   * dec's list, which getModules then sorts.
   */
  public void copyFields(IDataEltDecorator<T> dec) {
    dec.setOrder(order);
    dec.setSelected(selected);
    dec.setReadOnly(readOnly);
    dec.setVisible(visible);
    dec.setAlreadyInstalled(alreadyInstalled);
    dec.setRequiresDevice(requiresDevice);
    dec.setExpanded(expanded);
    dec.setRemoteInstall(remoteInstall);
    dec.setRunOnUpgradeMode(runOnUpgradeMode);
    dec.getModules().addAll(getModules());
  }

  /**
   * Builds an indented text dump. The header line is indented by starter tabs, the flag lines and
   * the element dump by one tab more, and each child's dump starts two tabs deeper. Example:
   * starter 0 gives the Dec=> line with no tab, flag lines with one tab and child headers with
   * two.
   */
  public String toDebugString(int starter) {

    StringBuilder strBuil = new StringBuilder();
    increaseTab(starter, strBuil);
    strBuil.append("Dec=>").append(getElement().getRefKey()).append("\n");
    starter++;
    increaseTab(starter, strBuil);
    strBuil.append("order: ").append(getOrder()).append("\n");
    increaseTab(starter, strBuil);
    strBuil.append("selected: ").append(isSelected()).append("\n");
    increaseTab(starter, strBuil);
    strBuil.append("readOnly: ").append(isReadOnly()).append("\n");
    increaseTab(starter, strBuil);
    strBuil.append("visible: ").append(isVisible()).append("\n");
    increaseTab(starter, strBuil);
    strBuil.append("alreadyInstalled: ").append(isAlreadyInstalled()).append("\n");
    increaseTab(starter, strBuil);
    strBuil.append("requiresDevices: ").append(getRequiresDevice()).append("\n");
    increaseTab(starter, strBuil);
    strBuil.append("remoteInstall: ").append(getRemoteInstall()).append("\n");
    increaseTab(starter, strBuil);
    strBuil.append("runOnUpgrade: ").append(getRunOnUpgradeMode()).append("\n");

    increaseTab(starter, strBuil);

    strBuil.append("######### Module #############\n");

    strBuil.append(getElement().toDebugString(starter));

    increaseTab(starter, strBuil);
    strBuil.append("######### SUB MODULES #############\n");
    starter++;

    for (IDataEltDecorator<T> smod: getModules()) {
      strBuil.append(smod.toDebugString(starter));
    }

    return strBuil.toString();
  }

  /**
   * Appends starter tab characters; zero or a negative value appends nothing.
   */
  protected void increaseTab(int starter, StringBuilder strBuil) {
    for (int i = 0; i < starter; i++) {
      strBuil.append("\t");
    }
  }

  /**
   * Delegates to ObjectCloner.deepCopy and casts the result to this node type unchecked; a copy
   * failure surfaces as CloneException.
   */
  @SuppressWarnings("unchecked")
  public IDataEltDecorator<T> deepClone() throws ObjectCloner.CloneException {
    return ObjectCloner.deepCopy(this);
  }

  /**
   * Sets the flag on this node's element and then, through recursion, on each descendant's
   * element. Every node in the tree must have a non-null element.
   */
  public void setDeepHasChanged(boolean hasChanged) {
    getElement().setDeepHasChanged(hasChanged);
    for (IDataEltDecorator<T> dec: getModules()) {
      dec.setDeepHasChanged(hasChanged);
    }
  }

  /**
   * Same recursion as setDeepHasChanged, passing the save root to each element in the tree.
   */
  public void setDeepSaveRoot(String saveRoot) {
    getElement().setDeepSaveRoot(saveRoot);

    for (IDataEltDecorator<T> dec: getModules()) {
      dec.setDeepSaveRoot(saveRoot);
    }
  }

}
