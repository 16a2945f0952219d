/*
 * Root container of sharing targets: processElement validates the source, parses its children and
 * marks it initialized, and validState needs only that initialization, with no required
 * attributes.
 */
package com.galdalio.broadcaster.broadcastinfo;

import org.w3c.dom.Element;

/**
 * Class for handling data about sharing targets
 * 
 * @see ContainerElement
 */
public final class TargetsElement extends ContainerElement {

	public static final String ELEMENT = "targets";
	
	TargetsElement() {
		super(ELEMENT);
	}
	
	@Override
	protected void processElement(Element sourceElement) {
		
		if (!validElement(sourceElement)) {
			return;
		}

		parseChildren(sourceElement);
			
		mInitialized = true;
	}

	@Override
	protected boolean validState() {
		if (!mInitialized) {
			return false;
		}
		
		return true;
	}
	
}
