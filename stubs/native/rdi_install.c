/* Stand-in for the vendor's native library librdi_install.so: it holds no functions. It exists so
   that NativeUtils.loadNativeLibs (System.loadLibrary("rdi_install")) succeeds; the Java face of
   the library is stubs/src/main/java/com/ellarel/installer/swig. */
