/*
 * Keeps the app's one BroadcastElement in static fields, together with the owner that supplied it.
 * setBroadcastInfo parses the owner's XML under the class lock and then notifies the registered
 * observers outside it. Readers such as the options menu call getBroadcastInfo, and an owner's
 * onInfoChanged turns user edits into update XML through buildUpdateXML.
 */
package com.galdalio.broadcaster.broadcastinfo;

import android.util.Log;
import android.util.Xml;

import com.galdalio.broadcaster.DialogHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xmlpull.v1.XmlSerializer;

/**
 * Holds the broadcast info that its owner, the session with the server, hands over, and tells the
 * registered observers when it changes.
 */
public final class XMLUtils {

	private static final String LOGTAG = "XMLUtils";

	/** Root element of the update XML */
	public static final String ELEMENT_UPDATE = "update";

	public interface BroadcastInfoObserver {
		void onNewInfo();
	}

	public interface BroadcastInfoOwner {
		/** Called when the user changed info, which is then to be sent as update XML */
		void onInfoChanged(BroadcastElement info);

		DialogHandler.UsernameProvider getUsernameProvider();
	}

	/**
	 * A copy-on-write list, so observers may register or unregister while a notification walks it,
	 * with no lock.
	 */
	private static final List<BroadcastInfoObserver> sObservers = new CopyOnWriteArrayList<BroadcastInfoObserver>();

	private static BroadcastInfoOwner sOwner = null;

	private static BroadcastElement sBroadcastInfo = null;

	private XMLUtils() {
	}

	public static void registerForNewInfoCallbacks(BroadcastInfoObserver observer) {
		sObservers.add(observer);
	}

	public static void unregisterFromNewInfoCallbacks(BroadcastInfoObserver observer) {
		sObservers.remove(observer);
	}

	public static synchronized BroadcastElement getBroadcastInfo() {
		return sBroadcastInfo;
	}

	public static synchronized BroadcastInfoOwner getOwner() {
		return sOwner;
	}

	/**
	 * Parses new info from owner and tells the observers. Info from another owner while one holds
	 * it is ignored, and so is XML that does not parse. A null xml clears the owner's info.
	 */
	public static void setBroadcastInfo(BroadcastInfoOwner owner, String xml) {
		synchronized (XMLUtils.class) {
			// Only the current owner, or anyone while nobody owns the info, may replace or clear
			// it.
			if (sOwner != null && sOwner != owner) {
				return;
			}
			if (xml == null) {
				if (sOwner == null) {
					// Nothing is held, so there is nothing to clear and no observer is told.
					return;
				}
				sOwner = null;
				sBroadcastInfo = null;
			} else {
				BroadcastElement info = new BroadcastElement();
				try {
					info.processElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
							.getDocumentElement());
				} catch (Exception e) {
					Log.w(LOGTAG, "could not parse broadcast info", e);
					// Bad XML returns before notifying and leaves the previous info and owner in
					// place.
					return;
				}
				if (!info.validState()) {
					return;
				}
				// Keeps the group shown by the sharing screens
				if (sBroadcastInfo != null && info.getTargets() != null) {
					info.getTargets().copyPath(sBroadcastInfo.getTargets());
				}
				sOwner = owner;
				sBroadcastInfo = info;
			}
		}
		// Observers run after the lock is released, so no observer code runs while the class lock
		// is held.
		for (BroadcastInfoObserver observer : sObservers) {
			observer.onNewInfo();
		}
	}

	/**
	 * @return The update XML of the targets marked as updated
	 */
	public static String buildUpdateXML(BroadcastElement info) {
		StringWriter writer = new StringWriter();
		XmlSerializer xml = Xml.newSerializer();
		try {
			xml.setOutput(writer);
			xml.startDocument("UTF-8", null);
			xml.startTag(null, ELEMENT_UPDATE);
			info.buildUpdateXML(xml);
			xml.endTag(null, ELEMENT_UPDATE);
			xml.endDocument();
		} catch (IOException e) {
			// On failure, the text written so far is returned.
			Log.w(LOGTAG, "could not build update XML", e);
		}
		return writer.toString();
	}
}
