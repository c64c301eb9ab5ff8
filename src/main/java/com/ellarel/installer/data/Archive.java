/*
 * Describes one packaged archive as a JAXB-mapped data element: its byte sizes, file count,
 * checksum, symlink flag and longest relative path, with the reference key and platforms held by
 * the base classes. Sizes and checksum are set through plain setters, the path length only grows
 * through initMaxRelativeFileLength, and clone, equals and hashCode each use a different subset of
 * these fields.
 */
package com.ellarel.installer.data;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Describes an archive with its sizes, file count and checksum.
 */

@XmlRootElement(name = "Archive")
public class Archive extends IDataElementWithPlatform<Archive> {

    private static final long serialVersionUID = 1L;

    private Long unCompressedSize = 0L;
    private Long size = 0L;
    private int numberOfFiles = 0;
    private Boolean symLink = false;

    /**
     * Longest relative path length seen so far; it is raised by initMaxRelativeFileLength and
     * copied by clone, but it is not part of equals or hashCode.
     */
    private int maxRelativePathLength = 0;
    
    /*
     * Holds some stats on the file(s) and the directory(ies) that belong to it.
     */
    private Set<ArchiveFileInfo> filesInfo = new HashSet<ArchiveFileInfo>();
 
    /* MD5 checksum of the archive content */
    private String md5Checksum;
    
    /**
     * Create an Archive instance without a key
     */
    public Archive() {
       this((String)null);
    }

    /**
     * Create an Archive instance with the given key
     */
    public Archive(String key) {
        super(key);
        size = 0L;
        unCompressedSize = 0L;
        numberOfFiles = 0;
    }

    /**
     * Returns weather the Archive instance holds the content of a symbolic link
     */
    @XmlElement(name = "symLink")
    public Boolean getSymLink() {
        return symLink;
    }

    @Override
    @XmlAttribute(name = "refKey")
    public String getRefKey() {
        return super.getRefKey();
    }

    /**
     * Set weather the Archive instance holds the content of a symbolic link
     */
    public void setSymLink(Boolean symLink) {
        this.symLink = symLink;
    }

    @XmlAttribute
    public Long getUnCompressedSize() {
        return unCompressedSize;
    }

    public void setUnCompressedSize(Long unCompressedSize) {
        this.unCompressedSize = unCompressedSize;
    }

    @XmlAttribute
    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    @XmlAttribute
    public int getNumberOfFiles() {
        return numberOfFiles;
    }

    public void setNumberOfFiles(int numberOfFiles) {
        this.numberOfFiles = numberOfFiles;
    }

    /**
     * Returns the raw reference key and ignores the arguments, so archives skip the localized name
     * lookup that IDataElement.getName performs.
     */
    @Override
    public String getName(Object... args) {
        return getRefKey();
    }
    
    @XmlElement(name = "md5Checksum")
    public String getMd5Checksum() {
        return md5Checksum;
    }

    public void setMd5Checksum(String md5Checksum) {
        this.md5Checksum = md5Checksum;
    }

	public Set<ArchiveFileInfo> getFilesInfo() {
		return filesInfo;
	}

    @Override
    public String getSaveFolderName(){
        return "archives";
    }
    
    @Override
    public String getExtension() {
        return ".arc";
    }

    /**
     * Copies the reference key, platforms, sizes, file count, checksum, symlink flag and path
     * length; filesInfo is not copied, so the clone starts with the empty set from the field
     * initializer.
     */
    @Override
    public Archive clone() {
        Archive a = new Archive(getRefKey());        
        a.setMd5Checksum(getMd5Checksum());        
        a.setNumberOfFiles(getNumberOfFiles());
        a.setPlatforms(getPlatforms());
        a.setSize(getSize());
        a.setUnCompressedSize(getUnCompressedSize());
        a.setSymLink(getSymLink());
        a.setMaxRelativePathLength(getMaxRelativePathLength());        
        return a;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // A null uncompressed size is written back to the field as 0L, so after hashCode has run
        // the object holds 0L and equals then compares it as 0L.
        if(unCompressedSize==null){
            unCompressedSize = 0L;
        }
        // The long sum is cast down to int, e.g. a super hash of 2 and an uncompressed size of 100
        // give (int)(31*2 + 100) = 162.
        result = (int) (prime * result + unCompressedSize);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The base class comparison runs first; after it only the uncompressed size, checksum and
        // reference key are compared, so archives that differ only in size, file count or symlink
        // flag are equal.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        Archive other = (Archive) obj;
        
        if(unCompressedSize == null){
            if(other.unCompressedSize != null){
                return false;
            }
        }
        else {
            if(!unCompressedSize.equals(other.unCompressedSize))
                return false;
        }
        if(md5Checksum == null){
            if(other.md5Checksum != null){
                return false;
            }
        }
        else {
            if(!md5Checksum.equals(other.md5Checksum))
                return false;
        }
        
        if(getRefKey() == null){
            if(other.getRefKey() != null){
                return false;
            }
        }
        else {
            if(!getRefKey().equals(other.getRefKey())){
                return false;
            }
        }
        return true;
    }

    /**
     * Set the isChanged flag on this object.
     * @param state - True if there was a change to the value, False otherwise.
     */
    @Override
    public void setDeepHasChanged(boolean state) {
        // Forwards to this element's own flag only; the entries in filesInfo are not visited.
        super.setHasChanged(state);
    }
    
    @Override
    public void setDeepSaveRoot(String installPath) {
        super.setSaveRoot(installPath);
    }

    public int getMaxRelativePathLength() {
        return maxRelativePathLength;
    }

    public void setMaxRelativePathLength(int maxRelativePathLength) {
        this.maxRelativePathLength = maxRelativePathLength;
    }
    
    public void initMaxRelativeFileLength(int length) {
    	
    	// Keeps the running maximum: with 40 stored, a call with 55 stores 55, and a later call
    	// with 30 leaves 55.
    	maxRelativePathLength = ((length > maxRelativePathLength) ? length : maxRelativePathLength);
    	
    }
}
