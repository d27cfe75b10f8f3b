/*
 * Receives a loaded font's DataHolder, or the error when loading failed.
 */
package emoji

import metrics.DataHolder

interface LoadCallback {
    fun onLoaded(repo: DataHolder)
    fun onFailed(error: Throwable?)
}
