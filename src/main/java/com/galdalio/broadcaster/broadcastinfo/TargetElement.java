/*
 * Holds one sharing target parsed from a DOM target element and writes the user's change back as a
 * check or push update. processElement reads the attributes and sets mInitialized. validState then
 * requires a check or push type, a label and an id. The UI changes a target through switchChecked
 * or setMessage plus setUpdated. buildUpdateXML then writes one update element and clears the
 * updated flag.
 */
package com.galdalio.broadcaster.broadcastinfo;

import android.util.Log;

import java.io.IOException;

import org.w3c.dom.Element;
import org.xmlpull.v1.XmlSerializer;

/**
 * Class for handling data about a sharing target
 * 
 * @see InfoElement
 */
public final class TargetElement extends InfoElement {
	
	public static final String ELEMENT = "target";
	
	public static final String ATTRIBUTE_LABEL = "label";
	public static final String ATTRIBUTE_LONG_LABEL = "longLabel";
	public static final String ATTRIBUTE_ID = "id";
	public static final String ATTRIBUTE_TYPE = "type";
	public static final String ATTRIBUTE_DISABLED = "disabled";

	/**
	 * The type value matches the name of the update element written for it.
	 */
	public static final String TYPE_PUSH = "push";
	public static final String ELEMENT_PUSH = "push";
	
	public static final String ATTRIBUTE_PUSH_MESSAGE = "message";

	public static final String ATTRIBUTE_PUSH_ID = "id";
	public static final String ATTRIBUTE_DEFAULT_MESSAGE = "defaultMessage";
	public static final String ATTRIBUTE_DESCRIPTION = "description";
	public static final String ATTRIBUTE_MESSAGE_ALLOWED = "messageAllowed";
	
	public static final String TYPE_CHECK = "check";
	public static final String ELEMENT_CHECK = "check";
	
	public static final String ATTRIBUTE_CHECK_ID = "id";
	public static final String ATTRIBUTE_CHECK_CHECKED = "checked";
	
	public static final String ATTRIBUTE_CHECKED = "checked";
	
	private String mLabel = "";
	private String mLongLabel = "";
	private String mDescription = "";
	private String mId = "";
	private String mType = "";
	private String mDefaultMessage = "";
	private String mMessage = "";
	private boolean mDisabled = false;
	private boolean mMessageAllowed = false;
	private boolean mChecked = false;
	
	TargetElement() {
		super(ELEMENT);
	}
	
	@Override
	protected void processElement(Element sourceElement) {
		
		// A rejected source leaves mInitialized false, so validState reports the target as
		// invalid.
		if (!validElement(sourceElement)) {
			return;
		}
		
		parseAttributes(sourceElement);
		
		mInitialized = true;
	}
	
	@Override
	protected boolean validState() {
		// Invalid until initialized
		if (!mInitialized) {
			return false;
		}
		
		// valid state requires valid type
		if (!(isType(TYPE_CHECK) || isType(TYPE_PUSH))) {
			return false;
		}
		
		// valid state requires a label and an id
		return mLabel != null && mLabel.length() != 0 && mId != null && mId.length() != 0;
	}
	
	/**
	 * Check if this is of given type
	 * 
	 * @param type
	 * @return true if and only if type is same as type of this
	 */
	public boolean isType(final String type) {
		// mType defaults to "" and is replaced only by an attribute value, so this never
		// dereferences null; isType(null) is false.
		return mType.equals(type);
	}

