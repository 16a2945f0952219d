/*
 * Parses the root broadcast element of the info XML into a url and an optional TargetsElement, and
 * writes only the targets' changes back as update XML.
 */
package com.galdalio.broadcaster.broadcastinfo;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * The root of the broadcast info: the broadcast's url and its sharing targets
 */
public final class BroadcastElement extends InfoElement {

	public static final String ELEMENT = "broadcast";
	public static final String ATTRIBUTE_URL = "url";

	private String mUrl = "";

	private TargetsElement mTargets = null;

	BroadcastElement() {
		super(ELEMENT);
	}

	@Override
	protected void processElement(Element sourceElement) {
		// A wrong root leaves mInitialized false, so validState rejects the element and XMLUtils
		// keeps no info.
		if (!validElement(sourceElement)) {
			return;
		}
		if (sourceElement.hasAttribute(ATTRIBUTE_URL)) {
			mUrl = sourceElement.getAttribute(ATTRIBUTE_URL);
		}
		NodeList children = sourceElement.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && TargetsElement.ELEMENT.equals(node.getNodeName())) {
				TargetsElement targets = new TargetsElement();
				targets.processElement((Element) node);
				// An invalid targets element is skipped; if several are valid, the last one wins.
				if (targets.validState()) {
					mTargets = targets;
				}
			}
		}
		// Set even with no url and no targets, so a bare broadcast element is valid.
		mInitialized = true;
	}

	@Override
	protected boolean validState() {
		return mInitialized;
	}

	@Override
	protected void buildUpdateXML(XmlSerializer xml)
			throws IOException, IllegalStateException, IllegalArgumentException {
		// The url is never written; only the targets take part in updates.
		if (mTargets != null) {
			mTargets.buildUpdateXML(xml);
		}
	}

	/**
	 * @return The broadcast's url, "" when the info has none
	 */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * @return The targets element, null when the info has none
	 */
	public TargetsElement getTargets() {
		return mTargets;
	}
}
