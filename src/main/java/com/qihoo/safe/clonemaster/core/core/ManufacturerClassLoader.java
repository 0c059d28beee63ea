/*
 * A path class loader that, on devices whose manufacturer is in a fixed list, searches its own dex
 * path before asking the parent. On other devices it keeps normal parent-first delegation.
 */
package com.qihoo.safe.clonemaster.core.core;

import android.os.Build;

import com.qihoo.safe.clonemaster.core.util.Logger;

import dalvik.system.PathClassLoader;

import java.util.ArrayList;
import java.util.List;

public class ManufacturerClassLoader extends PathClassLoader {
    private static final List<String> MANUFACTURERS = new ArrayList<String>();
    static {
        MANUFACTURERS.add("QIKU");
    }

    private boolean useSelfFirst;
    public ManufacturerClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, librarySearchPath, parent);
        // The build value is upper-cased before the lookup, so the match ignores case. The choice
        // is fixed for the lifetime of the loader.
        if (Build.MANUFACTURER != null && MANUFACTURERS.contains(Build.MANUFACTURER.toUpperCase())) {
            useSelfFirst = true;
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (useSelfFirst) {
            try{
                // When the class is not on this loader's path, findClass throws rather than
                // returning null. The miss is then logged and normal delegation follows.
                Class<?> clazz = findClass(name);
                if (clazz != null) {
                    return clazz;
                }
            }catch (ClassNotFoundException e){
                Logger.error("PluginClassLoader", "UCK QIKU:error", e);
            }
        }
        return super.loadClass(name, resolve);
    }
}
