/*
 * Binds a notification element through JAXB field access. The id, the type and the local read and
 * dismissed flags are attributes, the text fields and the date are child elements, and each
 * repeated appliesTo or archive element appends one entry to its list. The getters return the live
 * lists, so callers edit them in place. NotificationRegistries.add relies on equals here to skip a
 * notification it already stores.
 */
package com.ellarel.xic.data;

import com.ellarel.installer.swig.NotificationType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One notification as served in notifications.xml and kept in the local notification history.
 * The read and dismissed flags are local state: equals and hashCode compare the content only, so a
 * notification whose flags changed is still the same notification.
 */
@XmlRootElement(name = "notification")
@XmlAccessorType(XmlAccessType.FIELD)
public class Notification {

	@XmlAttribute(name = "id")
	private String notificationID;

	@XmlAttribute(name = "type")
	private NotificationType type;

	@XmlAttribute(name = "read")
	private boolean read;

	@XmlAttribute(name = "dismissed")
	private boolean dismissed;

	@XmlElement(name = "name")
	private String name;

	@XmlElement(name = "desc")
	private String desc;

	@XmlElement(name = "version")
	private String version;

	@XmlElement(name = "buildVersion")
	private String buildVersion;

	/**
	 * Date equality compares milliseconds, so two copies are equal only if the parsed instants
	 * match exactly.
	 */
	@XmlElement(name = "date")
	private Date date;

	@XmlElement(name = "infoUrl")
	private String infoUrl;

	/** Empty means every edition. */
	@XmlElement(name = "appliesToEdition")
	private List<String> appliesToEditions = new ArrayList<String>();

	/** Empty means every version. */
	@XmlElement(name = "appliesToVersion")
	private List<String> appliesToVersions = new ArrayList<String>();

	/** Empty means every build version. */
	@XmlElement(name = "appliesToBuildVersion")
	private List<String> appliesToBuildVersion = new ArrayList<String>();

	/**
	 * Each archive element becomes an Archive. Equality of this list depends on Archive.equals and
	 * on the order of the elements.
	 */
	@XmlElement(name = "archive")
	private List<Archive> notificationFilesToDownload = new ArrayList<Archive>();

	public String getNotificationID() {
		return notificationID;
	}

	public NotificationType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	/**
	 * desc is part of equals and hashCode. Changing it makes this object unequal to a copy holding
	 * the old text, so a registry that stored it will no longer find it through contains or remove
	 * with that copy, and its hash changes.
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getVersion() {
		return version;
	}

	public String getBuildVersion() {
		return buildVersion;
	}

	public Date getDate() {
		return date;
	}

	public String getInfoUrl() {
		return infoUrl;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isDismissed() {
		return dismissed;
	}

	public void setDismissed(boolean dismissed) {
		this.dismissed = dismissed;
	}

	public List<String> getAppliesToEditions() {
		return appliesToEditions;
	}

	public List<String> getAppliesToVersions() {
		return appliesToVersions;
	}

	public List<String> getAppliesToBuildVersion() {
		return appliesToBuildVersion;
	}

	public List<Archive> getNotificationFilesToDownload() {
		return notificationFilesToDownload;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Notification)) {
			return false;
		}
		Notification other = (Notification) obj;
		// type is an enum, so == compares it. The appliesTo lists and the archives must match in
		// order; for example, editions [A, B] and [B, A] are unequal.
		return Objects.equals(notificationID, other.notificationID) && type == other.type
				&& Objects.equals(name, other.name) && Objects.equals(desc, other.desc)
				&& Objects.equals(version, other.version) && Objects.equals(buildVersion, other.buildVersion)
				&& Objects.equals(date, other.date) && Objects.equals(infoUrl, other.infoUrl)
				&& Objects.equals(appliesToEditions, other.appliesToEditions)
				&& Objects.equals(appliesToVersions, other.appliesToVersions)
				&& Objects.equals(appliesToBuildVersion, other.appliesToBuildVersion)
				&& Objects.equals(notificationFilesToDownload, other.notificationFilesToDownload);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields that equals compares and leaves out read and dismissed, so
		// toggling those flags keeps the hash stable in hash-based collections.
		return Objects.hash(notificationID, type, name, desc, version, buildVersion, date, infoUrl,
				appliesToEditions, appliesToVersions, appliesToBuildVersion, notificationFilesToDownload);
	}
}
