/*
 * Holds a four-part version number (major, minor, maintenance, build) that cannot change after it
 * is built.
 */
package com.ixvolix.nite;

public class Version {
    private final int mMajor;
    private final int mMinor;
    private final int mMaintenance;
    private final int mBuild;
    
    public int getMajor() {
        return mMajor;
    }
    
    public int getMinor() {
        return mMinor;
    }
    
    public int getMaintenance() {
        return mMaintenance;
    }
    
    public int getBuild() {
        return mBuild;
    }
    
    /**
     * Private, so instances can only be created from within this class.
     */
    private Version(int major, int minor, int maintenance, int build) {
        mMajor = major;
        mMinor = minor;
        mMaintenance = maintenance;
        mBuild = build;
    }
}
