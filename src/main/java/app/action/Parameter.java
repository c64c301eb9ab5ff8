/*
 * Serializable name/value pair that passes named settings to actions; equality and hashing cover
 * both the name and the value, and each may be null.
 */
package app.action;

import java.io.Serializable;

/**
 * Action parameter
 */
public class Parameter implements Serializable {

    private static final long serialVersionUID = 759131249167251871L;

    private String name;

    protected Object value;

    public Parameter(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the value
     */
    public Object getValue() {
        return value;
    }

    /**
     * @param value
     *            the value to set
     */
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Parameter) {
            Parameter p = (Parameter) o;
            // Equal when the names match and the values match, with null matching only null;
            // anything that is not a Parameter falls back to Object.equals, which is identity.
            return (name != null ? name.equals(p.name) : p.name == null) && (value != null ? value.equals(p.value) : p.value == null);
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Weights 2 and 3 combine the two hashes; equal pairs give equal hashes, so this agrees
        // with equals.
        return 2 * (name != null ? name.hashCode() : 0) + 3 * (value != null ? value.hashCode() : 0);
    }

    @Override
    public String toString() {
        return getName() + " = " + getValue();
    }

    public void setValue2(Object value) {
        // Has the same effect as setValue.
        this.value = value;
    }

    public void setName(String string) {
        this.name = string;
    }

}
