package com.meldavex.jet;

import android.os.Bundle;

/**
 * Starts the loader that runs an HTTP load for the engine; arguments describe the request.
 */
public interface CreateNetworkLoaderCallback {
	public void onCreateNetworkLoader(int loaderId, Bundle arguments);
}
