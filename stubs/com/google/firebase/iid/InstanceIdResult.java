// Stand-in for the Firebase push service, which this host can't reach: see README.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
