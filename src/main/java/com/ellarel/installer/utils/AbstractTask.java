/*
 * Base for runnable install steps that carry a name, description, order and enabled flag; equality
 * and hashing use only order, so two tasks of the same class with equal order count as equal and
 * collide in hash sets.
 */
package com.ellarel.installer.utils;

public abstract class AbstractTask implements Runnable {
    
    private int order;
    private boolean enabled = true;

    public abstract String getName();
    
    public abstract String getDescription();
    
    public void setOrder(int order) {
        this.order = order;
    }
    
    public int getOrder() {
        return order;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash is 31 + order, so order 5 gives 36, which matches equals comparing order alone.
        result = prime * result + order;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AbstractTask other = (AbstractTask) obj;
        if (order != other.order)
            return false;
        return true;
    }
    
}
