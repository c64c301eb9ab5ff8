package com.ellarel.installer.gui.panel.packages.simple;

import com.ellarel.installer.data.IDataElement;
import com.ellarel.installer.data.IDataEltDecorator;
import com.ellarel.installer.data.Script;
import com.ellarel.installer.gui.panel.ContainerPanel;

import app.gui.util.GuiUtils;
import app.gui.util.ResourceManager;
import installer.runtime.LogFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 * The PackageNodePanel represents a panel which is used for each node of the tree in the PackageTree.
 * It contains these components:
 * <ol>
 * <li> A tri-state checkbox.
 * <li> A label with the node name and icon.
 * <li> Another label which represents a URL to the node information if existing.
 * </ol>
 * The parent child relationships are also managed by this class; updates of the parent and child nodes are
 * triggered from here.
 */
public class PackageNodePanel
        extends ContainerPanel {

    private static final Logger logger = LogFactory.getLogger("com.ellarel.installer.gui.panel.packages.simple.XTreeNodeRenderer");

    private static final long serialVersionUID = 1L;

    // States

    /**
     * List of all children
     */
    private List<PackageNodePanel> children = new ArrayList<PackageNodePanel>();

    /**
     * Icon of the node
     */
    private ImageIcon icon;

    /**
     * Node label (name)
     */
    private JLabel label;

    /**
     * Label with the link to the node information
     */
    private JLabel infoLabel;

    /**
     * TriState check box of the node.
     * Selection of this check box effects the tree selection concept.
     * The states for selection are checked, uncheck and partial checked.
     *
     */
    private TriStateCheckBox checkBox;

    /**
     * Activation flag for the recursive expansion according the method {@link #setChecked(boolean)
     * setChecked}.
     */
    private boolean recursive = true;

    /**
     * Flag to specify the partial selection.
     */
    private boolean partialChecked;

    private static final String HREF_PREFIX = "<a href=\"";

    private static final String HREF_SUFFIX = "\">";

    /**
     * The reference to the parent node.
     */
    private PackageNodePanel parent;

    private final boolean defaultEnabled;

    private final boolean defaultSelected;

    /**
     * The save state for the enable status of the node and when this state restore is needed.
     *
     * @see #saveState()
     */
    private boolean savedEnabled;

    private boolean locked = false;

    /**
     * The save state for the selection status of the node and when this state restore is needed.
     *
     * @see #saveState()
     */
    private boolean savedSelected;

    /**
     * The name of the Node.
     */
    private String nodeName;

    /**
     * The decorator that stores the state of the panel and handles the actual data model update.
     */
    private final IDataEltDecorator<? extends IDataElement<?>> decorator;

    /**
     * Creates the node panel with check box and a label with the node name as text and an icon near it.
     *
     * @param icon the icon of the node label.
     * @param nodeIcon additional icon of the node, returned by {@link #getIcon()}.
     * @param decorator a data decorator to reflect updates on to underlying data model.
     * @param parentNode the parent node panel, or <code>null</code>.
     */
    PackageNodePanel(final ImageIcon icon, final ImageIcon nodeIcon, final IDataEltDecorator<? extends IDataElement<?>> decorator, final PackageNodePanel parentNode) {
        // Components sit in one left-aligned row with 5 px between them and no vertical gap.
        super(new FlowLayout(FlowLayout.LEFT, 5, 0));
        setBorder(null);
        this.decorator = decorator;
        this.parent = parentNode;
        checkBox = new TriStateCheckBox();
        // A direct click writes only this node's own selection to the decorator, never its
        // subtree.
        checkBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                decorator.setSelected(checkBox.isSelected());
            }
        });
        checkBox.setBackground(getBackground());
        boolean enabled = !decorator.isReadOnly();
        boolean selected = decorator.isSelected();
        // A Script under an unchecked parent starts disabled and unselected, whatever its own data
        // says.
        if (parentNode != null && decorator.getElement() instanceof Script) {
            enabled = parentNode.isChecked() && enabled;
            selected = parentNode.isChecked() && selected;
        }
        // These defaults are fixed here and are what restoreDefaults returns to later.
        defaultEnabled = enabled;
        defaultSelected = selected;
        // Saved state starts equal to the defaults, so restoreSaved before any saveState gives
        // back the initial state.
        savedEnabled = defaultEnabled;
        savedSelected = defaultSelected;

        checkBox.setSelected(defaultSelected);
        checkBox.setOpaque(false);
        checkBox.setFocusPainted(false);
        checkBox.setBorder(null);

        label = new JLabel(decorator.getElement().getName(), icon, JLabel.LEFT);
        nodeName = decorator.getElement().getName();
        label.setOpaque(false);
        label.setBorder(null);
        label.setToolTipText(decorator.getElement().getTooltip());
        label.setBackground(getBackground());
        label.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // Pressing the label clicks the check box, which fires the same action listeners
                // as a real click, including those added by addSelectionListener.
                checkBox.doClick();
            }
        });
        this.icon = nodeIcon;
        add(checkBox);
        add(label);
        if (decorator.getElement().getInfoURL() != null) {
            infoLabel = new JLabel(decorator.getElement().getInfoURL(), GuiUtils.getBundleIcon(ResourceManager.ResourceKey.Info16x16), JLabel.RIGHT);
            // HTML component provide link to the product page
            infoLabel = new JLabel(decorator.getElement().getInfoURL());

            infoLabel.addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent e) {
                    // The URL is the text between the first HREF_PREFIX and the first HREF_SUFFIX;
                    // for <a href="X">text</a> it is X. Both markers must be present, prefix
                    // first, or the bounds are wrong or substring throws.
                    final String url =
                        decorator.getElement().getInfoURL().substring(decorator.getElement().getInfoURL().indexOf(HREF_PREFIX) + HREF_PREFIX.length(), decorator.getElement()
                            .getInfoURL().indexOf(HREF_SUFFIX));
                    GuiUtils.openUrl(url);
                }
            });
            add(infoLabel);
        }
        // With recursive off, setChecked writes only this element through decorator.setSelected
        // and leaves its data children alone.
        recursive = false;
        setChecked(defaultSelected);
        recursive = true;
        // The children list is still empty here, so only the check state is set and ancestors are
        // recomputed.
        updateChildrenState(true);

        // This runs after setChecked because setChecked skips the check box while it is disabled.
        setEnabled(defaultEnabled);
        updateUI();
        // This node is not in the parent's list until addChild is called, so the parent recomputes
        // from the children it already has.
        if (this.parent != null) {
            // make the parent panel reflect the state of this new child
            this.parent.updateChildrenState(true);
        }
    }

    /**
     * Restores the default selection and enabled state of the node, unless the node is locked.
     */
    public void restoreDefaults() {
        // restore defaults only if it is not locked
        if (locked) {
            return;
        }
        // The flag is saved and restored so this call leaves the recursive setting as it found it.
        final boolean rec = recursive;
        recursive = false;
        boolean selected = defaultSelected;
        // Same Script rule as in the constructor, but checked against the parent's current state.
        if (parent != null && decorator.getElement() instanceof Script) {
            selected = selected && parent.isChecked();
        }
        checkBox.setSelected(selected);
        if (recursive) {
            decorator.setAllSelected(selected);
        }
        else {
            decorator.setSelected(selected);
        }
        decorator.setInvisbleChildSelected(selected);
        recursive = rec;
        // Enabling comes last, after the selection has been written.
        setEnabled(defaultEnabled);
    }

    /**
     * Restores the button state to the saved selection
     */
    public void restoreSaved() {
        // Enabling first matters: setChecked only changes the check box while it is enabled.
        setEnabled(savedEnabled);
        setChecked(savedSelected);
    }

    public void lock() {
        // There is no unlock; only restoreDefaults checks this flag.
        this.locked = true;
    }

    /**
     * Saving the button state: This state is used when the some button have to be disabled but later again enabled
     */
    public void saveState() {
        // setEnabled keeps the panel and check box enabled flags in step, so either one can be
        // read.
        savedEnabled = super.isEnabled();
        savedSelected = checkBox.isSelected();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return decorator.getElement().getName();
    }

    /*
     * (non-Javadoc)
     * @see java.awt.Component#getName()
     */
    @Override
    public String getName() {
        // The name captured at construction is returned, while toString reads the element's
        // current name.
        return nodeName;
    }

    /**
     * Updates the selection state of this node according to its children.
     *
     * @param updateParent
     * <code>true</code> - the parent nodes shall be updated too. <code>false</code> -
     * the parent shall not be updated
     * @return <code>true</code> - one or more of the children nodes are unselected. <code>false</code>
     * - all children nodes are checked.
     */
    private boolean updateChildrenState(boolean updateParent) {
        // true when any child is unchecked - partially checked
        boolean partiallyChecked = false;
        // all unchecked flag
        boolean uncheckedExist = true;
        // all checked flag
        boolean checkedExist = (children.size() > 0);
        boolean childEnabled = true;

        partialChecked = false;
        for (final PackageNodePanel child : children) {
            checkedExist = checkedExist && child.isChecked();

            if (childEnabled) {
                // a checked but disabled child keeps the check box of this node unchanged
                childEnabled = !child.isChecked() || child.isEnabled();
            }
            uncheckedExist = uncheckedExist && !child.isChecked();
            if (!partiallyChecked) {
                partiallyChecked = !child.isChecked();
            }
        }

        // if at least one child is selected - select parent too.
        if (!uncheckedExist && children.size() > 0) {
            // A checked but disabled child stops the box from being selected here, yet the data is
            // still selected.
            if (childEnabled) {
                checkBox.setSelected(true);
            }
            decorator.setSelected(true);
        }
        else if (uncheckedExist && children.size() > 0) {
            checkBox.setSelected(false);
            decorator.setSelected(false);
        }

        // partialChecked was reset above, so this means some children are checked and some are
        // not; e.g. checked plus unchecked gives true, two unchecked give false.
        partialChecked = (partialChecked || partiallyChecked) && !uncheckedExist;

        // The walk goes upward only, and the parent reads this node's selection as set above,
        // before the fix-ups below.
        if (updateParent && parent != null) {
            parent.updateChildrenState(updateParent);
        }

        // When every child is checked the box is selected even if a disabled child blocked it
        // above.
        if (checkedExist && !checkBox.isSelected()) {
            checkBox.setSelected(true);
        }

        // The drawn state is separate from the selected flag; Checked only means no partial
        // overlay, and UnChecked is never set here.
        if (partialChecked) {
            checkBox.setState(TriStateCheckBox.CheckState.PartialChecked);
        }
        else {
            checkBox.setState(TriStateCheckBox.CheckState.Checked);
        }

        if (!checkBox.isSelected() && partialChecked) {
            checkBox.setState(TriStateCheckBox.CheckState.PartialChecked);
        }

        // Unlike partialChecked, this is also true when every child is unchecked.
        return partiallyChecked;
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        checkBox.setEnabled(enabled);
        label.setEnabled(enabled);
        // A disabled node that is selected keeps its label enabled-looking.
        if (!enabled && checkBox.isSelected()) {
            label.setEnabled(true);
        }
    }

    /**
     * Returns true if the node is selected, false otherwise. This method is a delegated call to the
     * same method of the triState check box.
     *
     * @return true if the node is selected, false otherwise.
     * @see TriStateCheckBox#isSelected()
     */
    public boolean isChecked() {
        return checkBox.isSelected();
    }

    public ImageIcon getIcon() {
        return icon;
    }

    /**
     * Selection listener: listener that is called when a node selection state changes via mouse
     * click.
     *
     * @param listener {@link ActionListener} to be added.
     */
    public void addSelectionListener(ActionListener listener) {
        checkBox.addActionListener(listener);
    }

    void setFocusPainted(boolean b) {
        checkBox.setFocusPainted(b);
    }

    /**
     * Adds a child node to this panel.
     *
     * @param child the child panel to add.
     */
    void addChild(PackageNodePanel child) {
        // Adding a child twice does nothing; each new child triggers a recompute up to the root.
        if (!children.contains(child)) {
            children.add(child);
            updateChildrenState(true);
        }
    }

    /**
     * Sets the recursive flag of this panel and all its children.
     *
     * @param recursive the value of the flag which is set for th instance.
     */
    void setRecursive(boolean recursive) {
        this.recursive = recursive;
        for (final PackageNodePanel child : children) {
            child.setRecursive(recursive);
        }
    }

    /**
     * Returns the recursive flag.
     *
     * @return the recursive flag.
     */
    boolean isRecursive() {
        return recursive;
    }

    /**
     * Returns the list of all children.
     *
     * @return the list of the child nodes.
     */
    public List<PackageNodePanel> getChildren() {
        // The live list is returned; changes made through it skip the recompute that addChild
        // does.
        return children;
    }

    /**
     * Set the state of this node in selected mode
     * After selection of the node and the flag recursive is set to true, automatically all children are
     * selected recursively.
     * @param checked <code>true</code> this node as well as the recursive nodes are set to selected,
     * false otherwise.
     */
    public void setChecked(boolean checked) {

        // A disabled node keeps its own selection, but with recursive on its children are still
        // visited.
        if (checkBox.isEnabled()) {
            checkBox.setSelected(checked);
            if (recursive) {
                decorator.setAllSelected(checked);
            }
            else {
                decorator.setSelected(checked);
            }
        }

        if (recursive) {
            // Children are updated before each level recomputes, and with updateParents false, so
            // only the single call below walks up to the root.
            for (final PackageNodePanel child : children) {
                child.applySelection(checked, false);
            }
        }

        updateChildrenState(true);
    }

    /**
     * Sets the selection state of the recursive node.
     * After the setting of this, the instance updates the parent of this node accordingly the
     * <i>updateParents</i> flag.
     * @param checked <code>true</code> this node as well as the recursive nodes are selected,
     * <code>false</code> otherwise.
     * @param updateParents flag to update the parent node of this node.
     *
     */
    private void applySelection(boolean checked, boolean updateParents) {
        // Reads the panel's enabled flag; setEnabled keeps it equal to the check box's.
        if (this.isEnabled()) {
            checkBox.setSelected(checked);

            if (recursive) {
                decorator.setAllSelected(checked);
            }
            else {
                decorator.setSelected(checked);
            }
        }
        if (recursive) {
            for (final PackageNodePanel child : children) {
                child.applySelection(checked, false);

            }
        }
        updateChildrenState(updateParents);
        this.updateUI();

    }

    /**
     * The JCheckBox extension to manage the three states of a check box, checked, partial checked
     * and unchecked.
     *
     */
    private static class TriStateCheckBox
            extends JCheckBox {

        private static final long serialVersionUID = 1L;

        /**
         * Representation of the three states of the check box as enumeration.
         *
         */
        public static enum CheckState {
            /**
             * Checked state is selection of an node in the tree.
             */
            Checked,

            /**
             * Partial checked is the selection of a node which includes or has not all child nodes
             * selected.
             */
            PartialChecked,

            /**
             * Unchecked is the selection of none nodes.
             */
            UnChecked
        }

        /**
         * Build-in icon for the check box.
         */
        private static final Icon checkIcon = UIManager.getIcon("CheckBox.icon");

        /**
         * Current state of the check box.
         */
        private CheckState state = CheckState.UnChecked;

        /**
         * Creates a new instance of the TriStateCheckBox.
         */
        public TriStateCheckBox() {
            // Width is icon width plus 10; for a 13 px icon the box is 23 by 13. The look and feel
            // must supply "CheckBox.icon" or this throws.
            setPreferredSize(new Dimension(checkIcon.getIconWidth() + 10, checkIcon.getIconHeight()));
        }

        /**
         * Sets the state of the check box.
         *
         * @param state the state that will be set.
         */
        public void setState(CheckState state) {
            // Only records the state; it shows on the next repaint.
            this.state = state;
        }

        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Overlay: icon, then a white square inset 2 px, then a gray square inset 3 px; for a
            // 13 px icon that is white 10x10 and gray 7x7.
            if (state == CheckState.PartialChecked) {
                final Graphics2D g2d = (Graphics2D) g;
                // Draw the check box icon
                checkIcon.paintIcon(this, g2d, getInsets().left, 0);
                // draw a white square to overwrite
                g2d.setColor(Color.WHITE);
                g2d.fillRect(getInsets().left + 2, 2, checkIcon.getIconWidth() - 3, checkIcon.getIconHeight() - 3);
                // finally fill the inner square in gray
                g2d.setColor(Color.GRAY);

                g2d.fillRect(getInsets().left + 3, 3, checkIcon.getIconWidth() - 6, checkIcon.getIconHeight() - 6);
            }
        }
    }

}