	private void parseAttributes(final Element sourceElement) {
		
		if (sourceElement.hasAttribute(ATTRIBUTE_LABEL)) {
			mLabel = sourceElement.getAttribute(ATTRIBUTE_LABEL);
		}
		if (sourceElement.hasAttribute(ATTRIBUTE_LONG_LABEL)) {
			mLongLabel = sourceElement.getAttribute(ATTRIBUTE_LONG_LABEL);
		}
		if (sourceElement.hasAttribute(ATTRIBUTE_ID)) {
			mId = sourceElement.getAttribute(ATTRIBUTE_ID);
		}
		if (sourceElement.hasAttribute(ATTRIBUTE_TYPE)) {
			mType = sourceElement.getAttribute(ATTRIBUTE_TYPE);
		}
		if (sourceElement.hasAttribute(ATTRIBUTE_DESCRIPTION)) {
			mDescription = sourceElement.getAttribute(ATTRIBUTE_DESCRIPTION);
		}
		
		// The type-specific attributes are read only after the type is known. A push target keeps
		// an empty default message unless messageAllowed is true.
		if (isType(TYPE_PUSH)) {
			
			if (sourceElement.hasAttribute(ATTRIBUTE_MESSAGE_ALLOWED)) {
				mMessageAllowed = Boolean.parseBoolean(sourceElement.getAttribute(ATTRIBUTE_MESSAGE_ALLOWED));
			}
			if (mMessageAllowed && sourceElement.hasAttribute(ATTRIBUTE_DEFAULT_MESSAGE)) {
				mDefaultMessage = sourceElement.getAttribute(ATTRIBUTE_DEFAULT_MESSAGE);
			}
			
		} else if (isType(TYPE_CHECK)) {
			
			if (sourceElement.hasAttribute(ATTRIBUTE_CHECKED)) {
				// parseBoolean gives true only for "true" in any letter case; any other value,
				// including "yes", gives false.
				mChecked = Boolean.parseBoolean(sourceElement.getAttribute(ATTRIBUTE_CHECKED));
			}
		}
		
		if (sourceElement.hasAttribute(ATTRIBUTE_DISABLED)) {
			mDisabled = Boolean.parseBoolean(sourceElement.getAttribute(ATTRIBUTE_DISABLED));
		}
		
	}
	

	@Override
	protected final void buildUpdateXML(XmlSerializer out) throws IOException,
			IllegalStateException, IllegalArgumentException {
		
		// Example output for a checked check target with id x: <check id="x" checked="true"/>. A
		// disabled target is only logged, and nothing is written.
		if (isUpdated()) {
			if (!isDisabled()) {
				if (isType(TYPE_CHECK)) {
					out.startTag(null, ELEMENT_CHECK);
					out.attribute(null, ATTRIBUTE_CHECK_ID, mId);
					out.attribute(null, ATTRIBUTE_CHECK_CHECKED, String.valueOf(isChecked()));
					out.endTag(null, ELEMENT_CHECK);
				} else if (isType(TYPE_PUSH)) {
					out.startTag(null, ELEMENT_PUSH);
					out.attribute(null, ATTRIBUTE_PUSH_ID, mId);
					if (isMessageAllowed()) {
						out.attribute(null, ATTRIBUTE_PUSH_MESSAGE, getMessage());
					}
					out.endTag(null, ELEMENT_PUSH);
				}
			} else {
				Log.w("InfoElement","can not send update for disabled target: "+toString());
			}
		}
		
		// The flag is cleared even when nothing was written, so a disabled or untyped target is
		// not retried.
		setUpdated(false);
	}

	@Override
	public String toString() {
		// The long label is preferred. This string appears as the list row label and in the push
		// confirmation text.
		return mLongLabel != null && mLongLabel.length() > 0 ? mLongLabel : mLabel;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getType() {
		return mType;
	}

	public boolean isChecked() {
		return mChecked;
	}

	public String getMessage() {
		return mMessage;
	}
	
	public void setMessage(String message) {
		mMessage = message;
	}

	public String getDefaultMessage() {
		return mDefaultMessage;
	}

	public boolean isMessageAllowed() {
		return mMessageAllowed;
	}
	
	public boolean isDisabled() {
		return mDisabled;
	}
	
	public void switchChecked() {
		mChecked = !mChecked;
		// Marks the target so its new state is written on the next buildUpdateXML.
		setUpdated(true);
	}
	
}
