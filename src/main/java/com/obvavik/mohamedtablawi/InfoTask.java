package com.obvavik.mohamedtablawi;

import android.os.AsyncTask;

/**
 * The common type of the track details tasks (MetadataFetchTask, LocalInfoTask, RemoteInfoTask),
 * so the screen keeps whichever one is running in one field and can cancel it. A cancelled task
 * calls back nothing.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
