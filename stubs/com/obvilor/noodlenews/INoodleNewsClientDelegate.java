// Stand-in for the NoodleNews cross-promotion SDK (an ad service, not fetched): what the SDK tells
// the game around the screens it shows.
package com.obvilor.noodlenews;

import com.obvilor.noodlenews.promotion.Creative;

public interface INoodleNewsClientDelegate {
    void willShowCreative(Creative creative, boolean muteAudio);

    void didDismissCreative(Creative creative, boolean shouldMute);

    void willShowMoreGames();

    void didDismissMoreGames();
}
