/*
 * Renders one entry of a package selection tree as a panel with a three-state checkbox, a name
 * label and, when the element has an info URL, a clickable link label. Nodes form a tree through
 * parent and children links. Checking a node writes the selection into its decorator and, while
 * propagation is on, down into its subtree. refreshState then recomputes the checked or partial
 * look of each ancestor up to the root. saveState and restoreState snapshot and bring back the
 * enabled flag and selection, and dispose turns applySelection into a no-op.
 */
package com.ellarel.installer.gui.panel.packages.simple;

import com.ellarel.installer.data.IDataElement;
import com.ellarel.installer.data.IDataEltDecorator;
import com.ellarel.installer.data.Script;
import com.ellarel.installer.gui.panel.ColoredPanel;
import com.ellarel.installer.utils.LogUtils;

import app.resources.GuiUtils;
import app.resources.ResourceManager;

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
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.slf4j.Logger;

/**
 * Panel holding a tri-state checkbox and a label for an IDataElement.
 */
public class PackageNode extends ColoredPanel {

    private static final Logger logger = LogUtils.getLogger("com.ellarel.installer.gui.panel.packages.simple.XTreeNodeRenderer");

    /**
     * ID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Holds the actual selection, which isChecked and refreshState read; its PartialChecked state
     * only changes how the box is painted.
     */
    private TriStateCheckBox checkBox;

    /**
     * Direct child nodes only; refreshState aggregates over these, and addChild keeps them free of
     * duplicates.
     */
    private List<PackageNode> children = new ArrayList<PackageNode>();
    private ImageIcon icon;
    private JLabel nameLabel;
    private JLabel infoLabel;
    /**
     * When true, checking a node selects the whole decorated subtree and pushes the flag to child
     * nodes; when false, only the node's own element changes.
     */
    private boolean propagate = true;
    /**
     * True when some but not all of the subtree is checked; recomputed by every refreshState call
     * and read by the parent's refresh.
     */
    private boolean partiallyChecked;

    private final static String HREF_PREFIX = "<a href=\"";
    private final static String HREF_SUFFIX = "\">";

    private PackageNode parent;

    /**
     * Fixed at construction from the read-only flag and, for a Script, from whether the parent is
     * checked.
     */
    private final boolean selectable;
    private final boolean defaultSelected;
    /**
     * Snapshot taken by saveState and applied by restoreState; both start from the
     * construction-time values.
     */
    private boolean savedEnabled;
    private boolean disposed = false;

    private boolean savedSelected;

    private String elementName;

    private final IDataEltDecorator<? extends IDataElement<?>> decorator;
    /**
     * True when any direct child is unchecked, partial, or itself has a mixed descendant;
     * package-private so the parent's refresh can read it.
     */
    boolean descendantMixed = false;

