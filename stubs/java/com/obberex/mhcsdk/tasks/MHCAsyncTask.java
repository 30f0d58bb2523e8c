// Stand-in for the maker's SDK (com.obberex.mhcsdk), which no registry serves: the base of the
// app's background tasks.
package com.obberex.mhcsdk.tasks;

import android.content.Context;
import android.os.AsyncTask;

public abstract class MHCAsyncTask extends AsyncTask<Void, Void, Boolean> {

	protected final Context context;

	public MHCAsyncTask(Context context) {
		this.context = context;
	}
}
