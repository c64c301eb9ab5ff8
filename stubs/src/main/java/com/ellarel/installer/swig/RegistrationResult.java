package com.ellarel.installer.swig;

/**
 * Stand-in for the native registry's registration result. The native pointer arguments are kept
 * only for the constructor's shape; the stand-in answers with an error, as no Windows registry is
 * reachable here.
 */
public class RegistrationResult {
    private String location;

    public RegistrationResult(long cPtr, boolean cMemoryOwn) {
    }

    public String getStatus() { return "Windows registry not available"; }
    public RegistryStatus getCode() { return RegistryStatus.REG_ERROR_E; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
}
