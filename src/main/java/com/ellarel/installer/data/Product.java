/*
 * Models a product that groups decorated packages, carries order, selection and visibility flags,
 * and is bound to and from XML through its annotated getters. Every product starts with the WIN64
 * and LIN64 platforms. The package getter sorts its list in place, and getSelectedPackage scans
 * that sorted list for the first selected decorator. Products compare by their order attribute.
 */
package com.ellarel.installer.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Product")
public class Product extends IDataElementWithPlatform<Product> implements Comparable<Product> {

    private static final long serialVersionUID = 1L;
    private Integer order = 1;
    private Boolean selected = false;
    private Boolean visible = true;
    private List<IDataEltDecorator<Package>> packages = new ArrayList<IDataEltDecorator<Package>>();

    /**
     * Delegates with a null key, so a product built through the no-argument constructor that XML
     * binding uses also gets the default platforms.
     */
    public Product() {
        this(null);
    }

    public Product(String refKey) {
        super(refKey);
        getPlatforms().add(Platform.WIN64);
        getPlatforms().add(Platform.LIN64);
    }

    @XmlElementWrapper(name = "packages")
    @XmlElement(name = "package")
    public List<IDataEltDecorator<Package>> getPackages() {
        // Sorts the backing list in place and returns the live list, so copy's addAll writes
        // straight into the target product.
        Collections.sort(packages);
        return packages;
    }

    /**
     * Returns the wrapped package of the first selected decorator in sorted order, or null when
     * none is selected. Any later selected decorators are ignored.
     */
    public Package getSelectedPackage() {
        Package selectedPackage = null;
        for (IDataEltDecorator<Package> decPack : getPackages()) {
            if (decPack.isSelected()) {
                selectedPackage = decPack.getElement();
                break;
            }
        }
        return selectedPackage;
    }

    public void setPackages(List<IDataEltDecorator<Package>> packages) {
        this.packages = packages;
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

    @Override
    public int compareTo(Product product) {
        return this.getOrder().compareTo(product.getOrder());
    }

    @Override
    public String toString() {
        return "Product: " + getRefKey() + " Packages" + getPackages() + ", order=" + order + ", selected=" +
                selected + "]\n";
    }

    @Override
    public void copy(Product product) {
        product.setRefKey(getRefKey());
        product.setSelected(isSelected());
        product.setOrder(order);
        product.getPackages().addAll(getPackages());
    }

    @Override
    public String getSaveFolderName() {
        return "packages";
    }

    @Override
    public String getExtension() {
        return ".prd";
    }

    @Override
    public boolean isUIElement() {
        return true;
    }

    /**
     * The new product shares this product's package list by reference and also starts with the
     * default platforms from the constructor.
     */
    public Product clone() {
        Product prodCopy = new Product(getRefKey());
        prodCopy.setPackages(getPackages());
        prodCopy.setOrder(getOrder());
        prodCopy.setSelected(isSelected());
        prodCopy.setVisible(isVisible());
        return prodCopy;
    }

    @Override
    public void setDeepHasChanged(boolean hasChanged) {
        super.setHasChanged(hasChanged);
    }

    @Override
    public void setDeepSaveRoot(String saveRoot) {
        super.setSaveRoot(saveRoot);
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
        Product other = (Product) obj;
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

    @Override
    public String toDebugString(int nrTabs) {
        StringBuilder sb = new StringBuilder();
        sb.append(super.toDebugString(nrTabs));
        nrTabs++;
        for (IDataEltDecorator<Package> dec : getPackages()) {
            sb.append(dec.toDebugString(nrTabs));
        }
        return sb.toString();
    }

}
