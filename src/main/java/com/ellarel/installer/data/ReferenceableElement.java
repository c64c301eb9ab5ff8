/*
 * Base for XML-bound elements that are identified by a reference key, which also serves as their
 * XML ID. Each element also carries a change flag, a save root and its own set of localized
 * strings. The key is stripped of spaces on both set and get, and equality and hashing depend only
 * on the key and the concrete class. Subclasses supply the deep setters that push the change flag
 * and save root into their children. The default clone builds a new instance through the public
 * no-argument constructor and fills it through copy.
 */
package com.ellarel.installer.data;

import com.ellarel.installer.api.InstallConsts;
import com.ellarel.installer.utils.RuntimeUtilities;
import com.ellarel.installer.utils.TextTimeVersionUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlTransient;

public abstract class ReferenceableElement<T extends ReferenceableElement<T>> implements Serializable {

   private static final long serialVersionUID = 1L;
   private String refKey;
   private boolean hasChanged;
   private String saveRoot;
   /**
    * Localized strings that getString looks up by bundle key, kept in a Properties subclass whose
    * keys enumerate in sorted order.
    */
   private Properties languageProps = new SortedProperties();

   public ReferenceableElement() {
      this(null);
   }

   public ReferenceableElement(String refKey) {
      this.hasChanged = false;
      this.refKey = refKey;
      // The flag ends true, so every newly built element reports isChanged as true until
      // setHasChanged(false) is called.
      this.hasChanged = true;
   }

   @XmlID
   @XmlAttribute(name = "id")
   public String getRefKey() {

      // Unique key shall have no blanks
      if (refKey != null) {
    	  refKey = refKey.replace(" ", "");
      }
      return refKey;
   }

   public void setRefKey(String refKey) {
	   //Remove all blanks
       if (refKey != null) {
    	   refKey = refKey.replace(" ", "");
       }
      this.refKey = refKey;
   }

   public boolean isUIElement() {
      return false;
   }

   /**
    * Depends only on the key, so elements of different classes with the same key hash alike even
    * though equals never matches them.
    */
   public int hashCode() {
      int result = 1;
      result = 31 * result + (this.refKey == null?0:this.refKey.hashCode());
      return result;
   }

   /**
    * Requires the exact same runtime class, so a subclass instance never equals a base-class
    * instance with the same key. Two null keys are equal.
    */
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (obj == null) {
         return false;
      } else if (this.getClass() != obj.getClass()) {
         return false;
      } else {
         ReferenceableElement other = (ReferenceableElement)obj;
         if (this.refKey == null) {
            if (other.getRefKey() != null) {
               return false;
            }
         } else if (!this.refKey.equals(other.getRefKey())) {
            return false;
         }

         return true;
      }
   }

   public String getSaveFolderName() {
      return this.getClass().getSimpleName();
   }

   @XmlTransient
   public boolean isChanged() {
      return this.hasChanged || RuntimeUtilities.InstallerSetting.ForceSaveXml.getBoolean();
   }

   public void setHasChanged(boolean hasChanged) {
      this.hasChanged = hasChanged;
   }

   public boolean getHasChangedFlag() {
      return this.hasChanged;
   }

   public abstract void setDeepHasChanged(boolean hasChanged);

   protected void increaseTab(int nrTabs, StringBuilder sb) {
      for (int i = 0; i < nrTabs; ++i) {
         sb.append("\t");
      }

   }

   public String toDebugString(int nrTabs) {
      StringBuilder sb = new StringBuilder();
      this.increaseTab(nrTabs, sb);
      sb.append(this.getRefKey()).append("\n");
      return sb.toString();
   }

   public String getExtension() {
      return ".idef";
   }

   @XmlTransient
   public String getSaveRoot() {
      return this.saveRoot;
   }

   public void setSaveRoot(String saveRoot) {
      this.saveRoot = saveRoot;
   }

   public abstract void setDeepSaveRoot(String saveRoot);

   public void copy(T other) {
      other.setRefKey(this.getRefKey());
      other.setSaveRoot(this.getSaveRoot());
   }

   @XmlTransient
   private static class SortedProperties extends Properties {

      private static final long serialVersionUID = 1L;

      /**
       * Copies the keys into a Vector and sorts them in natural String order before enumerating. A
       * key that is not a String makes the cast throw ClassCastException.
       */
      public Enumeration keys() {
         Enumeration keysEnum = super.keys();
         Vector keyList = new Vector();

         while (keysEnum.hasMoreElements()) {
            keyList.add((String)keysEnum.nextElement());
         }

         Collections.sort(keyList);
         return keyList.elements();
      }
   }

   /**
    * Returns null when the key has no entry. Otherwise it formats the string with the arguments
    * and, for an install that is not GUI-based, strips HTML from the result.
    */
   public String getString(LanguageBundleKey key, Object... arguments) {
      String result = this.languageProps.getProperty(key.getKey());
      if (result != null) {
         result = getGUIString(result, arguments);
         if (!InstallConsts.guiBasedInstall) {
            result = TextTimeVersionUtils.stripHtml(result);
         }
      }

      return result;
   }

   @XmlTransient
   public Properties getLanguageProps() {
      if (this.languageProps == null) {
         this.languageProps = new SortedProperties();
      }

      return this.languageProps;
   }

   public void setLanguageProps(Properties languageProps) {
      this.languageProps = languageProps;
   }

   /**
    * Formats only when at least one argument is given, so a pattern with no arguments is returned
    * as stored, braces and quotes included. For example, "Install {0}" with the argument "X" gives
    * "Install X".
    */
   protected static String getGUIString(String result, Object... arguments) {
      if (result != null && arguments != null && arguments.length > 0) {
         result = MessageFormat.format(result, arguments);
         if (result != null) {
            try {
               result = new String(result.getBytes("UTF-8"), "UTF-8");
            } catch (UnsupportedEncodingException e) {
               e.printStackTrace();
            }
         }
      }

      return result;
   }

   /**
    * Creates a fresh instance of the runtime class through its public no-argument constructor. It
    * then relies on copy, possibly overridden by a subclass, to transfer the state into it.
    */
   public T clone() {
      ReferenceableElement clone = null;
      try {
         clone = (ReferenceableElement)this.getClass().getConstructor().newInstance();
      } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {
      }
      this.copy((T) clone);
      return (T)clone;
   }
}