    /**
     * Constructs checkbox with given attributes.
     */
    PackageNode(ImageIcon labelIcon, ImageIcon icon, IDataEltDecorator<? extends IDataElement<?>> decorator,
            PackageNode parent) {
        // Derives selectable and selected from the decorator, builds the checkbox and labels,
        // applies the default selection, then refreshes this node and its parent chain.
        super(new FlowLayout(FlowLayout.LEFT, 5, 0));
        setBorder(null);

        this.decorator = decorator;

        this.parent = parent;

        this.checkBox = new TriStateCheckBox();
        this.checkBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
            }
        });
        this.checkBox.setBackground(getBackground());
        boolean selectable = !decorator.isReadOnly();
        boolean selected = decorator.isSelected();
        // Example: a Script under an unchecked parent ends up neither selectable nor selected,
        // even when its decorator says selected.
        if (parent != null && decorator.getElement() instanceof Script) {
            selectable = parent.isChecked() && selectable;
            selected = parent.isChecked() && selected;
        }
        this.selectable = selectable;
        this.defaultSelected = selected;
        this.savedEnabled = this.selectable;
        this.savedSelected = this.defaultSelected;

        this.checkBox.setSelected(this.defaultSelected);
        this.checkBox.setOpaque(false);
        this.checkBox.setFocusPainted(false);
        this.checkBox.setBorder(null);

        this.nameLabel = new JLabel(decorator.getElement().getName(), labelIcon, SwingConstants.LEFT);
        this.elementName = decorator.getElement().getName();
        this.nameLabel.setOpaque(false);
        this.nameLabel.setBorder(null);
        this.nameLabel.setToolTipText(decorator.getElement().getTooltip());
        this.nameLabel.setBackground(getBackground());
        this.nameLabel.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // A press anywhere on the name toggles the box through doClick, so listeners added
                // with addActionListener fire as they would for a direct click.
                checkBox.doClick();
            }
        });
        this.icon = icon;
        add(checkBox);
        add(nameLabel);

        if (decorator.getElement().getInfoURL() != null) {
            infoLabel = new JLabel(decorator.getElement().getInfoURL(),
                    GuiUtils.getLocalizedIcon(ResourceManager.ResourceKey.Info16x16), SwingConstants.RIGHT);

            infoLabel = new JLabel((decorator.getElement().getInfoURL()));

            infoLabel.addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent e) {
                    // Opens only the text between the href opening quote and the following
                    // quote-bracket; for example, info text <a href="u">Info</a> opens u.
                    GuiUtils.openUrl(decorator.getElement().getInfoURL().substring(
                            (decorator.getElement().getInfoURL().indexOf(HREF_PREFIX) + HREF_PREFIX.length()),
                            decorator.getElement().getInfoURL().indexOf(HREF_SUFFIX)));
                }
            });
            add(infoLabel);
        }
        // Propagation is off while the default is applied, so only this element's own selection is
        // written. This runs before setEnabled, while the checkbox is still enabled, so the
        // default also reaches a read-only element.
        this.propagate = false;
        setChecked(this.defaultSelected);
        this.propagate = true;
        refreshState(true);
        this.setEnabled(this.selectable);
        updateUI();

        // The parent recomputes its checked or partial look and passes the refresh on up to the
        // root.
        if (this.parent != null) {
            this.parent.refreshState(true);
        }
    }

    /**
     * Reapplies the construction-time default, dropping it for a Script whose parent is unchecked,
     * and also writes it to the element's invisible children.
     */
    public void applySelection() {
        if (disposed) {
            return;
        }
        boolean oldPropagate = this.propagate;
        this.propagate = false;
        boolean selected = defaultSelected;
        if (this.parent != null && decorator.getElement() instanceof Script) {
            selected = selected && parent.isChecked();
        }
        this.checkBox.setSelected(selected);
        // With propagate cleared just above, this reaches setSelected, so the element's decorated
        // subtree is left as it is.
        if (propagate) {
            decorator.setAllSelected(selected);
        } else {
            decorator.setSelected(selected);
        }
        decorator.setInvisbleChildSelected(selected);
        this.propagate = oldPropagate;
        this.setEnabled(selectable);
        refreshState(true);
    }

    /**
     * Restores the enabled flag first; setChecked then changes the checkbox only if that left it
     * enabled, though children still receive the flag while propagating.
     */
    public void restoreState() {
        setEnabled(savedEnabled);
        setChecked(savedSelected);
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void dispose() {
        disposed = true;
    }

    public void saveState() {
        // Reads the panel's own enabled flag through super, which setEnabled keeps equal to the
        // checkbox's.
        this.savedEnabled = super.isEnabled();
        this.savedSelected = this.checkBox.isSelected();
    }

    /**
     * Get the name from associated IDataElement.
     */
    public String toString() {
        return decorator.getElement().getName();
    }
    
    
    /**
     * Gets the name of the element
     */
    public String getName() {
        // Overrides Component.getName with the element name captured at construction.
        return elementName;
    }

    /**
     * Recomputes this node's look from its direct children and, when propagate is true, repeats
     * the refresh on each ancestor. Example: child A checked and child B unchecked give
     * descendantMixed true with allUnchecked false, so the box is selected and drawn partial. A
     * leaf keeps its own selection and gets the plain Checked state.
     */
    private boolean refreshState(boolean propagate) {
        descendantMixed = false;
        boolean allUnchecked = true;
        // Starts false for a leaf, so a node without children never forces its own box on.
        boolean allChecked = this.children.size() > 0;
        this.partiallyChecked = false;
        boolean allEnabled = true;
        for (PackageNode pn : this.children) {
            allChecked = allChecked && pn.isChecked();
            // Turns false once a checked child is disabled; such a locked child stops the parent's
            // box from being forced on below.
            if (allEnabled) {
                allEnabled = !pn.isChecked() || pn.isEnabled();
            }
            allUnchecked = allUnchecked && !pn.isChecked();
            descendantMixed = descendantMixed || pn.partiallyChecked || pn.descendantMixed || !pn.isChecked();
        }
        // The decorator is marked selected whenever any child is checked, even when the checkbox
        // is left alone because a checked child is disabled.
        if (!allUnchecked && this.children.size() > 0) {
            if (allEnabled) {
                checkBox.setSelected(true);
            }
            decorator.setSelected(true);
        } else if (allUnchecked && this.children.size() > 0) {
            checkBox.setSelected(false);
            decorator.setSelected(false);
        }
        // partiallyChecked was reset above, so this equals descendantMixed unless every child is
        // unchecked.
        this.partiallyChecked = (this.partiallyChecked || descendantMixed) && !allUnchecked;
        if (this.partiallyChecked) {
            checkBox.setState(TriStateCheckBox.CheckState.PartialChecked);
            // A mixed subtree containing a checked, disabled child shows the partial marker over
            // an unselected box.
            if (!allEnabled) {
                checkBox.setSelected(false);
            }
        } else {
            if (allChecked && !checkBox.isSelected()) {
                checkBox.setSelected(true);
            }
            // Checked only means the normal JCheckBox painting; whether a tick shows still follows
            // isSelected.
            checkBox.setState(TriStateCheckBox.CheckState.Checked);
        }
        if (propagate) {
            if (parent != null) {
                parent.refreshState(propagate);
            }
        }

        return descendantMixed;
    }

    /**
     * Keeps the checkbox and name label in step with the panel. A disabled but selected node
     * leaves its label enabled, so a locked selection stays readable.
     */
    public void setEnabled(boolean flag) {
        super.setEnabled(flag);
        this.checkBox.setEnabled(flag);
        this.nameLabel.setEnabled(flag);
        if (!flag && checkBox.isSelected()) {
            this.nameLabel.setEnabled(true);
        }
    }

    /**
     * Is the checkbox selected?
     */
    public boolean isChecked() {
        return this.checkBox.isSelected();
    }

    /**
     * Returns the associated icon.
     */
    public ImageIcon getIcon() {
        return this.icon;
    }

    /**
     * Adds the given ActionListener to the checkbox.
     */
    public void addActionListener(ActionListener al) {
        this.checkBox.addActionListener(al);
    }

    void setFocusPainted(boolean painted) {
        checkBox.setFocusPainted(painted);
    }

    void addChild(PackageNode child) {
        // Adding the same node twice is ignored; a new child triggers a refresh of this node and
        // its ancestors.
        if (!children.contains(child)) {
            children.add(child);
            refreshState(true);
        }
    }

    void setPropagate(boolean propagate) {
        this.propagate = propagate;
        for (PackageNode pn : children) {
            pn.setPropagate(propagate);
        }
    }

    boolean isPropagate() {
        return this.propagate;
    }

    public List<PackageNode> getChildren() {
        return children;
    }

    /**
     * Set to the given state.
     */
    public void setChecked(boolean flag) {
        // Only an enabled checkbox changes, but children still receive the flag when propagating,
        // so a disabled node can still check or uncheck its enabled descendants.
        if (this.checkBox.isEnabled()) {
            this.checkBox.setSelected(flag);
            if (propagate) {
                decorator.setAllSelected(flag);
            } else {
                decorator.setSelected(flag);
            }
        }
        if (this.propagate) {
            for (PackageNode pn : children) {
                pn.applyChecked(flag, false);
            }
        }
        // Runs after the children were updated, so this node and every ancestor reflect them.
        refreshState(true);
    }

    public IDataEltDecorator<?> getDecorator() {
        return decorator;
    }

    /**
     * Downward step of setChecked. The field propagate decides whether to recurse, and the
     * parameter decides whether the refresh climbs to ancestors. Callers pass false, so each
     * descendant refreshes only itself, after its own children, and the climb is left to the node
     * where setChecked began.
     */
    private void applyChecked(boolean flag, boolean propagate) {
        if (this.isEnabled()) {
            this.checkBox.setSelected(flag);
            if (this.propagate) {
                decorator.setAllSelected(flag);
            } else {
                decorator.setSelected(flag);
            }

        }
        if (this.propagate) {
            for (PackageNode pn : children) {
                pn.applyChecked(flag, false);
            }
        }
        refreshState(propagate);
        updateUI();
    }

    /**
     * Plain JCheckBox whose state field only adds a partial marker when painting; the selection
     * itself stays the inherited selected flag.
     */
    private static class TriStateCheckBox extends JCheckBox
    {
        /**
         * ID
         */
        private static final long serialVersionUID = 1L;
        public enum CheckState {Checked, PartialChecked, UnChecked};

        private static final Icon checkIcon = UIManager.getIcon("CheckBox.icon");

        private CheckState state = CheckState.UnChecked;

        public TriStateCheckBox() {
            super();
            // Width leaves 10 pixels beside the look-and-feel check icon; height matches the icon.
            this.setPreferredSize(new Dimension(checkIcon.getIconWidth()+10, checkIcon.getIconHeight()));
        }

        public void setState(CheckState state) {
            this.state = state;
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            // For PartialChecked, paints over the normal rendering: the check icon, then a white
            // square inside it, then a smaller gray square in the middle.
            if (this.state == CheckState.PartialChecked) {
                Graphics2D g2d = (Graphics2D) g;

                checkIcon.paintIcon(this, g2d, this.getInsets().left, 0);
                g2d.setColor(Color.WHITE);
                // Example: a 13-pixel icon gives a white 10 by 10 square at inset plus 2 and a
                // gray 7 by 7 square at inset plus 3.
                g2d.fillRect(this.getInsets().left + 2, 2, checkIcon.getIconWidth() - 3, checkIcon.getIconHeight() - 3 );
                g2d.setColor(Color.GRAY);
                g2d.fillRect(this.getInsets().left + 3, 3, checkIcon.getIconWidth() - 6, checkIcon.getIconHeight()  - 6);
            }
        }
    }
}
