/*
 * Calls DataService.post with the given file and parameter strings and 0 on a background thread,
 * ignoring its result; the progress and completion hooks do nothing.
 */
package com.melrevio.map30eslamshahr;

import android.os.AsyncTask;

class UpTask extends AsyncTask<Void, String, Void> {
    String sFile, sParams;

    public UpTask(String file, String Params) {
        super();
        sFile = file;
        sParams = Params;
    }

    @Override
    protected void onProgressUpdate(String... Msgs) {

    }

    @Override
    protected void onPostExecute(Void unused) {
    }

    @Override
    protected Void doInBackground(Void... unused) {
        DataService.post(sFile, sParams,0);
        return null;
    }
}
