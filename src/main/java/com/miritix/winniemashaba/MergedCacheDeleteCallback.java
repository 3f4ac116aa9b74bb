package com.miritix.winniemashaba;

/**
 * Callback for deleting a merged cache file. It keeps the service and path but ignores the
 * outcome.
 */
final class MergedCacheDeleteCallback implements FileDeleteTask.FileDeleteCallback {

    MergedCacheDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleted(boolean deleted) {
        // The outcome of deleting a merged cache file is not reported.
    }

    final AudioCacheService service;
    final String path;
}
