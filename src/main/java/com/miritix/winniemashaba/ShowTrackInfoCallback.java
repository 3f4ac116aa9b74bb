/*
 * Routes ShoutcastStatsFetcher results to an Audio546039: a result goes to showTrackInfo together
 * with the item fixed at construction, while some errors only store the returned html on the outer
 * object.
 */
package com.miritix.winniemashaba;

final class ShowTrackInfoCallback implements ShoutcastStatsFetcher.ResultCallback {
    final Audio546039 outer;
    final AudioItem item;

    ShowTrackInfoCallback(final Audio546039 audio546039,
                                 final AudioItem item) {
        this.outer = audio546039;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastStats result) {
        // A result leaves lastFetchedHtml untouched, so it keeps whatever an earlier error stored.
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        // Only these two codes keep the returned html in lastFetchedHtml. Other codes are ignored.
        switch (errorCode) {
            case ShoutcastStatsFetcher.HTTP_ERROR :
            case ShoutcastStatsFetcher.NOT_STATS :
                this.outer.lastFetchedHtml = html;
                break;
            default :
                break;
        }
    }
}
