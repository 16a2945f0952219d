package com.galdalio.broadcaster.broadcastinfo;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Abstract class for XML elements that might contain child elements
 *
 * Exposed members:
 * (List<InfoElement>) ContainerElement.getChildren()
 * (void) ContainerElement.setDisplayedChild(GroupElement)
 */
public abstract class ContainerElement extends InfoElement {

    /**
     * A list of child elements
     */
    protected final List<InfoElement> mChildren;

    /**
     * The currently displayed child GroupElement, if any
     */
    protected GroupElement mDisplayedChild;

    /**
     * Initializes List of child elements and mDisplayedChild as null
     *
     * @param elementName The name of the element that is being parsed
     */
    ContainerElement(String elementName) {
        super(elementName);

        mChildren = new LinkedList<InfoElement>();
        mDisplayedChild = null;
    }

    /**
     * Goes through children of element passed. Creates instances of
     * TargetElement and GroupElement when <target> or <group> elements
     * are found. If successfully parsed they will be added to the list
     * mChildren
     *
     * @param sourceElement The Dom Element whose children will be parsed
     */
    protected final void parseChildren(Element sourceElement) {
        NodeList children = sourceElement.getChildNodes();

        // Loop through child nodes adding valid elements to list.
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            // The node list also holds text, whitespace and comment nodes. Only element nodes can
            // be a target or group, and the casts below depend on this check.
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            String tag = node.getNodeName();
            if (TargetElement.ELEMENT.equals(tag)) {
                InfoElement target = new TargetElement();
                target.processElement((Element) node);

                // A child that fails to parse is dropped without notice, so mChildren holds only
                // valid children, in document order.
                if (target.validState()) {
                    mChildren.add(target);
                }
            }
            else if (GroupElement.ELEMENT.equals(tag)) {
                InfoElement group = new GroupElement();
                group.processElement((Element) node);

                if (group.validState()) {
                    mChildren.add(group);
                }
            }
        }
    }

    /**
     * Adds the children of this element to a XmlSerializer
     *
     * @param xml The XmlSerializer object to add the children to
     * @throws IOException
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     */
    @Override
    protected final void buildUpdateXML(XmlSerializer xml)
            throws IOException, IllegalStateException, IllegalArgumentException {
        // A null serializer writes nothing and raises no error.
        if (xml != null) {
            for (InfoElement e : mChildren) {
                if (e != null) {
                    e.buildUpdateXML(xml);
                }
            }
        }
    }

    /**
     * Copy a displayed path from another ContainerElement
     *
     * @param oldElement Top element of what will be copied
     */
    protected final void copyPath(ContainerElement oldElement) {
        // With no displayed child in the old element there is nothing to copy, and this element's
        // current selection is kept.
        if (oldElement == null || oldElement.mDisplayedChild == null) {
            return;
        }

        // Parse children looking for group elements
        GroupElement displayedOldChild = oldElement.mDisplayedChild;
        for (InfoElement e : mChildren) {
            // Target children are skipped. Groups match by compareTo, which compares display
            // labels rather than identity, so the first group with the same label wins.
            if (e != null && e.is(GroupElement.ELEMENT)) {
                // Found a new group
                GroupElement newChild = (GroupElement) e;

                // Compare with what was displayed in old element
                if (displayedOldChild.compareTo(newChild) == 0) {
                    // Matched
                    setDisplayedChild(newChild);
                    // Recursing carries over the whole displayed chain, one level per call, until
                    // a level has no displayed child or no matching group.
                    newChild.copyPath(displayedOldChild);
                    return;
                }
            }
        }
    }

    /**
     * Follows the chain of displayed GroupElements until it finds topElement
     * or reaches an element without a displayed child.
     *
     * @param topElement Top element of what we are looking for
     * @return The matching displayed child, or the last element of the displayed chain
     */
    protected final ContainerElement find(GroupElement topElement) {
        // There is no descendant element
        if (mDisplayedChild == null) {
            return this;
        }

        // A null topElement never matches, so the chain is followed to its end and the deepest
        // displayed element is returned.
        if (topElement != null && mDisplayedChild.compareTo(topElement) == 0) {
            return mDisplayedChild;
        } else {
            return mDisplayedChild.find(topElement);
        }
    }

    /**
     * List of children elements
     *
     * @return A list holding the children elements
     */
    public final List<InfoElement> getChildren() {
        // This is the live list rather than a copy, so changes made by a caller change this
        // element.
        return mChildren;
    }

    /**
     * Sets mDisplayedChild
     *
     * @param displayedChild The child to be displayed
     */
    public final void setDisplayedChild(GroupElement displayedChild) {
        // Only a group already in mChildren can be displayed. Any other value, including null,
        // clears the selection.
        mDisplayedChild = (displayedChild != null &&
                mChildren.contains(displayedChild)) ?
                displayedChild : null;
    }
}
