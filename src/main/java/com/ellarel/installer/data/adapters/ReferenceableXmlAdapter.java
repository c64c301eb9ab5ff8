/*
 * Resolves refKey strings found in installation data XML into loaded data elements. A key already
 * in the shared refKey map returns the cached object; otherwise the idata entry named by the key
 * is opened, unmarshalled with a JAXB class chosen by the key's file extension, cached and
 * returned. Writing goes the other way through the inherited marshal, which emits the refKey.
 */
package com.ellarel.installer.data.adapters;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.data.Archive;
import com.ellarel.installer.data.DeviceModule;
import com.ellarel.installer.data.IDataElement;
import com.ellarel.installer.data.Package;
import com.ellarel.installer.data.Product;
import com.ellarel.installer.data.RemoveFile;
import com.ellarel.installer.data.SWModule;
import com.ellarel.installer.data.Script;
import com.ellarel.installer.data.Shortcut;
import com.ellarel.installer.data.SymlinkContainer;

import java.io.InputStream;

import javax.xml.bind.JAXBContext;

import org.apache.log4j.Logger;

@SuppressWarnings({ "unchecked", "rawtypes", "javadoc", "nls" })
public class ReferenceableXmlAdapter<T extends IDataElement<?>> extends XmlAdapter<T> implements InstallConsts {

  @Override
  public T unmarshal(String v) throws LoadException, Exception {
    T result = null;
    // A hit returns the same instance for every reference to this key, until XmlAdapter.reset
    // clears the map.
    Object ret = refKeyToObjectMap.get(v);
    if (ret != null) {
      result = (T) ret;
    } else {
      boolean done = false;
      Logger.getLogger(getClass()).trace("*** Loading: " + v);
      InputStream stream = null;
      // The extension runs from the last dot to the end, so packages/core.pck yields .pck.
      String ext = v.substring(v.lastIndexOf('.'), v.length());
      try {
        try {
          // A LoadException thrown here is caught by the outer catch below and replaced by one
          // that names the key.
          stream = getInputStream(v);
        } catch (Throwable e) {
          String msgKey = "Unable to load installation data file.";
          Logger.getLogger(getClass()).error(msgKey);
          Logger.getLogger(getClass()).debug(msgKey, e);
          throw new LoadException(msgKey, e);
        }
        // A key is cached under its full name only after its entry unmarshals, so a failed key is
        // tried again on the next call. Any extension not listed below is read as a RemoveFile.
        switch (ext) {
          case ".prd":
            ret = JAXBContext.newInstance(Product.class).createUnmarshaller().unmarshal(stream);
            result = (T) ret;
            refKeyToObjectMap.put(v, ret);
            break;
          case ".pck":
            ret = JAXBContext.newInstance(Package.class).createUnmarshaller().unmarshal(stream);
            result = (T) ret;
            refKeyToObjectMap.put(v, ret);
            break;
          case ".dvm":
            ret = JAXBContext.newInstance(DeviceModule.class).createUnmarshaller().unmarshal(stream);
            result = (T) ret;
            refKeyToObjectMap.put(v, ret);
            break;
          case ".swm":
            ret = JAXBContext.newInstance(SWModule.class).createUnmarshaller().unmarshal(stream);
            result = (T) ret;
            refKeyToObjectMap.put(v, ret);
            break;
          case ".arc":
            ret = JAXBContext.newInstance(Archive.class).createUnmarshaller().unmarshal(stream);
            result = (T) ret;
            refKeyToObjectMap.put(v, ret);
            break;
          case ".sym":
            ret = JAXBContext.newInstance(SymlinkContainer.class).createUnmarshaller().unmarshal(stream);
            result = (T) ret;
            refKeyToObjectMap.put(v, ret);
            break;
          case ".scr":
            ret = JAXBContext.newInstance(Script.class).createUnmarshaller().unmarshal(stream);
            result = (T) ret;
            refKeyToObjectMap.put(v, ret);
            break;
          case ".shc":
            ret = JAXBContext.newInstance(Shortcut.class).createUnmarshaller().unmarshal(stream);
            result = (T) ret;
            refKeyToObjectMap.put(v, ret);
            break;
          default:
            ret = JAXBContext.newInstance(RemoveFile.class).createUnmarshaller().unmarshal(stream);
            result = (T) ret;
            refKeyToObjectMap.put(v, ret);
            break;
        }
        done = true;
      } catch (Throwable e) {
        Logger.getLogger(getClass()).error("Unable to load: " + v);
        Logger.getLogger(getClass()).debug("Unable to load: " + v, e);
        throw new LoadException("Could not load: " + v);
      } finally {
        if (done) {
          Logger.getLogger(getClass()).trace("*** Loaded: " + v);
        }
        // Errors while closing are ignored so they cannot replace the result or the exception
        // being thrown.
        if (stream != null) {
          try {
            close(stream);
          } catch (Exception e) {
            // do nothing
          }
        }
      }
    }
    return result;
  }

}
