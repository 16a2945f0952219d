/*
 * Gives the elements of the broadcast info a common life cycle: processElement fills a fresh
 * element from a DOM element, validState tells whether that worked, and buildUpdateXML writes its
 * pending changes. The updated flag marks which elements have changes to send.
 */
package com.galdalio.broadcaster.broadcastinfo;

import java.io.IOException;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

/**
 * Base class of the elements of the broadcast info
 */
public abstract class InfoElement {

	private final String mElementName;

	/** Set by processElement once a matching element has been parsed */
	protected boolean mInitialized = false;

	/** Set when the element has changes to send in the next update */
	private boolean mUpdated = false;

	/**
	 * @param elementName The name of the element that is being parsed
	 */
	InfoElement(String elementName) {
		mElementName = elementName;
	}

	protected abstract void processElement(Element element);

	protected abstract boolean validState();

	protected abstract void buildUpdateXML(XmlSerializer xml)
			throws IOException, IllegalStateException, IllegalArgumentException;

	/**
	 * @return true if element is an element of this name
	 */
	protected final boolean validElement(Element element) {
		// A null element is simply not valid, so parsing code may pass absent nodes.
		return element != null && mElementName.equals(element.getNodeName());
	}

	public final boolean is(String name) {
		return mElementName.equals(name);
	}

	public boolean isUpdated() {
		return mUpdated;
	}

	public void setUpdated(boolean updated) {
		mUpdated = updated;
	}
}
