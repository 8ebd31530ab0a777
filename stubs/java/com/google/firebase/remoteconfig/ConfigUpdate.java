// Stand-in for com.google.firebase:firebase-config (ConfigUpdate): the keys an update changed.
package com.google.firebase.remoteconfig;

import java.util.Set;

public interface ConfigUpdate {
    Set<String> getUpdatedKeys();
}
