/*
 * Callback that receives a scope and credentials once a connection completes.
 */
package app.http;

import G4.f_2;
import G4.i_2;

public interface ConnectionCallback {
    void onConnectionComplete(f_2 authScope, i_2 credentials);
}
