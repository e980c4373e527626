/*
 * Reads one node of the Firebase Realtime Database a single time and turns its two-level tree into
 * nested string maps. getActionInfo starts the asynchronous read. When data arrives, each child
 * key maps to a map of its own children's keys and stringified values, and the result goes to the
 * callback. setCallback must be called before the data arrives for it to be delivered.
 */
package com.obvilor.myfiles.firebase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

/**
 *
 * 获取配置ADMBUILD效果配置
 */
public class FBFirebaseWrapper {

    private static final String FIREBASE_ACTIONS ="admbld";
    /**
     * Points at the child named by FIREBASE_ACTIONS under the database root; it is fixed at
     * construction.
     */
    private DatabaseReference mFirebaseRef;
    private IFBFirebaseCallback fbFirebaseCallback = null;
    public FBFirebaseWrapper() {
        mFirebaseRef = FirebaseDatabase.getInstance().getReference(FIREBASE_ACTIONS);
    }
    public void setCallback(IFBFirebaseCallback callback){
        this.fbFirebaseCallback=callback;
    }

    public void getActionInfo() {
        // A single-value listener fires once with the current data and then detaches, so repeated
        // calls each perform a new read.
        mFirebaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A missing or empty node produces no callback at all.
                if (snapshot.getValue() != null) {
                    HashMap<String,HashMap<String,String>> mapActionInfo= new HashMap<>();
                    for(DataSnapshot child:snapshot.getChildren()){
                        String adsType=child.getKey();
                        HashMap<String,String> mapAdsAcitionInfo= new HashMap<>();
                        for (DataSnapshot child2 :child.getChildren()) {
                            // Leaf values are stored through toString, so {k: {n: 5}} yields "k"
                            // mapped to {"n": "5"}.
                            mapAdsAcitionInfo.put(child2.getKey(),
                                    child2.getValue().toString()
                            );
                        }
                        mapActionInfo.put(adsType,mapAdsAcitionInfo);
                    }
                    if(fbFirebaseCallback!=null){
                        fbFirebaseCallback.callbackActions(mapActionInfo);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }
}
