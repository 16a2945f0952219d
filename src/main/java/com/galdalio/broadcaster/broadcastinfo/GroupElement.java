package com.galdalio.broadcaster.broadcastinfo;

import org.w3c.dom.Element;

/**
 * Class for the XML element group
 * This element has a label, a long label and a description, plus a list
 * of TargetElements and GroupElements
 *
 * Exposed members:
 * (String) GroupElement.getDescription()
 * (boolean) GroupElement.isDisabled()
 * (List<InfoElement>) ContainerElement.getChildren()
 *
 * @see InfoElement, TargetElement
 */
public final class GroupElement extends ContainerElement {

    public static final String ELEMENT = "group";
    public static final String ATTRIBUTE_LABEL = "label";
    public static final String ATTRIBUTE_LONG_LABEL = "longLabel";
    public static final String ATTRIBUTE_DESCRIPTION = "description";
    public static final String ATTRIBUTE_DISABLED = "disabled";

    /**
     * A label to display in the application
     */
    private String mLabel;

    /**
     * A long label to be displayed
     */
    private String mLongLabel;

    /**
     * A description of what the group structure is made for
     */
    private String mDescription;

    /**
     * Flags if this group should be displayed or not
     */
    private boolean mDisabled;

    /**
     * Sets mLabel, mLongLabel and mDescription as empty Strings
     */
    GroupElement() {
        super(ELEMENT);

        // Empty defaults keep toString and compareTo from seeing null when an attribute is absent.
        mLabel = "";
        mLongLabel = "";
        mDescription = "";

        mDisabled = false;
    }

    /**
     * Process xml element for groups and initializes it
     *
     * @param element The GroupElement to be parsed, if matches
     */
    @Override
    protected void processElement(Element element) {
        // This is how we know we've got a match
        if (!validElement(element)) {
            return;
        }

        // Parse the attributes of this element
        parseAttributes(element);

        // Do child elements if group not disabled
        if (!mDisabled) {
            // A disabled group keeps no children, but it still counts as valid if it has a label.
            parseChildren(element);
        }

        // This is set only after a matching element has been parsed. validState relies on it, so a
        // group that was never processed is rejected.
        mInitialized = true;
    }

    /**
     * Tells if the element is valid
     * @return A boolean meaning if the element is valid
     */
    @Override
    protected boolean validState() {
        // A group without a non-empty label attribute is invalid, and its parent drops it during
        // parseChildren.
        return mInitialized &&
                mLabel != null && mLabel.length() > 0;
    }

    /**
     * Parses some attributes of this XML element that alter
     * its basic behavior
     *
     * @param element The GroupElement to be parsed
     */
    private void parseAttributes(Element element) {
        if (element.hasAttribute(ATTRIBUTE_LABEL)) {
            mLabel = element.getAttribute(ATTRIBUTE_LABEL);
        }

        if (element.hasAttribute(ATTRIBUTE_LONG_LABEL)) {
            mLongLabel = element.getAttribute(ATTRIBUTE_LONG_LABEL);
        }

        if (element.hasAttribute(ATTRIBUTE_DESCRIPTION)) {
            mDescription = element.getAttribute(ATTRIBUTE_DESCRIPTION);
        }

        if (element.hasAttribute(ATTRIBUTE_DISABLED)) {
            // Only "true", in any letter case, disables the group. Any other value, including an
            // empty one, enables it.
            mDisabled = Boolean.parseBoolean(element.getAttribute(ATTRIBUTE_DISABLED));
        }
    }

    /**
     * Compares itself with a GroupElement
     *
     * @param element The GroupElement to compare
     * @return A negative value, zero or a positive value depending on whether the current instance is <, = or > from the passed element
     */
    public int compareTo(GroupElement element) {
        // Groups whose display labels are equal compare as 0 whatever their children. The argument
        // must not be null.
        return toString().compareTo(element.toString());
    }

    /**
     * Identifies instance group by label
     *
     * @return A String representing our group
     */
    @Override
    public String toString() {
        // The long label wins when it is non-empty. For example, label "A" with longLabel "Alpha"
        // gives "Alpha", and an empty longLabel gives "A".
        return (mLongLabel != null && mLongLabel.length() > 0) ?
                mLongLabel : mLabel;
    }

    /**
     * Exposes mDescription
     *
     * @return The group's description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Exposes mDisabled
     *
     * @return Whether the group is disabled
     */
    public boolean isDisabled() {
        return mDisabled;
    }
}
