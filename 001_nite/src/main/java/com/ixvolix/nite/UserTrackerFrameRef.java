/*
 * Wraps a native user-tracker frame, named by a tracker handle and a frame handle. It exposes the
 * frame's depth frame, users, user map, floor plane with its confidence, frame index and
 * timestamp. Building one takes a native reference, which release gives back, and finalize calls
 * release as a fallback.
 */
package com.ixvolix.nite;

import java.util.ArrayList;
import java.util.List;

import org.openni.VideoFrameRef;

public class UserTrackerFrameRef {
    private long mFrameHandle;
    private long mUserTrackerHandle;
    private VideoFrameRef mDepthFrame;
    private List<UserData> mUserData;
    
    private Plane mPlane;
    private float mFloorConfidence;
    
    private UserMap mUserMap;
    
    private int mFrameIndex;
    private long mTimestamp;
    
    /**
     * Private, so frames are only built from within this class; the reference added here is the
     * one release drops.
     */
    private UserTrackerFrameRef(long userTrackerHandle, long frameHandle) {
        NativeMethods.niteUserTrackerFrameAddRef(userTrackerHandle, frameHandle); 
        
        mUserTrackerHandle = userTrackerHandle;
        mFrameHandle = frameHandle;
        mUserData = new ArrayList<UserData>();
    }
    
    public void release() {
        // A zero handle marks an already released frame, so repeated calls, including the one from
        // finalize, do nothing.
        if (mFrameHandle != 0) {
            NativeMethods.checkReturnStatus(NativeMethods.niteUserTrackerFrameRelease(mUserTrackerHandle, mFrameHandle));
            
            mFrameHandle = 0;
            
            mDepthFrame.release();
            mDepthFrame = null;
        }
    }
    
    public float getFloorConfidence() {
        return mFloorConfidence;
    }
    
    public Plane getPlane() {
        return mPlane;
    }
    
    public VideoFrameRef getDepthFrame() {
        return mDepthFrame;
    }
    
    public UserMap getUserMap() {
        return mUserMap;
    }
    
    public int getFrameIndex() {
        return mFrameIndex;
    }
    
    public long getTimestamp() {
        return mTimestamp;
    }

    public List<UserData> getUsers() {
        return mUserData;
    }
    
    /**
     * Linear scan of the user list that returns the first user with a matching id, or null when
     * none matches.
     */
    public UserData getUserById(short id) {
        for (UserData user : mUserData) {
            if (user.getId() == id)
                return user;
        }
        
        return null;
    }

    @Override protected void finalize() throws Throwable {
        release();
        super.finalize();
    }      
    
}
