/*
 * JAXB-bound record of installer client versions for each product line, used to decide whether a
 * client version is current or still supported. isInstallVersionLatest compares the version
 * against the line's latest version. validateClientVersion accepts a version that is latest, one
 * that matches a supported prefix, or one whose line has no entry.
 */
package com.ellarel.installer.data;

import com.ellarel.installer.data.InstallData.ProductLine;
import com.ellarel.installer.data.adapters.ProductLineAdapter;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import java.io.File;
import java.util.HashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.slf4j.LoggerFactory;

@XmlType(name="install-client-info")
@XmlRootElement(name = "install-client-info")
public class InstallClientInfo {

    /**
     * Release info for each product line; a line missing from this map passes both version checks.
     */
    private HashMap<ProductLine, ProductLineInfo> sWReleases=
            new HashMap<ProductLine, ProductLineInfo>();

    public InstallClientInfo() {
        super();
    }

    /**
     * Example: with supported prefix "2014.2", a client "2014.2.1" that compareVersions ranks
     * below the latest version still passes, because it starts with "2014.2".
     */
    public boolean validateClientVersion(final ProductLine pl,
            final String clientVersion) {
        boolean ret = false;
        if (isInstallVersionLatest(pl, clientVersion)){
            return true;
        }

        ProductLineInfo plInfo = getProductLineInfo().get(pl);
        if (plInfo != null){
            for ( String v: plInfo.getSupportWebInstallVersions()) {
                if ( clientVersion.startsWith(v)){
                    ret = true;
                    break;
                }
            }
        } else {
            ret = true;
        }

        return ret;
    }

    public boolean isInstallVersionLatest(final ProductLine pl,
            final String clientVersion) {
        ProductLineInfo plInfo = getProductLineInfo().get(pl);
        if (plInfo != null){
            // Only a version that compareVersions ranks below the latest one fails; an equal or
            // newer version counts as latest.
            if (TextTimeVersionUtils.compareVersions(clientVersion, plInfo.getLatestVersion())< 0){
                return  false;
            }
        }
        return true;
    }


    /**
     * ProductLineAdapter converts this map to and from its XML form.
     */
    @XmlElement()
    @XmlJavaTypeAdapter(ProductLineAdapter.class)
    public HashMap<ProductLine, ProductLineInfo> getProductLineInfo() {
        return sWReleases;
    }

    public void setProductLineInfo(HashMap<ProductLine, ProductLineInfo> releases) {
        this.sWReleases = releases;
    }

    /**
     * Builds two sample entries, writes them as formatted XML to a temporary file, and reads the
     * file back. A write failure is only logged, so the read is still attempted.
     */
    public static void main(String[] args) throws Exception{
        InstallClientInfo clientInfo = new InstallClientInfo();
        ProductLineInfo plInfo= new ProductLineInfo();
        plInfo.setLatestVersion("2014.2");
        plInfo.getSupportWebInstallVersions().add("2014.2");

        plInfo.setLatestImageLink("http://www.vendor.example/support/download");
        clientInfo.getProductLineInfo().put(ProductLine.SDSoC, plInfo) ;

        plInfo= new ProductLineInfo();
        plInfo.setLatestVersion("2015.1");
        plInfo.getSupportWebInstallVersions().add("2015.1");

        plInfo.setLatestImageLink("http://www.vendor.example/support/download");
        clientInfo.getProductLineInfo().put(ProductLine.VIVADO, plInfo) ;

        try {
            Class<?> clsCls = InstallClientInfo.class;
            Marshaller marshaller = JAXBContext.newInstance(clsCls).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(clientInfo, new File("/tmp/clientInfo2.dat"));
        } catch (Throwable e){
            LoggerFactory.getLogger(InstallClientInfo.class).debug("Failed to write the install client file. ", e);

        }
        Object obj = JAXBContext.newInstance(InstallClientInfo.class).createUnmarshaller().unmarshal(new File("/tmp/clientInfo2.dat"));
        System.out.println(obj);

    }

}
