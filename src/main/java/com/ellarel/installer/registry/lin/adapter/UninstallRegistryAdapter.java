/*
 * Converts between the in-memory UninstallRegistry and the AdaptedUninstallRegistry form used for
 * XML, copying each field one-for-one in both directions. As a JAXB XmlAdapter, marshal runs when
 * writing and unmarshal when reading. The only renamed property is the version:
 * UninstallRegistry's version maps to the adapted displayVersion and back. Each direction logs
 * most of the copied fields at debug level. main round-trips a registries file: it reads it,
 * prints it, then writes it back formatted to a second file.
 */
package com.ellarel.installer.registry.lin.adapter;

import com.ellarel.installer.registry.lin.UninstallRegistry;
import com.ellarel.installer.registry.lin.UnistallRegistries;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.slf4j.LoggerFactory;

public class UninstallRegistryAdapter extends XmlAdapter<AdaptedUninstallRegistry, UninstallRegistry> {
	
	@Override
	public AdaptedUninstallRegistry marshal(UninstallRegistry registry) throws Exception {
        // A fresh adapted object is built on each call, so no state is shared between entries.
        AdaptedUninstallRegistry adapted = new AdaptedUninstallRegistry();
        
        adapted.setBuildVersion(registry.getBuildVersion());
        adapted.setDisplayIcon(registry.getDisplayIcon());
        adapted.setDisplayName(registry.getDisplayName());
        adapted.setDisplayVersion(registry.getVersion());
        adapted.setInstalledPath(registry.getInstalledPath());
        adapted.setLaunchVlmString(registry.getLaunchVlmString());
        adapted.setProgGroupFolder(registry.getProgGroupFolder());
        adapted.setPublisher(registry.getPublisher());
        adapted.setRefKey(registry.getRefKey());
        adapted.setRegEntryName(registry.getRegEntryName());
        adapted.setSize(registry.getSize());
        adapted.setUninstallString(registry.getUninstallString());
        adapted.setUrlInfoAbout(registry.getUrlInfoAbout());
        adapted.setXinstallPath(registry.getXinstallPath());
        
        // The log omits displayName, publisher, size and urlInfoAbout, although they are copied.
        // The message is formatted before the logger checks whether debug is enabled.
        LoggerFactory.getLogger( this.getClass() ).debug(String.format("refKey:%s, getRegEntryName:%s, version:%s, buildVersion:%s, getUninstallString:%s, displayIcon:%s, getXinstallPath:%s, installPath:%s, progGroupFolder:%s, launchVlmString:%s",
        		adapted.getRefKey(), adapted.getRegEntryName(), adapted.getDisplayVersion(), adapted.getBuildVersion(), adapted.getUninstallString(), adapted.getDisplayIcon(), adapted.getXinstallPath(), adapted.getInstalledPath(), adapted.getProgGroupFolder(), adapted.getLaunchVlmString()));
        return adapted;
    }

	@Override
	public UninstallRegistry unmarshal(AdaptedUninstallRegistry registry) throws Exception {
		// The registry argument must be non-null, because the first getter call below dereferences
		// it.
		UninstallRegistry unmarshalled = new UninstallRegistry();
        
		unmarshalled.setBuildVersion(registry.getBuildVersion());
		unmarshalled.setDisplayIcon(registry.getDisplayIcon());
		unmarshalled.setDisplayName(registry.getDisplayName());
		unmarshalled.setVersion(registry.getDisplayVersion());
		unmarshalled.setInstalledPath(registry.getInstalledPath());
		unmarshalled.setLaunchVlmString(registry.getLaunchVlmString());
		unmarshalled.setProgGroupFolder(registry.getProgGroupFolder());
		unmarshalled.setPublisher(registry.getPublisher());
		unmarshalled.setRefKey(registry.getRefKey());
		unmarshalled.setRegEntryName(registry.getRegEntryName());
		unmarshalled.setSize(registry.getSize());
		unmarshalled.setUninstallString(registry.getUninstallString());
		unmarshalled.setUrlInfoAbout(registry.getUrlInfoAbout());
		unmarshalled.setXinstallPath(registry.getXinstallPath());

        LoggerFactory.getLogger( this.getClass() ).debug(String.format("refKey:%s, getRegEntryName:%s, version:%s, buildVersion:%s, getUninstallString:%s, displayIcon:%s, getXinstallPath:%s, installPath:%s, progGroupFolder:%s, launchVlmString:%s",
        		unmarshalled.getRefKey(), unmarshalled.getRegEntryName(), unmarshalled.getVersion(), unmarshalled.getBuildVersion(), unmarshalled.getUninstallString(), unmarshalled.getDisplayIcon(), unmarshalled.getXinstallPath(), unmarshalled.getInstalledPath(), unmarshalled.getProgGroupFolder(), unmarshalled.getLaunchVlmString()));
		return unmarshalled;
	}
	
	public static void main(String... args) throws Throwable {
		File f = new File("/home/user/.Ellarel/registry/installedSW.xml");
		// The context is built for the root UnistallRegistries type. Each entry reaches this
		// adapter only through that type's mappings.
		JAXBContext context = JAXBContext.newInstance(UnistallRegistries.class);
		Unmarshaller um = context.createUnmarshaller();      
		UnistallRegistries registries = (UnistallRegistries) um.unmarshal(f);
		
		System.out.println(registries);
		
		// A new context is created for the same root type, and the writing side uses it.
		context = JAXBContext.newInstance(UnistallRegistries.class);
        Marshaller marshaller = context.createMarshaller();        
        // Formatted output writes indented XML, so the written file can be compared by eye with
        // the one that was read.
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        marshaller.marshal(registries, new File("/tmp/test-registry.xml"));
	}
}
