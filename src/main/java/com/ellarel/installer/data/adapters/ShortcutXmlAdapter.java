/*
 * Resolves a shortcut refKey to a Shortcut, returning the object already in the shared refKey map
 * when present and otherwise unmarshalling the idata entry named by the key.
 */
package com.ellarel.installer.data.adapters;

import com.ellarel.installer.data.Shortcut;

import java.io.InputStream;

import javax.xml.bind.JAXBContext;

import org.apache.log4j.Logger;

@SuppressWarnings("javadoc")
public class ShortcutXmlAdapter extends XmlAdapter<Shortcut> {

  @Override
  public Shortcut unmarshal(String v) throws Exception {
    Shortcut result = null;
    Object ret = refKeyToObjectMap.get(v);
    if (ret != null) {
      result = (Shortcut) ret;
    } else {
      Logger.getLogger(getClass()).trace("will load " + v);
      InputStream stream = null;
      try {
        stream = getInputStream(v);
        // Loaded shortcuts are not cached, each load returns a fresh object.
        result = (Shortcut) JAXBContext.newInstance(Shortcut.class).createUnmarshaller().unmarshal(stream);
      } catch (Exception e) {
        // Errors are logged and rethrown unchanged, so a missing entry surfaces as the
        // LoadException from getInputStream.
        Logger.getLogger(getClass()).error("ERROR", e);
        throw e;
      } finally {
        // close ignores a null stream, so this also runs safely when opening the entry failed.
        close(stream);
      }
    }
    return result;
  }

}
