package com.ellarel.installer.data;

import java.util.List;

/**
 * An element that carries pre- and post-install scripts (Package and Module).
 */
public interface ScriptContainer {

    List<IDataEltDecorator<Script>> getPreInstScripts();

    List<IDataEltDecorator<Script>> getPostInstScripts();
}
