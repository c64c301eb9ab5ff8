package com.ellarel.installer.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * One slide of the progress page slideshow: an image name and an optional link opened on click.
 */
public class Billboard implements Serializable {

    private static final long serialVersionUID = 1L;

    private String image;
    private String url;

    @XmlAttribute
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    @XmlAttribute
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
