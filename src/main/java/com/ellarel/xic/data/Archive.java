/*
 * Maps one archive element through JAXB field access: name, refKey, checksum, sizes and file count
 * come from attributes, and each nested platform element adds one entry to platforms. Equality
 * over every field lets Notification equality compare archives by content. Through that,
 * NotificationRegistries can detect duplicates.
 */
package com.ellarel.xic.data;

import com.ellarel.installer.data.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A file a notification offers for download: its name, the refKey it is requested under, its
 * checksum and sizes, and the platforms it is meant for.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Archive {

	@XmlAttribute(name = "name")
	private String name;

	@XmlAttribute(name = "refKey")
	private String refKey;

	@XmlAttribute(name = "md5Checksum")
	private String md5Checksum;

	/**
	 * Stays 0 when the attribute is absent, because JAXB only assigns fields that appear in the
	 * XML and otherwise leaves the initializer's value.
	 */
	@XmlAttribute(name = "size")
	private Long size = 0L;

	@XmlAttribute(name = "unCompressedSize")
	private Long unCompressedSize = 0L;

	@XmlAttribute(name = "numberOfFiles")
	private int numberOfFiles = 0;

	@XmlElement(name = "platform")
	private List<Platform> platforms = new ArrayList<Platform>();

	public String getName() {
		return name;
	}

	public String getRefKey() {
		return refKey;
	}

	public String getMd5Checksum() {
		return md5Checksum;
	}

	public Long getSize() {
		return size;
	}

	public Long getUnCompressedSize() {
		return unCompressedSize;
	}

	public int getNumberOfFiles() {
		return numberOfFiles;
	}

	public List<Platform> getPlatforms() {
		return platforms;
	}

	/**
	 * Compares every field. The platforms lists must hold equal entries in the same order, because
	 * List equality is ordered.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Archive)) {
			return false;
		}
		Archive other = (Archive) obj;
		return Objects.equals(name, other.name) && Objects.equals(refKey, other.refKey)
				&& Objects.equals(md5Checksum, other.md5Checksum) && Objects.equals(size, other.size)
				&& Objects.equals(unCompressedSize, other.unCompressedSize)
				&& numberOfFiles == other.numberOfFiles && Objects.equals(platforms, other.platforms);
	}

	/**
	 * Hashes exactly the fields that equals compares, so the two stay consistent. Editing the live
	 * platforms list changes the hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(name, refKey, md5Checksum, size, unCompressedSize, numberOfFiles, platforms);
	}
}
